/*
 * Shows a single contact read from a vCard file, with a header picture and one row per phone
 * number that shows call and SMS prices. The file path arrives in the arguments bundle. onAttach
 * parses the file, onCreateView builds the header and the close and save buttons, and
 * onViewCreated fills in the name and picture and then starts one price query per number. Each
 * successful query result is cached by number, and once every number has been answered the rows
 * are rebuilt on the UI thread. The save button checks the device contacts and then hands the
 * vCard file to another app through a VIEW intent.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.model.ContactEntry;
import com.belbelio.android.util.BitmapBlur;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PriceFormat;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VCardHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VCFDetailFragment extends BaseFragment {

    private ZalteriaRoundImageView mUserImageV;
    private LinearLayout mDynamicLayout;
    private ZalteriaAutoResizeTextView mContactNameTv = null;
    private ImageView mCoverImageView;
    private LayoutInflater mLayoutInflater;
    /**
     * Parsed contact; stays null if parsing fails, and then onViewCreated skips the name, picture
     * and price steps.
     */
    private ContactEntry mVcfContact;
    private LinearLayout.LayoutParams mCoverImageParam;
    /**
     * Cover height in pixels, set in onAttach before onCreateView applies it.
     */
    private int mImageHeight;
    private Profile mCurrentProfile;
    /**
     * Number of successful price callbacks in the current query round; the rows are built when it
     * reaches the size of mNumbers.
     */
    private int updatedCount = 0;
    /**
     * Price details keyed by phone number, filled by the query callback and read by
     * getNewRowLayout; cleared at the start of each query round.
     */
    private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<>();
    /**
     * The contact's aliases, used as the phone numbers: one price query and one row per entry.
     */
    private ArrayList<String> mNumbers = null;
    public static final String INTENT_FILE_PATH = "file_path";
    private String mFilePath;
    /**
     * Holds the first number of the list, reset to null at the start of each query round.
     */
    private String contactPhoneNumber;
    /**
     * Set when the device contacts already hold the contact's numbers; read by the save button to
     * decide whether to show the warning dialog first.
     */
    private boolean mIsExists = false;
    private ActionListener mActionListener;

    /**
     * Builds the arguments bundle that onAttach reads the vCard path from, under INTENT_FILE_PATH.
     */
    public static Bundle getBundle(String filePathVcf){
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_FILE_PATH, filePathVcf);
        return bundle;
    }

    /**
     * Price record for one number. A negative price hides the price labels, and multiplicant and
     * denomination pick the way the price is written out.
     */
    class ZalteriaPhoneNumberDetails {
        double price;
        Double smsPrice;
        String country;
        String currency;
        boolean isUserCountry;
        String phoneNumber;
        CallController.PhoneNumberType phoneType;
        int multiplicant;
        String denomination;
    }
    /**
     * Inflates one number row with call and message buttons and fills its type and prices from
     * mCachedPrices. If the number has no cached entry, the type is shown as unknown and both
     * prices stay empty.
     */
    private View getNewRowLayout(final String phoneNumber, boolean isDividerVisible) {
        View view = mLayoutInflater.inflate(R.layout.contact_detail_row_new, null);

        TextView contactNumberTv = (ZalteriaTextView) view
                .findViewById(R.id.contact_detail_row_number_textview);
        TextView contactNumberTypeTv = (ZalteriaTextView) view
                .findViewById(R.id.contact_detail_row_number_type_textview);
        ImageView phoneTypeIcon = (ImageView) view
                .findViewById(R.id.contact_detail_row_imv);

        TextView priceView = (ZalteriaTextView) view.findViewById(R.id.call_price);
        TextView messagePriceView = (ZalteriaTextView) view.findViewById(R.id.msg_price);

        ImageView ivFreeCall = (ImageView) view.findViewById(R.id.imgFreeCall);
        ImageView ivMessage = (ImageView) view.findViewById(R.id.imgMessage);

        Drawable messageDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_message, VykeUtils.getColorById(R.color.call_msg_icon_color));
        Drawable FreeCallDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_call, VykeUtils.getColorById(R.color.call_msg_icon_color));
        ivFreeCall.setImageDrawable(FreeCallDrawable);
        ivMessage.setImageDrawable(messageDrawable);

        LinearLayout imgFreeCallLayout = (LinearLayout) view.findViewById(R.id.imgFreeCallLayout);
        LinearLayout imgMessageLayout = (LinearLayout) view.findViewById(R.id.imgMessageLayout);

        imgFreeCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The row's call button always passes isPstn as true and uses the name currently
                // shown in the header.
                makeCall(phoneNumber, mContactNameTv.getText().toString(), true);
            }
        });
        imgMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                String profileId = mCurrentProfile.getProfileId();

                // Opens an SMS chat for this number under the active profile; if showChatError
                // reports a problem for the returned channel, no chat is opened.
                long channelId = VykeUtils.composeSmsChat(-1, mContactNameTv.getText().toString(), phoneNumber, profileId);
                boolean isError = VykeUtils.showChatError(channelId, activity);
                if (isError) {
                    return;
                }
                InviteHelper.openChat(activity, channelId, true, false, false);
            }
        });
        contactNumberTv.setVisibility(View.VISIBLE);

        ZalteriaPhoneNumberDetails details = mCachedPrices.get(phoneNumber);
        String priceWithLabel = "";
        String smsPriceWithLabel = "";
        if (details != null) {
            contactNumberTypeTv.setText(VykeUtils.capitalizeWord(details.phoneType + ""));
            phoneTypeIcon.setImageResource(VykeUtils.getPhoneTypeIconResId(details.phoneType));

            Double value = details.price;
            Double smsPrice = details.smsPrice;

            // A negative price, which the callback stores when the price map is null, leaves both
            // labels empty.
            if (value != null && value >= 0) {
                if (details.multiplicant >= 0) {

                    // With a multiplicant above 1, prices are scaled and written with the
                    // denomination. For example, 0.12 with multiplicant 10 becomes 1.2 before
                    // rounding, and is shown with one decimal, the denomination and the per-minute
                    // suffix. A multiplicant of 0 or 1 falls to the currency format below, and a
                    // negative one shows no price.
                    if (details.multiplicant > 1) {
                        String price = String.format("%.1f", VykeUtils.roundUpPriceOneDecimal(value * details.multiplicant))
                                + details.denomination + VykeUtils.getString(R.string.COMMON_per_minute_suffix);
                        priceWithLabel = price;

                        // A missing SMS price leaves the message label empty while the call price
                        // is still shown.
                        String smsPrices = smsPrice == null ? "" : String.format("%.1f", VykeUtils.roundUpPriceOneDecimal(smsPrice * details.multiplicant))
                                + details.denomination + VykeUtils.getString(R.string.COMMON_per_sms_suffix);
                        smsPriceWithLabel = smsPrices;
                    } else {
                        String price = PriceFormat.formatAmount(VykeUtils.roundUpPriceOneDecimal(value), 1, true, true,
                                details.currency, false);
                        priceWithLabel = price;

                        String smsPrices = smsPrice == null ? "" : PriceFormat.formatAmount(VykeUtils.roundUpPriceOneDecimal(smsPrice), 1, true, true,
                                details.currency, true);
                        smsPriceWithLabel = smsPrices;
                    }
                }
            }

        } else {
            contactNumberTypeTv.setText(VykeUtils.getString(R.string.COMMON_phone_type_unknown));
            phoneTypeIcon.setImageResource(VykeUtils.getPhoneTypeIconResId(null));
        }

        if (TextUtils.isEmpty(priceWithLabel)) {
            priceView.setText("");
        } else {
            priceView.setText(priceWithLabel);
        }
        if (TextUtils.isEmpty(smsPriceWithLabel)) {
            messagePriceView.setText("");
        } else {
            messagePriceView.setText(smsPriceWithLabel);
        }
        contactNumberTv.setText(phoneNumber);
        // The caller hides the divider on the first row only.
        if (!isDividerVisible) {
            View divider = view
                    .findViewById(R.id.contact_detail_row_divider_view);
            divider.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Returns true only when every number is found in the device contacts. It stops at the first
     * missing number, so mIsExists ends up false in that case. A null list counts as existing.
     */
    private boolean isContactsAlreadyExists() {
        if(mNumbers != null ){
            for(String number : mNumbers) {
               if(contactPhoneNumber == null){
                   contactPhoneNumber = number;
               }
               mIsExists = isContactExists(mActivity, number);
               if(!mIsExists) {
                   return false;
               }
            }
            return true;
        }
        return true;
    }

    /**
     * The string is treated as Base64 image data. If it is null or does not decode to a bitmap,
     * the header falls back to the contact's initials on a round badge.
     */
    private void loadImage(String base64image) {
        Bitmap bitmap = null;
        if (base64image != null) {
            byte[] decodedString = Base64.decode(base64image, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        if (bitmap != null) {
            mUserImageV.setVisibility(View.VISIBLE);
            mUserImageV.setImageBitmap(bitmap);
            // Padding values are in pixels; the photo case drops the top padding that the initials
            // case keeps.
            mContactNameTv.setPadding(16, 0, 16, 0);
            // The cover shows a blurred copy of the same photo, using blur radius 22.
            Bitmap blurBitmap = BitmapBlur.blurBitmap(getActivity(), bitmap, 22);
            mCoverImageView.setImageBitmap(blurBitmap);

        } else {
            String initials = StringUtils.getInitials(mVcfContact.name);
            mUserImageV.setCharTextSize((int) VykeUtils.spToPx(24), false);
            mUserImageV.setCharValue(initials);
            mUserImageV.setBorderColor(VykeUtils.getColorById(R.color.white));
            mUserImageV.setBorderWidth(3f);
            mUserImageV.setVisibility(View.VISIBLE);
            mContactNameTv.setPadding(16, 16, 16, 0);
            mCoverImageView.setVisibility(View.VISIBLE);
            // With no photo, the cover gets a flat two-colour top-to-bottom gradient with square
            // corners.
            GradientDrawable shape = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    0x5F000000, 0x1AFFFFFF});
            shape.setCornerRadius(0);
            mCoverImageView.setBackgroundDrawable(shape);
        }
    }

    private void makeCall(String number, String name, boolean isPstn) {
        VykeUtils.makeCall(getActivity(), number, name, isPstn);
    }

    /**
     * Rebuilds every row from scratch, so calling it again after new prices arrive leaves no
     * duplicate rows.
     */
    private void populateContactRow() {

        if (mDynamicLayout != null) {
            mDynamicLayout.removeAllViews();
        }
        int i = 0;
        if (mNumbers != null) {
            while (i < mNumbers.size()) {
                View view = getNewRowLayout(mNumbers.get(i),
                        (i == mNumbers.size() || i == 0) ? false : true);
                mDynamicLayout.addView(view);
                i++;
            }
        }
    }

    /**
     * Resets the round state and then asks for a price for each number; the callback fills
     * mCachedPrices and builds the rows once all answers are in.
     */
    private void queryPricesForIdentifiers() {

        updatedCount = 0;
        mCachedPrices.clear();
        contactPhoneNumber = null;
        // Network mode 2 makes the callback prefer the CB_ prefixed price keys.
        final int mode = AppPreferences.getInstance().getInt(AppPreferences.KEY_NETWORK_MODE, 0);

        IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback = new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
            @Override
            public void onSuccess(HashMap<String, Double> price,
                                  final String country, final boolean isHomeCountry,
                                  final CallController.PhoneNumberType type,
                                  final String currency, final String phoneNumber,
                                  final int multiplicant, final String denomination) {
                ZalteriaPhoneNumberDetails details = new ZalteriaPhoneNumberDetails();
                try {
                    if (price != null) {
                        // Landlines read FIXED and the other types read MOBILE. For example, in
                        // mode 2 a map of CB_FIXED 0.05 and FIXED 0.08 gives 0.05, and any other
                        // mode gives 0.08. If neither key is present, the price stays 0.
                        if (type == CallController.PhoneNumberType.LANDLINE) {
                            if (mode == 2 && price.containsKey("CB_FIXED")) {
                                details.price = price.get("CB_FIXED");
                            } else if (price.containsKey("FIXED")) {
                                details.price = price.get("FIXED");
                            }

                        } else {
                            if (mode == 2 && price.containsKey("CB_MOBILE")) {
                                details.price = price.get("CB_MOBILE");
                            } else if (price.containsKey("MOBILE")) {
                                details.price = price.get("MOBILE");
                            }
                        }
                        if (price.containsKey("SMS")) {
                            details.smsPrice = price.get("SMS");
                        }
                    } else {
                        details.price = -1d;
                        details.smsPrice = -1d;
                    }
                    details.country = country;
                    details.currency = currency;
                    details.isUserCountry = isHomeCountry;
                    details.phoneNumber = phoneNumber;
                    details.phoneType = type;
                    details.multiplicant = multiplicant;
                    details.denomination = denomination;
                    // Keyed by the number the callback reports, which getNewRowLayout looks up
                    // with the list entry.
                    mCachedPrices.put(phoneNumber, details);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only successful answers are counted; onError leaves the count as it is.
                updatedCount++;
                if (mNumbers != null && updatedCount == mNumbers.size()) {
                    // Posted through runOnUiThread so the rows are inflated and added on the UI
                    // thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateContactRow();
                        }
                    });

                }
            }

            @Override
            public void onError(int error, String message) {
            }
        };

        String currency = VykeUtils.getDefaultCurrencyCode();
        if (mNumbers != null) {
            for (String number : mNumbers) {
                if(contactPhoneNumber == null){
                    contactPhoneNumber = number;
                }
                // Once any one number is found in the contacts, mIsExists stays true for the rest
                // of the loop. This differs from isContactsAlreadyExists, which needs every number
                // to be found.
                if(!mIsExists) {
                    mIsExists = isContactExists(mActivity, number);
                }
                // Every number is queried in the default currency code, whatever its country.
                InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(number, currency, callback);
            }
        }

    }

    /**
     * Hands the vCard file to whichever app handles the vcf MIME type, which does the actual
     * import. If the file no longer exists, nothing happens.
     */
    private void saveContact() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension("vcf");
        File newFile = new File(mFilePath);
        if(newFile.exists()) {
            intent.setDataAndType(Uri.fromFile(newFile), mimeType);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Must be implemented by the host activity; onAttach casts the activity to this type.
     */
    public interface ActionListener {
        void forceFinish();
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter, URI-encoding it first. Returns
     * true if at least one matching row comes back.
     */
    public boolean isContactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                cur.close();
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // The cover is a third of the screen width tall; for example, a width of 1080 px gives 360
        // px.
        mImageHeight = metrics.widthPixels / 3;
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        Bundle bundle = getArguments();
        if(bundle != null) {
            mFilePath = bundle.getString(VCFDetailFragment.INTENT_FILE_PATH);
        }
        // The cast fails with ClassCastException if the activity does not implement
        // ActionListener.
        mActionListener = (ActionListener) activity;
        // Asks the host to finish when no path was passed, but the parsing below still runs in
        // this call.
        if(TextUtils.isEmpty(mFilePath)) {
            mActionListener.forceFinish();
        }
        mLayoutInflater = LayoutInflater.from(activity);
        mVcfContact = VCardHelper.parseVCard(mFilePath);
        if(mVcfContact != null){
            // The aliases list becomes the source of every number row and price query.
            mNumbers =  mVcfContact.aliases ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from the container the
        // fragment is placed in.
        View view = inflater.inflate(R.layout.vcf_detail_fragment, null);
        mCoverImageView = (ImageView) view
                .findViewById(R.id.contact_detail__cover_img);
        mUserImageV = (ZalteriaRoundImageView) view.findViewById(R.id.contact_detail_ContactImage);
        mContactNameTv = (ZalteriaAutoResizeTextView) view
                .findViewById(R.id.contact_detail_contact_nametv);
        mDynamicLayout = (LinearLayout) view
                .findViewById(R.id.contact_detail_dynamic_layout);
        ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_btn);
        closeBtn.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_close, VykeUtils.getColorById(R.color.menu_icon_color)));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionListener.forceFinish();
            }
        });
        ImageButton saveBtn = (ImageButton) view.findViewById(R.id.save_btn);
        saveBtn.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_save, VykeUtils.getColorById(R.color.menu_icon_color)));
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mIsExists is already true when any number matched during the price query, so a
                // warning dialog is shown and OK still opens the import.
                if(mIsExists){
                    DialogUtils.createFullDialog(mActivity, R.string.COMMON_ALERT_oops, R.string.VCARDIMPORT_contact_already_exists, R.string.COMMON_ok, new CustomDialog.PositiveClickListener() {
                        @Override
                        public void onClick() {
                            saveContact();
                        }
                    }, R.string.COMMON_cancel, null);
                }else if(!isContactsAlreadyExists()){
                    saveContact();
                }
            }
        });
        mCoverImageParam = (LinearLayout.LayoutParams) mCoverImageView
                .getLayoutParams();
        // Applies the height worked out in onAttach and keeps the cover full width.
        mCoverImageParam.height = mImageHeight;
        mCoverImageParam.width = LinearLayout.LayoutParams.MATCH_PARENT;
        mCoverImageView.setLayoutParams(mCoverImageParam);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs after onCreateView has bound the views, which the name, picture and row steps all need.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mVcfContact != null) {
            mContactNameTv.setText(mVcfContact.name);
            // The contact's number field is passed as the image data to decode.
            loadImage(mVcfContact.number);
            // Started last, so the rows appear only after the callback has collected a price for
            // every number.
            queryPricesForIdentifiers();
        }
    }
}
