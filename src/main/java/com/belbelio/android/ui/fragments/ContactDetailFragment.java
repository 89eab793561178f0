/*
 * Shows one contact's details: the name, profile names, a photo over a blurred cover, and one row
 * per identifier with call and SMS prices. It also offers call, message, invite and
 * assign-to-profile actions. The contact id comes in the argument bundle built by getBundle;
 * onAttach reads the contact and sizes the cover, and onViewCreated builds the fixed header. Each
 * onResume rereads the identifiers, sends one price query per identifier, and starts background
 * email and photo loads. Price callbacks fill mCachedPrices and raise updatedCount until
 * populateContactRow rebuilds the rows on the UI thread, and the prices plus the email then decide
 * how a contact who is not an app user gets invited.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.keyboardsurfer.android.widget.crouton.Style;

import com.belbelio.android.app.AppState;
import com.belbelio.android.app.InvitationRewards;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.BitmapBlur;
import com.belbelio.android.util.CurrencySymbols;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * mActivity and mLayoutInflater are not declared here, so they are inherited from BaseFragment.
 * The fragment is also the click listener for the fixed call, message and assign-to-profile views
 * wired in initLayout.
 */
public class ContactDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final boolean DBG = false;
    private static final String TAG = ContactDetailFragment.class.getSimpleName();

    /**
     * Key under which getBundle stores the contact id and onAttach reads it back.
     */
    private static final String BUNDLE_DATA_CONTACT_ID = "contact_id";

    /**
     * Passed to startActivityForResult in moveToEditContact and matched in onActivityResult to
     * reread the edited contact.
     */
    private static final int REQUEST_CODE_EDIT_CONTACT = 1;

    /**
     * Read in onAttach and replaced after a successful edit; when it is null, most entry points
     * finish the host activity instead of drawing.
     */
    private Contact mContact;
    /**
     * Filled only by setGroupName.
     */
    private ArrayList<ZKContactGroup> mGroupList;
    /**
     * Reread on each onResume by updateContactNumber. Its order matters: the first entry seeds
     * contactPhoneNumber and the indexes are what mZalteriaNumberPosition refers to.
     */
    private List<ContactIdentifier> mIdentifiers;

    private ZalteriaAutoResizeTextView mContactNameTv;
    private ZalteriaTextView mContactDescTv;
    private LinearLayout mFreeCallLayout;
    private LinearLayout mMessageLayout;
    private LinearLayout mDynamicLayout;
    private ImageView mCoverImageView;
    private LinearLayout.LayoutParams mCoverImageParam;
    private ZalteriaRoundImageView mUserImageV;
    private LinearLayout mTopButtonLayout;

    private ZalteriaTextView mCallTextView;
    /**
     * Hidden in initLayout and made visible only by updateForCampaign.
     */
    private ZalteriaButton mIniviteButton;

    /**
     * Separator between the call and message buttons; it is hidden whenever the message button is
     * hidden.
     */
    private View mDividerView;
    private ImageView callImage;

    /**
     * -1 means no Zalteria identifier has been recorded yet. Otherwise it is an index into
     * mIdentifiers.
     */
    private int mZalteriaNumberPosition = -1;

    /**
     * Cover height in pixels, set in onAttach from the screen width. For example, a 1080 px wide
     * phone gets 360; a tablet 1200 px wide in portrait gets 300, and one 1920 px wide in
     * landscape gets 320.
     */
    private int mImageHeight;

    /**
     * Number of price callbacks, success or error, since queryPricesForIdentifiers reset it; the
     * rows are rebuilt once it reaches the identifier count.
     */
    private int updatedCount = 0;
    /**
     * Price results keyed by the number string the price service returns. The map is cleared at
     * the start of every query round, so rows built before the callbacks arrive show no price.
     */
    private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<String, ZalteriaPhoneNumberDetails>();
    /**
     * The contact's first email from the device contacts, set on the UI thread by
     * GetEmailAsyncTask. It stays null until that task finishes or when the contact has no email,
     * and the invite choices read whatever it holds at that moment.
     */
    private String mEmailString;

    /**
     * Set to true only by populateContactRow, when the contact can be reached by email but not by
     * a mobile number; it hides the message button.
     */
    private boolean mInviteOnlyByEmail = false;
    /**
     * Set to true only by populateContactRow, when a mobile number exists but no usable email
     * does.
     */
    private boolean mInviteOnlyBySMS = false;

    /**
     * Starts as the first identifier's value in queryPricesForIdentifiers. populateContactRow may
     * switch it to a number that is not a landline, and it is the number used for price lookups on
     * click and for SMS invites.
     */
    private String contactPhoneNumber;

    /**
     * Active profile captured once in onAttach. A SIM profile changes the invite text, the header
     * buttons and whether SMS chats are allowed.
     */
    private Profile mCurrentProfile;

    /**
     * Called once per price callback. Nothing happens until the count reaches the number of
     * identifiers; for example, with 3 identifiers the rebuild fires on the third callback, and
     * any later callback fires it again. runOnUiThread makes the rebuild run on the UI thread
     * whichever thread delivers the callback.
     */
    private void checkAndUpdateContactDetails() {
        updatedCount++;
        if (mIdentifiers != null) {
            // update this contact
            if (updatedCount >= mIdentifiers.size()) {
                // A detached fragment has no activity to post the rebuild to, so the update is
                // dropped.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateContactRow();
                    }
                });
            }
        }
    }

    /**
     * Builds the argument bundle this fragment expects; onAttach finishes the activity when there
     * are no arguments.
     */
    public static Bundle getBundle(long contactIdX) {
        Bundle args = new Bundle();
        args.putLong(BUNDLE_DATA_CONTACT_ID, contactIdX);
        return args;
    }

    /**
     * Returns the identifier at mZalteriaNumberPosition if that index is in range and the identifier
     * is a Zalteria one. Otherwise it returns the first Zalteria identifier in the list. It returns null
     * when the list is null or empty, or when no identifier is a Zalteria one.
     */
    private ContactIdentifier getIdentifier() {
        List<ContactIdentifier> identifiersX = mIdentifiers;
        ContactIdentifier identifier = null;
        int numberPosition = mZalteriaNumberPosition;
        if (identifiersX != null && identifiersX.size() > 0) {
            if (numberPosition < 0 || numberPosition >= identifiersX.size()) {
                // try first Zalteria identifier
            } else {
                identifier = identifiersX.get(numberPosition);
            }
            // This also covers an index that is still in range but, after the list was reread,
            // points at an identifier that is no longer a Zalteria one.
            if (identifier == null || !identifier.isZalteria()) {
                // try first Zalteria identifier
                for (ContactIdentifier ci : identifiersX) {
                    if (ci.isZalteria()) {
                        identifier = ci;
                        break;
                    }
                }
            }
        }
        return identifier;
    }

    @SuppressLint("InflateParams")
    private View getNewRowLayout(final ContactIdentifier identifier, boolean needDivider) {
        View contactDetailRowLayout = null;
        if (identifier != null && !TextUtils.isEmpty(identifier.getValue())) {
            // Inflated without a parent; populateContactRow adds the row to mDynamicLayout.
            contactDetailRowLayout = mLayoutInflater.inflate(R.layout.contact_detail_row_new, null);
            final ZalteriaTextView numbertv = (ZalteriaTextView) contactDetailRowLayout.findViewById(R.id.contact_detail_row_number_textview);
            final ZalteriaTextView numberTypeTextView = (ZalteriaTextView) contactDetailRowLayout.findViewById(R.id.contact_detail_row_number_type_textview);
            final ImageView numberTypeImageView = (ImageView) contactDetailRowLayout.findViewById(R.id.contact_detail_row_imv);
            final TextView callPriceTextView = (ZalteriaTextView) contactDetailRowLayout.findViewById(R.id.call_price);

            final TextView sms_price = (ZalteriaTextView) contactDetailRowLayout.findViewById(R.id.msg_price);
            LinearLayout mFreecall_layout = (LinearLayout) contactDetailRowLayout.findViewById(R.id.imgFreeCallLayout);
            LinearLayout mMessageLayout = (LinearLayout) contactDetailRowLayout.findViewById(R.id.imgMessageLayout);

            ImageView mFreeImageView = (ImageView)  contactDetailRowLayout.findViewById(R.id.imgFreeCall);
            ImageView mMessageImageView = (ImageView)  contactDetailRowLayout.findViewById(R.id.imgMessage);

            // The icons are tinted for each row with the shared call and message icon colour.
            Drawable messageDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_message, VykeUtils.getColorById(R.color.call_msg_icon_color));
            Drawable freeDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_call, VykeUtils.getColorById(R.color.call_msg_icon_color));

            mFreeImageView.setImageDrawable(freeDrawable);
            mMessageImageView.setImageDrawable(messageDrawable);

            // Tapping the call icon calls this row's number with isPSTN true, using the displayed
            // name as the call prompt.
            mFreecall_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks can arrive after detach, when there is no activity to start a call
                    // from.
                    if (getActivity() == null) {
                        return;
                    }

                    makeCall(identifier.getValue(), mContactNameTv.getText().toString(), true);
                }
            });

            mMessageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // An SMS chat needs an IM connection; without one, an alert crouton is shown
                    // and no chat is created.
                    if (!ZalteriaSDK.getIMManager().hasIMConnection()) {
                        VykeUtils.showCroutonById(activity, R.string.ALERT_couldnt_create_conversation, Style.ALERT);
                        return;
                    }

                    // Check the configuration for SIM profiles before sending a text message.
                    boolean pstnEnabled = VykeUtils.getResources().getBoolean(R.bool.SIM_PROFILE__pstn__enable);
                    // A SIM profile can send text messages only when the PSTN resource flag is on;
                    // otherwise a dialog shows the not-supported template filled in with the app
                    // name.
                    if (mCurrentProfile != null && mCurrentProfile.isSimProfile() && !pstnEnabled) {
                        String appName = VykeUtils.getString(R.string.APP_name);
                        String msgTemplate = VykeUtils.getString(R.string.SIM_PROFILE__pstn__not_supported);
                        DialogUtils.createStringDialogFull(mActivity,
                                VykeUtils.getString(R.string.APP_name),
                                String.format(msgTemplate, appName),
                                VykeUtils.getString(R.string.COMMON_ok),
                                null, null, null);
                        return;
                    }

                    // The SMS chat is tied to the active profile's id, together with the contact
                    // id, the shown name and this row's number.
                    String targetPhoneProfileId = mCurrentProfile.getProfileId();
                    // showChatError decides from the returned chat id whether composing failed,
                    // and it shows the feedback itself.
                    long sms_chatId = VykeUtils.composeSmsChat(mContact.getContactId(), mContactNameTv.getText().toString(), identifier.getValue(), targetPhoneProfileId);
                    if (VykeUtils.showChatError(sms_chatId, activity)) {
                        // No need to open chat,show cruton and return here
                        return;
                    }

                    // In dual-pane mode the conversation opens in the detail pane of the same
                    // activity; otherwise InviteHelper opens the chat.
                    if (activity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity)activity).isDualPane()) {
                        ((MainMenuItemsActivity)activity).showChatConversationInDetailPane(sms_chatId, true, false, false, true);
                    } else {
                        InviteHelper.openChat(activity, sms_chatId, true, false, false);
                    }
                }
            });

            // The lookup uses this row's exact value string, so it matches only if the price
            // service returned the number in the same form.
            ZalteriaPhoneNumberDetails priceDetails = mCachedPrices.get(identifier.getValue());
            // The empty strings are the defaults; when a string stays empty, its price text is
            // cleared below.
            double callPrice = 0.0;
            String callPriceStr = "", smsPriceStr = "", priceSign = "", priceDenomination = "";
            String callSuffix = VykeUtils.getString(R.string.COMMON_per_minute_suffix);
            String smsSuffix = VykeUtils.getString(R.string.COMMON_per_sms_suffix);

            numbertv.setVisibility(View.VISIBLE);
            // Without price details the row shows the unknown type label and the icon for a null
            // type.
            if (priceDetails != null) {
                numberTypeTextView.setText(VykeUtils.capitalizeWord(priceDetails.phoneType + ""));
                numberTypeImageView.setImageResource(VykeUtils.getPhoneTypeIconResId(priceDetails.phoneType));

                callPrice = priceDetails.price;
                Double smsPrice = priceDetails.smsPrice;
                // A negative price or multiplicant means no price is shown; the callback stores -1
                // when the service returned no price map. When the map lacked the matching key,
                // price keeps its default 0.0 and is shown as zero.
                if (callPrice >= 0 && priceDetails.multiplicant >= 0) {

                    //check if country is in post country code array...
                    String[] postCountryCode = VykeUtils.getResources().getStringArray(R.array.postCountryCodes);
                    if (priceDetails.multiplicant <= 1) { //check if country is in pre country code array
                        String[] preCountryCode = VykeUtils.getResources().getStringArray(R.array.preCountryCodes);

                        for (int i = 0; i < preCountryCode.length; i++) {
                            if (preCountryCode[i].equalsIgnoreCase(priceDetails.currency)) {
                                priceDenomination = priceDetails.denomination;
                            }
                        }
                    }

                    for (int i = 0; i < postCountryCode.length; i++) {
                        if (postCountryCode[i].equalsIgnoreCase(priceDetails.currency)) {
                            priceSign = priceDetails.denomination;
                        }
                    }
                    // Fallback when neither list matched: the denomination becomes a suffix.
                    if (priceSign.equalsIgnoreCase("") && priceDenomination.equalsIgnoreCase("")) {
                        priceSign = priceDetails.denomination;
                    }

                    //check for 2 digit number representations
                    int w = 1;
                    if (priceDetails.multiplicant <= 1) {
                        String[] twoDigitCountryCode = VykeUtils.getResources().getStringArray(R.array.twoDecimalCountryCodes);
                        for (int i = 0; i < twoDigitCountryCode.length; i++) {
                            if (twoDigitCountryCode[i].equalsIgnoreCase(priceDetails.currency)) {
                                w = 2;
                            }
                        }
                    }

                    // For example, w = 2 gives "%.2f". String.format without a locale uses the
                    // default locale, so the decimal separator follows the device settings.
                    String callPriceFormat = "%." + w + "f";
                    // The displayed amount is price times multiplicant, passed through
                    // roundUpPriceToDigits with w. For example, callPrice 0.05 and multiplicant
                    // 100 give 5.0, which is printed with "%.1f" when no two-decimal rule applies.
                    callPriceStr = priceDenomination + String.format(callPriceFormat,
                            VykeUtils.roundUpPriceToDigits(callPrice * priceDetails.multiplicant, w))
                            + priceSign + callSuffix;
                    // The SMS price is shown only when the service supplied one, using the same
                    // denomination placement and decimals as the call price.
                    if (smsPrice != null) {
                        String smsPriceFormat = "%." + w + "f";
                        smsPriceStr = priceDenomination + String.format(smsPriceFormat,
                                VykeUtils.roundUpPriceToDigits(smsPrice * priceDetails.multiplicant, w))
                                + priceSign + smsSuffix;
                    }
                }
            } else {
                numberTypeTextView.setText(VykeUtils.getString(R.string.COMMON_phone_type_unknown));
                numberTypeImageView.setImageResource(VykeUtils.getPhoneTypeIconResId(null));
            }

            numbertv.setText(identifier.getValue());

            // Rows are rebuilt from scratch, but the text is still set explicitly so a row with no
            // price shows nothing.
            if ((TextUtils.isEmpty(callPriceStr)) ) {
                callPriceTextView.setText("");
            } else {
                callPriceTextView.setText(callPriceStr);
            }

            if (TextUtils.isEmpty(smsPriceStr)) {
                sms_price.setText("");
            } else {
                sms_price.setText(smsPriceStr);
            }

            // The first row is built with needDivider false, so its divider is hidden.
            if (!needDivider) {
                contactDetailRowLayout.findViewById(R.id.contact_detail_row_divider_view).setVisibility(View.GONE);
            }

            // Tapping anywhere on the row also calls its number.
            contactDetailRowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null) {
                        return;
                    }

                    makeCall(identifier.getValue(), mContactNameTv.getText().toString(), true);
                }
            });

            return contactDetailRowLayout;
        }
        return null;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_EDIT_CONTACT) {
                // When the extra is missing, getLongExtra returns the -1 default, which is treated
                // as an invalid result.
                long idX = data.getLongExtra("bundle_data_contact_id", -1);
                if (idX == -1) {
                    // Invalid returned value from edit activity
                    mActivity.finish();
                } else {
                    mContact = ZalteriaSDK.getContactsManager().readContactByContactId(idX);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args == null) {
            mActivity.finish();
            return;
        }
        long contactId = args.getLong(BUNDLE_DATA_CONTACT_ID);
        mContact = ZalteriaSDK.getContactsManager().readContactByContactId(contactId);
        if (mContact == null) {
            mActivity.finish();
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();

        Activity activity = mActivity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        mImageHeight = (displayMetrics.widthPixels) / 3;
        if (InviteHelper.isTablet(getActivity())) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mImageHeight = (displayMetrics.widthPixels) / 4;
            } else {
                mImageHeight = (displayMetrics.widthPixels) / 6;
            }
        }

        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            // we've been detached
            return;
        }

        if (mContact == null) {
            getActivity().finish();
            return;
        }

        // App users are called directly. For other contacts, this button starts an invite chosen
        // from the reward state, the phone type of contactPhoneNumber and whether an email is
        // usable.
        if (v.getId() == R.id.contact_detail_freecall_layout) {
            // App users are called on their preferred Zalteria identifier. Nothing happens if none is
            // found.
            if (mContact.isZalteriaUser()) {
                ContactIdentifier identifier = getIdentifier();
                if (identifier != null && identifier.isZalteria()) {
                    VykeUtils.makeCall(getActivity(), identifier.getValue(), mContact.getDisplayName(), false);
                }
            } else {
                ZalteriaPhoneNumberDetails priceDetails = mCachedPrices.get(contactPhoneNumber);
                boolean sendEmail = false;
                boolean showError = false;
                
                // Check for campaign info
                if (InvitationRewards.hasInvitationReward()) {
                    boolean isMobile = false;
                    if (priceDetails != null && priceDetails.phoneType == CallController.PhoneNumberType.MOBILE) {
                        isMobile = true;
                    }
                    if (isMobile) {
                        inviteViaSMS(true);
                    } else {
                        showError = true;
                    }
                } else {

                    // Email counts only when the device has an email account and the background
                    // lookup has already found an address.
                    boolean emailAvailable = VykeUtils.hasEmailAccount(getActivity()) && !TextUtils.isEmpty(mEmailString);

                    // Mobile with email opens the share dialog; mobile without email opens the SMS
                    // app. Any other known type, or no price details at all, sends an email if
                    // possible and otherwise shows the no-mobile error.
                    if (priceDetails != null) {
                        boolean isMobile = priceDetails.phoneType == CallController.PhoneNumberType.MOBILE;
                        if (isMobile) {
                            if (emailAvailable) {
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ShareContactDialogFragment sdf = new ShareContactDialogFragment();
                                sdf.setArguments(ShareContactDialogFragment.getBundle(contactPhoneNumber, isMobile, mEmailString));
                                sdf.show(ft, ShareContactDialogFragment.class.getName());
                            } else {
                                inviteViaSMS(false);
                            }
                        } else {
                            if (emailAvailable) {
                                sendEmail = true;
                            } else {
                                showError = true;
                            }
                        }
                    } else {
                        if (emailAvailable) {
                            sendEmail = true;
                        } else {
                            showError = true;
                        }
                    }
                }

                // At most one of showError and sendEmail is true here; the share-dialog and SMS
                // branches leave both false and have already acted.
                if (showError) {
                    DialogUtils.createStringDialogFull(getActivity(),
                            VykeUtils.getString(R.string.ERROR_no_mobile_title),
                            VykeUtils.getString(R.string.ERROR_no_mobile_body),
                            VykeUtils.getString(R.string.COMMON_ok),
                            null,
                            null,
                            null);
                } else if (sendEmail) {
                    // The recipient array holds a single empty string; the contact's own email is
                    // not filled in here.
                    VykeUtils.sendEmail(new String[] {""},
                            VykeUtils.getString(R.string.EMAILINVITE_subject),
                            VykeUtils.getString(R.string.EMAILINVITE_body),
                            mActivity);
                }
            }

        } else if (v.getId() == R.id.contact_detail_message_layout) {
            // The message button opens a conversation on the preferred Zalteria identifier and
            // does nothing when there is none.
            ContactIdentifier identifier = getIdentifier();
            if (identifier != null && identifier.isZalteria()) {
                VykeUtils.openConversation(getActivity(), mContact.getContactId(), mContact.getDisplayName(), identifier.getValue());
            }
        } else if (v.getId() == R.id.contact_detail_addtolist_btn) {
            // The assign dialog gets this fragment as its target, with request code 1.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            AssignToProfileDialogFragment dialogFragment = AssignToProfileDialogFragment.getFragment(mContact.getContactId());
            dialogFragment.setTargetFragment(this, 1);
            dialogFragment.show(ft, AssignToProfileDialogFragment.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflater is kept for getNewRowLayout, which inflates rows later.
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.contact_detail_layout, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idX = item.getItemId();
        if (idX == android.R.id.home) {
            getActivity().finish();
        } else if (item.getOrder() == 0) {
            moveToEditContact();
        }
        return true;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so campaign broadcasts reach the fragment only
        // while it is resumed.
        super.onPause();
        listernBroadcast(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContact != null) {
            updateEmailInBackground(); //update email for call share
            updateContactNumber();
            loadImage();
            queryPricesForIdentifiers();
            setProfileName();

            listernBroadcast(true);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is built only after the view exists, because initLayout looks up views inside
        // it.
        initLayout(view);
    }

    /**
     * Sets up the fixed header. An app user on a SIM profile keeps the top buttons: call alone
     * when the contact is from a different reseller, call and message otherwise. Every other case
     * switches to the invite button and hides the top button layout.
     */
    private void initLayout(View view) {
        if (mActivity == null) {
            return;
        }
        if (mContact == null) {
            mActivity.finish();
            return;
        }

        mDynamicLayout = (LinearLayout) view.findViewById(R.id.contact_detail_dynamic_layout);
        mTopButtonLayout = (LinearLayout) view.findViewById(R.id.contact_detail_green_btn_layout);
        // ButtonDrawable supplies state-list backgrounds for pressed and normal looks.
        ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity);
        VykeUtils.setBackgroundCompat(mTopButtonLayout, buttonDrawable.getStateDrawable());

        mCoverImageView = (ImageView) view.findViewById(R.id.contact_detail__cover_img);
        mUserImageV = (ZalteriaRoundImageView) view.findViewById(R.id.contact_detail_ContactImage);
        mUserImageV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToEditContact();
            }
        });

        if (!VykeUtils.isVykeBrand()) {
            mUserImageV.setBorderColor(VykeUtils.getResources().getColor(R.color.black_40));
        }

        mContactNameTv = (ZalteriaAutoResizeTextView) view.findViewById(R.id.contact_detail_contact_nametv);
        mContactDescTv = (ZalteriaTextView) view.findViewById(R.id.contact_detail_contact_descriptiontv);

        mFreeCallLayout = (LinearLayout) view.findViewById(R.id.contact_detail_freecall_layout);
        mMessageLayout = (LinearLayout) view.findViewById(R.id.contact_detail_message_layout);
        callImage = (ImageView) view.findViewById(R.id.call_button);
        ImageView chatImage = (ImageView) view.findViewById(R.id.message_icon);

        // Except for the Vyke brand, the message button gets a right-cornered background and the
        // call icon is tinted white; for the Vyke brand both icons are hidden.
        if (!VykeUtils.isVykeBrand()) {
            ButtonDrawable messageBackground = new ButtonDrawable(mActivity);
            messageBackground.setCornerRight();
            VykeUtils.setBackgroundCompat(mMessageLayout, messageBackground.getStateDrawable());
            callImage.setImageDrawable(ThemeManager.getWhiteTintedDrawable(R.drawable.ic_call_white));
        } else {
            callImage.setVisibility(View.GONE);
            chatImage.setVisibility(View.GONE);
        }

        mDividerView = view.findViewById(R.id.contact_detail_message_layout_divider);
        mCallTextView = (ZalteriaTextView) view.findViewById(R.id.call_textview);
        mIniviteButton = (ZalteriaButton) view.findViewById(R.id.contact_detail_invite);
        mIniviteButton.setVisibility(View.GONE);
        ButtonDrawable inviteBackground = new ButtonDrawable(getActivity(), VykeUtils.getColorById(R.color.contact_details_button_color));
        VykeUtils.setBackgroundCompat(mIniviteButton, inviteBackground.getStateDrawable());
        // On a SIM profile the invite button asks to invite the contact to the app; otherwise it
        // offers to share the user's own number.
        if (mCurrentProfile.isSimProfile()) {
            String stringTemplate = VykeUtils.getString(R.string.COMMON_Invite_contacts_to_app);
            String string = String.format(stringTemplate, VykeUtils.getAppName());
            mIniviteButton.setText(string);
        } else {
            mIniviteButton.setText(VykeUtils.getString(R.string.COMMON_ShareMy_Number));
        }

        if (mContact.isZalteriaUser() && mCurrentProfile.isSimProfile()) {
            // A contact from a different reseller gets no message button, so the call button takes
            // a background with no corner split.
            if (!mContact.isSameReseller()) {
                mMessageLayout.setVisibility(View.GONE);
                mDividerView.setVisibility(View.GONE);

                if (!VykeUtils.isVykeBrand()) {
                    ButtonDrawable callBackground = new ButtonDrawable(mActivity);
                    VykeUtils.setBackgroundCompat(mFreeCallLayout, callBackground.getStateDrawable());
                }
            } else {
                if (!VykeUtils.isVykeBrand()) {
                    ButtonDrawable callBackground = new ButtonDrawable(mActivity);
                    callBackground.setCornerLeft();
                    VykeUtils.setBackgroundCompat(mFreeCallLayout, callBackground.getStateDrawable());
                }
            }
        } else {
            // updateForCampaign makes the invite button visible, then the top divider is shown and
            // the top button row is hidden.
            updateForCampaign();

            View topDividerView = view.findViewById(R.id.number_top_divider);
            topDividerView.setVisibility(View.VISIBLE);
            mTopButtonLayout.setVisibility(View.GONE);
        }

        // The cover uses the height computed in onAttach and the full width.
        mCoverImageParam = (LinearLayout.LayoutParams) mCoverImageView.getLayoutParams();
        mCoverImageParam.height = mImageHeight;
        mCoverImageParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
        mCoverImageView.setLayoutParams(mCoverImageParam);

        ButtonDrawable addToListBackground = new ButtonDrawable(VykeApplication.getInstance(), VykeUtils.getColorById(R.color.contact_details_button_color));
        Button addToListButton = (ZalteriaButton) view.findViewById(R.id.contact_detail_addtolist_btn);
        VykeUtils.setBackgroundCompat(addToListButton, addToListBackground.getStateDrawable());
        addToListButton.setText(VykeUtils.getString(R.string.CONTACT_DETAIL_assign_to_profile));

        // These three views are handled in onClick(View) by their ids.
        mFreeCallLayout.setOnClickListener(this);
        addToListButton.setOnClickListener(this);
        mMessageLayout.setOnClickListener(this);
    }

    /**
     * With showProgress true, the in-app invite dialog activity opens for contactPhoneNumber. With
     * false, the system SMS composer opens, prefilled with the invite text.
     */
    private void inviteViaSMS(boolean showProgress) {
        if (showProgress) {
            // slide up modal...
            Intent intent = new Intent(mActivity, InviteFriendDialogActivity.class);
            intent.putExtras(InviteFriendsDialogFragment.getBundle(true, contactPhoneNumber));
            mActivity.startActivity(intent);
        } else {

            String contactNunmber = "";
            if (contactPhoneNumber != null)
                contactNunmber = Uri.encode(contactPhoneNumber);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + contactNunmber));
            intent.putExtra("sms_body", VykeUtils.getString(R.string.SMSINVITE_body));

            // When no app can handle SMSTO, resolveActivity returns null and nothing happens.
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Registers or unregisters the campaign receiver with LocalBroadcastManager; without an
     * attached activity it does neither.
     */
    private void listernBroadcast(boolean start) {
        Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        if (start) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belbelio.campaign.update");
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(mZalteriaBroadCastReceiver, filter);
        } else {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mZalteriaBroadCastReceiver);
        }
    }

    private void loadImage() {
        // A new task starts on every resume, and it holds the contact as it was at that moment.
        new LoadImageTask(mContact).execute();
    }

    private void makeCall(String phoneNumber, String callPrompt, boolean isPSTN) {
        VykeUtils.makeCall(getActivity(), phoneNumber, callPrompt, isPSTN);
    }

    /**
     * In dual-pane mode the editor opens in the detail pane, and no result comes back to
     * onActivityResult. Otherwise the editor screen from the screen resolver is started for a
     * result, with the contact id in its extras.
     */
    private void moveToEditContact() {
        if (mActivity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity)mActivity).isDualPane()) {
            ((MainMenuItemsActivity)mActivity).showContactEditInDetailPane(mContact);
        } else {
            Intent intent = new Intent(mActivity, AppState.getInstance().createScreenResolver().getScreen(16));
            intent.putExtras(EditContactFragment.getBundle(mContact.getContactId()));
            startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
        }
    }

    /**
     * Runs on the UI thread after the price round completes. It clears and rebuilds the identifier
     * rows, records the first Zalteria identifier's index, and for a contact who is not an app
     * user sets the invite flags and hides buttons that cannot be used.
     */
    private void populateContactRow() {
        // have all details,, update row
        if (mContact == null) {
            getActivity().finish();
            return;
        }

        if (mDynamicLayout != null) {
            mDynamicLayout.removeAllViews();
        }

        mContactNameTv.setText(mContact.getDisplayName());

        for (int i = 0; (mIdentifiers != null) && i < mIdentifiers.size(); i++) {
            ContactIdentifier identifier = mIdentifiers.get(i);
            if (identifier != null) {
                // Only the first Zalteria identifier is recorded, and the position is kept across
                // rebuilds because it is set only while still negative.
                if (identifier.isZalteria() && mZalteriaNumberPosition < 0) {
                    mZalteriaNumberPosition = i;
                }
                // A null row, from an empty value, is skipped, so the rows shown can be fewer than
                // the identifiers.
                View view = getNewRowLayout(identifier, !(i == mIdentifiers.size() || i == 0));
                if (view != null) {
                    mDynamicLayout.addView(view);
                }
            }
        }

        // this contact is not Vyke subscriber check if we can call/inviate them via SMS / Email
        if (!mContact.isZalteriaUser()) {
            boolean hideTopButton = false;
            boolean isEmailAvailable = VykeUtils.hasEmailAccount(mActivity) && !TextUtils.isEmpty(mEmailString);
            // The primary number is contactPhoneNumber, which is the first identifier unless an
            // earlier rebuild switched it.
            ZalteriaPhoneNumberDetails primaryNumber = mCachedPrices.get(contactPhoneNumber);
            if (primaryNumber != null) {

                boolean isMobile = primaryNumber.phoneType == CallController.PhoneNumberType.MOBILE;
                // When the primary number is not MOBILE, the other numbers are searched for one
                // whose known type is not LANDLINE. For example, if the primary is a landline and
                // the second number's type is MOBILE, contactPhoneNumber becomes the second number
                // and the contact counts as mobile.
                if (!isMobile) {
                    for (int i = 0; i < mIdentifiers.size(); i++) {
                        ContactIdentifier cid = mIdentifiers.get(i);
                        if (cid != null) {
                            String phoneNumber = cid.getValue();
                            // Values that contain the primary number are skipped, which also skips
                            // the primary itself.
                            if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.contains(contactPhoneNumber)) {
                                ZalteriaPhoneNumberDetails details = mCachedPrices.get(phoneNumber);
                                if (details != null) {
                                    isMobile = details.phoneType != CallController.PhoneNumberType.LANDLINE;
                                    if (isMobile) {
                                        contactPhoneNumber = phoneNumber;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A mobile contact with a usable email sets neither flag, so both invite routes
                // stay open.
                if (isMobile) {
                    // allow SMS invite
                    if (!isEmailAvailable) {
                        mInviteOnlyBySMS = true;
                    }
                } else {

                    if (isEmailAvailable) {
                        // allow Email shareProfile invite
                        mInviteOnlyByEmail = true;
                    } else {
                        // can't send email
                        hideTopButton = true;
                    }
                }

            } else {
                // A primary number with no price details is treated like a landline: email only
                // when possible, otherwise no top button.
                if (isEmailAvailable) {
                    // allow Email shareProfile invite
                    mInviteOnlyByEmail = true;
                } else {
                    // can't send email
                    hideTopButton = true;
                }
            }

            if (hideTopButton) {
                mTopButtonLayout.setVisibility(View.GONE);
            }

            // Only the email-only flag changes the layout here, by hiding the message button.
            if (mInviteOnlyByEmail || mInviteOnlyBySMS) {
                if (mInviteOnlyByEmail) {
                    // Hide chat button
                    mMessageLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts a new price round: it resets the counter, the cache and contactPhoneNumber, then
     * sends one query per identifier with a shared callback. Each callback, success or error,
     * calls checkAndUpdateContactDetails once, so the rows are rebuilt after the last one answers.
     * A null identifier list finishes the activity instead.
     */
    private void queryPricesForIdentifiers() {
        updatedCount = 0;
        mCachedPrices.clear();
        contactPhoneNumber = null;

        ZalteriaSDK.getAccountManager();
        AppPreferences appPrefs = AppPreferences.getInstance();
        // Network mode is read once per round; mode 2 prefers the CB_ price keys when the map has
        // them.
        int network_type = appPrefs.getInt(AppPreferences.KEY_NETWORK_MODE, 0);

        IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback qCallback = new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
            @Override
            public void onError(int code, String message) {
                checkAndUpdateContactDetails();
            }

            @Override
            public void onSuccess(HashMap<String, Double> prices, String country, boolean isUserCountry, CallController.PhoneNumberType phoneNumberType, String currencyCode, String toCall, int multiplicant, String denomination) {
                ZalteriaPhoneNumberDetails zalteriaPhoneNumberDetails = new ZalteriaPhoneNumberDetails();
                try {
                    if (prices != null) {

                        // LANDLINE uses the fixed-line keys, and any other type uses the mobile
                        // keys. For example, with mode 2 and a landline whose map holds only
                        // FIXED, the FIXED price is used.
                        if (phoneNumberType == CallController.PhoneNumberType.LANDLINE) {
                            if (network_type == 2 && prices.containsKey("CB_FIXED")) {
                                zalteriaPhoneNumberDetails.price = prices.get("CB_FIXED");
                            } else {
                                if (prices.containsKey("FIXED")) {
                                    zalteriaPhoneNumberDetails.price = prices.get("FIXED");
                                }
                            }
                        } else {
                            if (network_type == 2 && prices.containsKey("CB_MOBILE")) {
                                zalteriaPhoneNumberDetails.price = prices.get("CB_MOBILE");
                            } else {
                                if (prices.containsKey("MOBILE")) {
                                    zalteriaPhoneNumberDetails.price = prices.get("MOBILE");
                                }
                            }
                        }

                        // Without an SMS key, smsPrice stays null and the row shows no SMS price.
                        if (prices.containsKey("SMS")) {
                            zalteriaPhoneNumberDetails.smsPrice = prices.get("SMS");
                        }
                    } else {
                        // A missing map stores -1 markers, which getNewRowLayout treats as no
                        // price.
                        zalteriaPhoneNumberDetails.price = -1;
                        zalteriaPhoneNumberDetails.smsPrice = -1d;
                    }

                    zalteriaPhoneNumberDetails.country = country;
                    zalteriaPhoneNumberDetails.currency = currencyCode;
                    zalteriaPhoneNumberDetails.isUserCountry = isUserCountry;
                    zalteriaPhoneNumberDetails.phoneNumber = toCall;
                    zalteriaPhoneNumberDetails.phoneType = phoneNumberType;
                    zalteriaPhoneNumberDetails.multiplicant = multiplicant;
                    zalteriaPhoneNumberDetails.denomination = denomination;

                    // Results are keyed by the number the service returns, while rows look them up
                    // by identifier.getValue(). If the returned string differs from the queried
                    // one, that row shows an unknown type and no prices.
                    mCachedPrices.put(toCall, zalteriaPhoneNumberDetails);
                } catch (Exception e) {
                    // An exception is only logged; the callback still counts toward the rebuild
                    // below.
                    e.printStackTrace();
                }

                checkAndUpdateContactDetails();
            }
        };

        // All queries in the round ask for prices in the default currency code, resolved through
        // CurrencySymbols.
        String currency = CurrencySymbols.resolveCurrencyCode(VykeUtils.getDefaultCurrencyCode());

        List<ContactIdentifier> identifiers = mIdentifiers;
        if (identifiers != null) {
            for (ContactIdentifier contactIdentifier : identifiers) {
                String number = contactIdentifier.getValue();

                // The first identifier becomes the primary number used for invites and for the
                // price check on click.
                if (contactPhoneNumber == null) {
                    contactPhoneNumber = number;
                }

                // Duplicate numbers are queried separately, and each answer counts toward the
                // total.
                InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(number, currency, qCallback);
            }
        } else if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * Rereads the identifiers for the current contact and finishes the activity when there are
     * none.
     */
    private void updateContactNumber() {
        mIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(mContact);

        if (mIdentifiers == null || mIdentifiers.size() == 0) {
            if (mActivity != null) {
                mActivity.finish();
            }
        }
    }

    private void updateEmailInBackground() {
        // Each resume starts a new lookup, so an email added to the contact appears after the next
        // resume.
        new GetEmailAsyncTask(mContact.getContactId()).execute();
    }

    /**
     * Switches the header to invite mode: it hides the call icon, the message button and their
     * divider, and shows the invite button, with text that depends on whether an invitation reward
     * is active. The campaign broadcast calls it again to refresh the text.
     */
    private void updateForCampaign() {
        callImage.setVisibility(View.GONE);

        if (InvitationRewards.hasInvitationReward()) {
            mCallTextView.setText(VykeUtils.getString(R.string.CONTACTDETAILS_invite_and_get_award));
        } else {
            mCallTextView.setText(StringUtils.formatStringResource(R.string.MENU_invite_to, VykeUtils.getString(R.string.APP_name)));
        }

        mMessageLayout.setVisibility(View.GONE);

        mDividerView.setVisibility(View.GONE);

        mIniviteButton.setVisibility(View.VISIBLE);

        mIniviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteHelper.inviteContact(getActivity(), false, mContact);
            }
        });
    }

    /**
     * Joins the display names of the contact's lists with ", ". For example, lists A and B give
     * "A, B". An empty result hides the description.
     */
    public void setGroupName() {
        if (mContact == null) {
            getActivity().finish();
            return;
        }
        // The lists are looked up with the contact id narrowed to int.
        mGroupList = InnerAPI.getContactsManager().getListsForContact((int) mContact.getContactId());
        if (mContactDescTv != null && mGroupList != null) {
            //Set group name
            String groupNames = "";
            for (int i = 0; (mGroupList != null) && i < mGroupList.size(); i++) {
                groupNames = groupNames + VykeUtils.getGroupDisplayName(mGroupList.get(i));

                if (i != mGroupList.size() - 1) {
                    groupNames = groupNames + ", ";
                }
            }
            if (TextUtils.isEmpty(groupNames)) {
                mContactDescTv.setVisibility(View.GONE);
            } else {
                mContactDescTv.setText(groupNames);
                mContactDescTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins the names of the profiles the contact is assigned to, skipping empty names. For
     * example, Work, "" and Home give "Work, Home". It hides the description when nothing remains.
     */
    public void setProfileName() {
        if (mContact == null) {
            return;
        }
        ArrayList<String> profileNames = ZalteriaSDK.getProfileManager().getAllProfileNamesForContact(mContact.getContactId());
        String groupNames = "";
        for (int i = 0; (profileNames != null) && i < profileNames.size(); i++) {
            String name = profileNames.get(i);
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            if (!TextUtils.isEmpty(groupNames)) {
                groupNames = groupNames + ", ";
            }

            groupNames = groupNames + name;
        }
        if (TextUtils.isEmpty(groupNames)) {
            mContactDescTv.setVisibility(View.GONE);
        } else {
            mContactDescTv.setText(groupNames);
            mContactDescTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reapplies the campaign-based invite UI when the campaign update action arrives; the receiver
     * is active only between onResume and onPause.
     */
    BroadcastReceiver mZalteriaBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belbelio.campaign.update")) {
                updateForCampaign();
            }
        }
    };


    /**
     * Queries the device contacts provider for Email rows whose CONTACT_ID equals the given id, in
     * the background. It returns the DATA column of the first row, or null when there are no rows
     * or the cursor is null.
     */
    private class GetEmailAsyncTask extends AsyncTask<Void, Void, String> {
        private long mContactId;

        public GetEmailAsyncTask(long contactId) {
            mContactId = contactId;
        }

        @Override
        protected String doInBackground(Void... params) {
            Cursor emails = VykeApplication.getInstance().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { mContactId + "" }, null);
            String emailStr = null;
            if (emails != null) {
                int numberOfemails = emails.getCount();
                if (numberOfemails > 0) {
                    emails.moveToPosition(0);
                    // Only the first row returned is used; later addresses are ignored.
                    emailStr = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                // The cursor is closed whether or not a row was read.
                emails.close();
            }
            return emailStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Setting the field does not trigger a rebuild; the value is used by the next
            // populateContactRow or click.
            mEmailString = result;
        }
    }

    /**
     * Decodes the contact photo in the background. If the stream fetched with the flag false
     * yields no bitmap, it tries the stream fetched with the flag true. On the UI thread it shows
     * the photo over a blurred cover, or a placeholder over a gradient when no bitmap was decoded.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Shadows the fragment's mContact, so the task keeps the contact it was started with.
         */
        private Contact mContact = null;

        public LoadImageTask(Contact contact) {
            mContact = contact;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            InputStream is = null;
            Bitmap bitmap = null;
            try {
                is = VykeUtils.getContactPhotoStream(mContact.getContactId(), false);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } catch (Exception e) {
                // fall back to the default photo below
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A missing or undecodable first stream leads here; BitmapFactory returns null for a
            // null stream, so the result can still be null.
            if (bitmap == null) {
                InputStream fallbackIs = VykeUtils.getContactPhotoStream(mContact.getContactId(), true);
                try {
                    bitmap = BitmapFactory.decodeStream(fallbackIs);
                } finally {
                    try {
                        if (fallbackIs != null) {
                            fallbackIs.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return bitmap;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                // detached or app is dying
                return;
            }

            // The views are touched only while the fragment is added and not being removed.
            if (ContactDetailFragment.this.isAdded() && !ContactDetailFragment.this.isRemoving()) {

                if (result != null) {

                    mUserImageV.setVisibility(View.VISIBLE);
                    mUserImageV.setImageBitmap(result);
                    // Padding values are raw pixels, not density-scaled.
                    mContactNameTv.setPadding(16, 0, 16, 0);

                    // The cover shows a blurred copy of the photo, made by BitmapBlur with a value
                    // of 22.
                    Bitmap blurBitmap = BitmapBlur.blurBitmap(getActivity(), result, 22);
                    mCoverImageView.setImageBitmap(blurBitmap);

                } else {

                    // Without a photo, the round view gets the marker value from setCharValue and
                    // a 3 px border in the empty-image colour.
                    mUserImageV.setCharValue("E_M_P_T_Y");
                    mUserImageV.setBorderColor(VykeUtils.getColorById(R.color.empty_image_char_border_color));
                    mUserImageV.setBorderWidth(3);
                    mUserImageV.setVisibility(View.VISIBLE);
                    mContactNameTv.setPadding(16, 16, 16, 0);

                    mCoverImageView.setVisibility(View.VISIBLE);

                    int bg = 0x5F000000;        // translucent black
                    int ft = 0x1AFFFFFF;        // translucent white

                    // The gradient runs from top to bottom, from the darker colour to the lighter
                    // one, with square corners.
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] {
                            bg,
                            ft
                    });
                    gd.setCornerRadius(0f);

                    mCoverImageView.setBackgroundDrawable(gd);
                }
            }
        }
    }

    /**
     * Holds one number's result from the price callback. price is -1 when no price map was
     * returned, and smsPrice is null when no SMS price was given.
     */
    class ZalteriaPhoneNumberDetails {
        Float cbPrice;
        CallController.PhoneNumberType phoneType;
        double price;
        Double smsPrice;
        String currency;
        String country;
        boolean isUserCountry;
        String phoneNumber;
        /**
         * Factor applied to the prices before formatting; a value of at most 1 also enables the
         * pre-denomination and two-decimal rules.
         */
        int multiplicant;
        String denomination;
    }

}
