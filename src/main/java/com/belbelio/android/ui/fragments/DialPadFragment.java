/*
 * Drives a phone dial pad screen. Keypad buttons, a delete key and a text field build the number,
 * and each change looks up matching contacts and a per-minute call price to show under the field.
 * Keypad presses reach onZarkKeyclick and plain clicks reach onClick, and both switch on the
 * integer tag that initView stores on each button view, so codes such as 0 to 11 for keys, 12 for
 * delete and 14 for call tie the wiring to the handlers. updateContactName runs after each edit:
 * it toggles the delete button and detail row, then starts the asynchronous price and contact
 * lookups, whose callbacks post back to the UI thread. The contact lookup leaves mContactName set
 * for startCall, which checks the number, refuses a second call and saves the number in AppState
 * so initView can restore it when the view is rebuilt.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belbelio.android.CallManager;
import com.belbelio.android.app.AppState;
import com.belbelio.android.contract.ScreenIds;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.widget.KeypadlessAutoResizeableKeypad;
import com.belbelio.android.widget.ZalteriaKeypadButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Dial Pad Fragment.
 */
public class DialPadFragment extends BaseFragment
        implements OnClickListener, ScreenIds,
        ZalteriaKeypadButton.KeyClickListener, OnLongClickListener {

    private final static String TAG = DialPadFragment.class.getSimpleName();
    private static final boolean IS_DEBUGGING = false;
    private ZalteriaTextView tvContactName;
    private ZalteriaTextView tvAmountPerCall;
    private KeypadlessAutoResizeableKeypad mDialNumbertv;
    private ImageView imgCountryFlag;
    private ImageView imgMobile;
    private ImageView addNewContactIcon;
    private LinearLayout contactDetailView;
    /**
     * Last number this instance handed to makeCall, mirrored into AppState.
     */
    private String mPreviousDialedNumber;
    private ImageView mDeleteButton;
    /**
     * Set by onNoContactFound to true when any contact matching the typed number reports itself as
     * a registered user, and false otherwise; the call keys pass it into startCall.
     */
    private boolean isZalteriaMobileNumber = false;
    /**
     * Trimmed display text of the matched contact or contacts, or null after a lookup with no
     * match; startCall passes it to makeCall with the number.
     */
    private String mContactName = null;

    /**
     * Clears the detail row only; isZalteriaMobileNumber, mContactName and the row's tag keep
     * their last values until the next lookup.
     */
    private void emptyDialedDetails() {
        contactDetailView.setVisibility(View.INVISIBLE);
        tvContactName.setText("");
        tvAmountPerCall.setText("");
    }

    private void hideKeyBoard() {
        if (mActivity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown on an explicit request.
        imm.hideSoftInputFromWindow(mDialNumbertv.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void initView(View rootView) {

        mDialNumbertv = (KeypadlessAutoResizeableKeypad) rootView.findViewById(R.id.dialnumbertv);
        // The cursor starts hidden and appears only on a tap with digits present or on a long
        // press; the text watcher hides it again once the field is empty.
        mDialNumbertv.setCursorVisible(false);
        mDialNumbertv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(true);
                }
            }
        });
        // Input comes from the on-screen keypad, so the system soft keyboard is kept hidden for
        // the whole window.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mDialNumbertv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including setText calls from this class, so the delete
                // button always tracks the field's contents.
                if (isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(false);
                }
                updateDeleteButton();
            }
        });

        mDialNumbertv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mDialNumbertv.setCursorVisible(true);
                // Returning false leaves the long press unconsumed, so the field's own long-press
                // handling still runs after the cursor is shown.
                return false;
            }
        });

        mDialNumbertv.setOnEditTextActionListener(new KeypadlessAutoResizeableKeypad.PasteListener() {
            @Override
            public void onPaste() {
                // Pasted text bypasses setClickedDigit, so the lookups are started here; an empty
                // field after the paste does nothing.
                String dailString = mDialNumbertv.getText().toString();
                if(TextUtils.isEmpty(dailString)) {
                    return;
                }
                updateContactName(dailString);
            }
        });

        contactDetailView = (LinearLayout) rootView.findViewById(R.id.contact_detail_view);
        contactDetailView.setOnClickListener(this);

        tvContactName = (ZalteriaTextView) rootView.findViewById(R.id.tvContactName);
        imgCountryFlag = (ImageView) rootView.findViewById(R.id.imgCountryFlag);
        imgMobile = (ImageView) rootView.findViewById(R.id.imgMobile);
        tvAmountPerCall = (ZalteriaTextView) rootView.findViewById(R.id.tvAmountPerCall);
        addNewContactIcon = (ImageView) rootView.findViewById(R.id.addNewContactIcon);
        // The row stays hidden until updateContactName sees at least two characters.
        contactDetailView.setVisibility(View.INVISIBLE);

        // Each call tags the outer button view with its key code and registers this fragment for
        // both plain clicks and keypad callbacks; these codes are the cases that onClick and
        // onZarkKeyclick switch on.
        setOnClickLisenerForButton(0, R.id.dialpad_keyboard_digit_zero, rootView, R.id.btnZero);
        setOnClickLisenerForButton(1, R.id.dialpad_keyboard_digit_one, rootView, R.id.btnOne);
        setOnClickLisenerForButton(2, R.id.dialpad_keyboard_digit_two, rootView, R.id.btnTwo);
        setOnClickLisenerForButton(3, R.id.dialpad_keyboard_digit_three, rootView, R.id.btnThree);
        setOnClickLisenerForButton(4, R.id.dialpad_keyboard_digit_four, rootView, R.id.btnFour);
        setOnClickLisenerForButton(5, R.id.dialpad_keyboard_digit_five, rootView, R.id.btnFive);
        setOnClickLisenerForButton(6, R.id.dialpad_keyboard_digit_six, rootView, R.id.btnSix);
        setOnClickLisenerForButton(7, R.id.dialpad_keyboard_digit_seven, rootView, R.id.btnSeven);
        setOnClickLisenerForButton(8, R.id.dialpad_keyboard_digit_eight, rootView, R.id.btnEight);
        setOnClickLisenerForButton(9, R.id.dialpad_keyboard_digit_nine, rootView, R.id.btnNine);

        setOnClickLisenerForButton(10, R.id.dialpad_keyboard_star, rootView, R.id.dialpad_keyboard_star_imgv);
        setOnClickLisenerForButton(11, R.id.dialpad_keyboard_hash, rootView, R.id.dialpad_keyboard_hash_tv);

        // The call button uses code 14, which onZarkKeyclick turns into startCall(true,
        // isZalteriaMobileNumber).
        setOnClickLisenerForButton(14, R.id.dialpad_keyboard_start_call, rootView, R.id.dialpad_keyboard_voip_call_imv);

        mDeleteButton = (ImageView) rootView
                .findViewById(R.id.dialpad_keyboard_delete_number);
        // The delete button is wired directly rather than as a keypad button: tag 12 makes onClick
        // remove one character and onLongClick clear the whole field.
        mDeleteButton.setTag(12);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.setOnLongClickListener(this);
        mDeleteButton.setImageDrawable(ThemeManager.getTintedDrawable(
                R.drawable.zalteria_number_pad_button_bg,
                VykeUtils.getColorById(R.color.dialpad_keyboard_cancel_icon_color)));
        // Restores the number that startCall saved in AppState, so a rebuilt view shows the last
        // dialed number with its name and price lookups.
        if (AppState.getInstance().lastDialedNumber != null) {
            mDialNumbertv.setText(AppState.getInstance().lastDialedNumber);
            updateContactName(AppState.getInstance().lastDialedNumber);
        }

    }

    private boolean isDigitsEmpty() {
        // Counts every character in the field, spaces included.
        return mDialNumbertv.length() == 0;
    }

    /**
     * Inserts the character of the given string resource at the cursor.
     */
    private void setClickedDigit(final int btnId)
    {
        // btnId is a string resource id, not a view id; an empty resource string is ignored.
        final String dStr = VykeUtils.getString(btnId);
        if (TextUtils.isEmpty(dStr)) return;
        String value = dStr.trim();
        // Only the first character of the trimmed text goes to the telephony manager, while the
        // whole trimmed value is inserted into the field.
        char charValue = value.charAt(0);
        ZalteriaSDK.getTelephonyManager().keyPadPressed(charValue);
        // Inserts at the selection start, so a digit lands mid-number when the cursor has been
        // moved; any selected text is kept rather than replaced.
        mDialNumbertv.getText().insert(mDialNumbertv.getSelectionStart(), value);
        String number = mDialNumbertv.getText().toString();
        updateContactName(number);
        int len = mDialNumbertv.length();
        // When the caret ends up at the end of the text, the cursor is hidden again; when editing
        // in the middle it stays visible.
        if ((len == mDialNumbertv.getSelectionStart())
                && (len == mDialNumbertv.getSelectionEnd())) {
            mDialNumbertv.setCursorVisible(false);
            mDialNumbertv.setFocusable(true);
        }

    }

    private void setOnClickLisenerForButton(int itemId, int buttonId, View rootView) {
        rootView.findViewById(buttonId).setTag(itemId);
        rootView.findViewById(buttonId).setOnClickListener(this);
    }

    private void startCall(boolean isOfflineCall, boolean isZalteriaUser) {
        final String dialNumberString = mDialNumbertv.getText().toString();
        if (TextUtils.isEmpty(dialNumberString)) {
            return;
        }
        // Spaces are removed before the checks, e.g. "+44 20 7946" becomes "+44207946".
        String phoneNumber = dialNumberString.replace(" ", "").trim();
        if (!VykeUtils.isValidPhoneNumber(phoneNumber)) {
            DialogUtils.createStringMessageDialog(mActivity, VykeUtils.getString(R.string.CALLING_Invalid_phone_number_msg));
            return;
        }

        String[] numberPrefixes = VykeApplication.getInstance().getResources().getStringArray(R.array.supported_number);
        if ((numberPrefixes != null) && (numberPrefixes.length > 0)) {
            boolean isvalidNumber = false;
            String convertedString;
            // Strips the international prefix so only the country code digits are matched:
            // "0044..." and "044..." and "+44..." all become "44...". "00" is tested before "0" so
            // a double zero does not leave a leading 0 behind.
            if (phoneNumber.startsWith("00")) {
                convertedString = phoneNumber.substring(2, phoneNumber.length());
            } else if (phoneNumber.startsWith("+") || phoneNumber.startsWith("0")) {
                convertedString = phoneNumber.substring(1, phoneNumber.length());
            } else {
                convertedString = phoneNumber;
            }
            // A number that is only a prefix, such as "00", stops here without any message.
            if (TextUtils.isEmpty(convertedString.trim())) {
                return;
            }
            for (String numberPrefix : numberPrefixes) {
                // Empty entries in the array are skipped; the first prefix that matches accepts
                // the number.
                if (!TextUtils.isEmpty(numberPrefix) && convertedString.startsWith(numberPrefix)) {
                    isvalidNumber = true;
                    break;
                }
            }

            // When the supported_number array is missing or empty, this whole prefix check is
            // skipped and any number that passed isValidPhoneNumber may be dialed.
            if (!isvalidNumber) {
                Toast.makeText(mActivity, R.string.UNABLE_TO_CALL_number_message, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Log.d(TAG, "startCall: ");
        // Only one call at a time: with a call in progress the user sees a toast and nothing is
        // dialed.
        if(CallManager.getInstance().hasCurrentCall()) {
            Toast.makeText(mActivity, "Secondary call is not supported", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            // The number is stored both locally and in AppState before makeCall, so initView can
            // put it back into the field later.
            mPreviousDialedNumber = phoneNumber;
            AppState.getInstance().lastDialedNumber = mPreviousDialedNumber;
            VykeUtils.makeCall(mActivity, phoneNumber, mContactName, isOfflineCall);
        } else if (!TextUtils.isEmpty(mPreviousDialedNumber)) {
            mDialNumbertv.setText(mPreviousDialedNumber);
        }
    }

    private void startNewContactFragment() {
        String userInput = mDialNumbertv.getText().toString();
        if (!TextUtils.isEmpty(userInput)) {
            // Screen id 15 is resolved to an activity class, and the typed text goes in as extras
            // for the new contact form; an empty field opens nothing.
            Intent screenIntent = new Intent(mActivity, AppState.getInstance().createScreenResolver().getScreen(15));
            screenIntent.putExtras(NewContactFragment.getExtraBundle(userInput));
            startActivity(screenIntent);
        }
    }

    private void updateContactName(final String mobileNumber) {
        updateDeleteButton();
        // An empty or one-character entry such as "4" only hides the row and starts no lookup; the
        // delete button has already been updated above.
        if(TextUtils.isEmpty(mobileNumber) || (mobileNumber.length() < 2)) {
            contactDetailView.setVisibility(View.INVISIBLE);
            return;
        }
        contactDetailView.setVisibility(View.VISIBLE);
        updatePriceForDialNumber(mobileNumber);

        // The lookup is asynchronous; onGotContacts moves the result to the UI thread. Errors are
        // ignored, so the row keeps the previous name.
        ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumberInBackground(mobileNumber, new Callbacks.ListCallback<Contact>() {
            @Override
            public void onSuccess(List<Contact> contactList) {
                onGotContacts(contactList);
            }

            @Override
            public void onError(int code, String errorMessage) {
            }
        });
    }

    /**
     * Method to check for the for the number of characters. If there are more than 0, then
     * make it visible, else set the visibility of the delete button view to invisible
     */
    private void updateDeleteButton() {
        if (TextUtils.isEmpty(mDialNumbertv.getText().toString())) {
            mDeleteButton.setVisibility(View.INVISIBLE);
        } else {
            mDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updatePriceForDialNumber(final String mobileNumber) {
        if (TextUtils.isEmpty(mobileNumber)) {
            return;
        }
        // The region comes from the number itself; when it maps to the unknown flag, no price is
        // queried and the flag and price are cleared.
        String countryCode = InnerAPI.getAccountManager().getRegionCodeOfPhoneNumber(mobileNumber);
        int resId = VykeUtils.getCountryFlagResId(countryCode);
        if(R.drawable.unknown != resId) {
            imgCountryFlag.setImageResource(resId);
            imgCountryFlag.setVisibility(View.VISIBLE);

            // Stored network mode; mode 2 prefers the CB_ price keys when the response has them.
            final int networkMode = AppPreferences.getInstance().getInt(AppPreferences.KEY_NETWORK_MODE, 0);

            IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback queryCallback = new IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback() {
                @Override
                public void onSuccess(final HashMap<String, Double> prices, final String country, boolean isUserCountry, final CallController.PhoneNumberType phoneNumberType, final String currencyCode, String phoneNumber, final int multiplier, final String currencySymbol) {

                    // The reply can arrive after the fragment has lost its activity, so the
                    // reference is read once into a local and checked before any UI work.
                    final Activity activity = mActivity;
                    if (activity == null) {
                        return;
                    }
                    if (prices == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvAmountPerCall.setText("");
                            }
                        });
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            double priceValue;
                            // Landlines use the fixed keys and every other number type uses the
                            // mobile keys. For example, a landline in mode 2 with both FIXED and
                            // CB_FIXED present takes CB_FIXED; in any other mode it takes FIXED.
                            if (phoneNumberType == CallController.PhoneNumberType.LANDLINE) {
                                if (networkMode == 2 && prices.containsKey("CB_FIXED")) {
                                    priceValue = prices.get("CB_FIXED");
                                } else if (prices.containsKey("FIXED")) {
                                    priceValue = prices.get("FIXED");
                                } else {
                                    priceValue = 0;
                                }
                            } else {
                                if (networkMode == 2 && prices.containsKey("CB_MOBILE")) {
                                    priceValue = prices.get("CB_MOBILE");
                                } else if (prices.containsKey("MOBILE")) {
                                    priceValue = prices.get("MOBILE");
                                } else {
                                    priceValue = 0;
                                }
                            }
                            // A missing key and a true zero price look the same here: both show no
                            // price.
                            if (priceValue == 0) {
                                tvAmountPerCall.setText("");
                                return;
                            }
                            //postCountryCodes
                            String symbol1 = "";
                            String symbol2 = "";
                            String[] arrString = VykeUtils.getResources().getStringArray(R.array.postCountryCodes);
                            // The symbol goes before the amount only for a multiplier of 1 or less
                            // with the currency in preCountryCodes; it goes after the amount when
                            // the currency is in postCountryCodes.
                            if (multiplier <= 1) {
                                //prefix
                                String[] array = VykeUtils.getResources().getStringArray(R.array.preCountryCodes);
                                for (int i = 0; i < array.length; i++) {
                                    if (array[i].equalsIgnoreCase(currencyCode)) {
                                        symbol2 = currencySymbol;
                                    }
                                }
                            }
                            for (int i = 0; i < arrString.length; i++) {
                                if (arrString[i].equalsIgnoreCase(currencyCode)) {
                                    symbol1 = currencySymbol;
                                }
                            }
                            // When neither list names the currency, the symbol goes after the
                            // amount, so with a multiplier above 1 the symbol always trails.
                            if (symbol1.equalsIgnoreCase("") && symbol2.equalsIgnoreCase("")) {
                                symbol1 = currencySymbol;
                            }

                            String formater = "%.1f";
                            int digits = 1;
                            // Two decimals only for a multiplier of 1 or less with the currency in
                            // twoDecimalCountryCodes; otherwise one decimal.
                            if (multiplier <= 1) {
                                String[] array = VykeUtils.getResources().getStringArray(R.array.twoDecimalCountryCodes);
                                for (int i = 0; i < array.length; i++) {
                                    if (array[i].equalsIgnoreCase(currencyCode)) {
                                        formater = "%.2f";
                                        digits = 2;
                                    }
                                }
                            }
                            // For example, a price of 0.02 with multiplier 100 gives 2.0, which is
                            // rounded to one digit and formatted as "2.0", then the symbol and the
                            // per-minute suffix follow.
                            String message = symbol2
                                    + String.format(formater, VykeUtils.roundUpPriceToDigits((priceValue * multiplier), digits))
                                    + symbol1 + VykeUtils.getString(R.string.COMMON_per_minute_suffix);

                            String countryName = "";
                            if (!TextUtils.isEmpty(country)) {
                                // A Locale built with an empty language and the response's country
                                // code gives that country's name in the device's default language.
                                Locale locale = new Locale("", country);
                                countryName = locale.getDisplayCountry();
                            }
                            // Shown as "<country> - <price><suffix>"; with no country the text
                            // starts with " - ".
                            tvAmountPerCall.setText(countryName + " - " + message);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    // Errors clear the price line on the UI thread, after the same activity check.
                    final Activity activity = mActivity;
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvAmountPerCall.setText("");
                        }
                    });
                }
            };
            // Prices are requested in the default currency code; the reply comes back through
            // queryCallback.
            InnerAPI.getVykeManager().queryCallPriceForPhoneNumber(mobileNumber, VykeUtils.getDefaultCurrencyCode(), queryCallback);
        }else {
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable;
            // this clears the background, and the flag is hidden just below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                imgCountryFlag.setBackgroundDrawable(null);
            } else {
                imgCountryFlag.setBackground(null);
            }
            imgCountryFlag.setVisibility(View.GONE);
            tvAmountPerCall.setText("");
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        int itemId;
        String dailString;
        int selection;
        try {
            // A view with no tag throws NullPointerException on unboxing, and the click is then
            // ignored.
            itemId = (Integer) v.getTag();
        } catch (NullPointerException e) {
            return;
        }
        switch (itemId) {
            // Codes 27 and 28 are the tags onNoContactFound puts on the detail row: with no match
            // a tap opens the new contact form, and with a match it places a call.
            case 27:
                // check if new contact
                startNewContactFragment();
                break;
            case 28:
                startCall(true, false);
                break;
            case 15: {
                startCall(false, isZalteriaMobileNumber);
                break;
            }
            case 16: {
                startCall(true, isZalteriaMobileNumber);
                break;
            }
            case 12:
                dailString = mDialNumbertv.getText().toString();
                selection = mDialNumbertv.getSelectionStart();
                // Removes the character just before the cursor. For example, "12345" with the
                // cursor at 3 becomes "1245" with the cursor at 2; with the cursor at 0 nothing is
                // removed.
                if (dailString.length() >= 1 && mDialNumbertv.getSelectionStart() > 0) {
                    String beforeCursor = dailString.substring(0,
                            (mDialNumbertv.getSelectionStart() - 1));
                    String afterCursor = dailString.substring(mDialNumbertv
                            .getSelectionStart());
                    // setText moves the caret, so the saved position minus one is restored right
                    // after it.
                    mDialNumbertv.setText(beforeCursor + afterCursor);
                    if (selection> 0) {
                        mDialNumbertv.setSelection(selection-1);
                    }
                    dailString = mDialNumbertv.getText().toString();
                    if (TextUtils.isEmpty(dailString)) {
                        emptyDialedDetails();
                    }else{
                        // An edit that leaves text starts the lookups again; a cleared field just
                        // hides the row.
                        updateContactName(dailString);
                    }
                }
                updateDeleteButton();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declares an options menu before the base class runs onCreate.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated with no parent, so nothing is attached here; the fragment framework attaches
        // the returned view.
        return inflater.inflate(R.layout.dialpad_fragment_layout, null);
    }

    /**
     * May run on the lookup's callback thread, so it only checks the activity and posts the UI
     * work to the main thread.
     */
    public void onGotContacts(final List<Contact> contactList) {
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onNoContactFound(contactList);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void onNoContactFound(List<Contact> contactList) {
        // Runs for one or more matches; the loop stops at the first contact flagged as a
        // registered user.
        if ((contactList != null) && (contactList.size() > 0)) {
            boolean isZalteriaUser = false;
            //look for at least one registered user among the matches
            for (int i = 0; i < contactList.size(); i++) {
                Contact contact = contactList.get(i);
                if (contact.isZalteriaUser()) {
                    isZalteriaUser = true;
                    break;
                }
            }
            String firstName = null;
            if (contactList.size() == 1) {
                firstName = contactList.get(0).getDisplayName();
            } else {
                // Several matches show the first name plus a count, e.g. three matches with "Ann"
                // first give "Ann and 2 others".
                firstName = contactList.get(0).getDisplayName() + " and " + (contactList.size()-1) + " others";
            }
            if (firstName != null) firstName = firstName.trim();
            tvContactName.setText(firstName);
            mContactName = firstName;
            addNewContactIcon.setVisibility(View.INVISIBLE);
            // Tag 28 makes a tap on the row place a call, through onClick.
            contactDetailView.setTag(Integer.valueOf(28));
            if (isZalteriaUser) {
                isZalteriaMobileNumber = true;
            } else {
                isZalteriaMobileNumber = false;
            }
            imgMobile.setVisibility(View.VISIBLE);
            return;
        }
        // No match: the flag and name are reset, and the row offers to create a contact.
        isZalteriaMobileNumber = false;
        mContactName = null;
        // A boolean resource decides whether the add icon shows or takes no space.
        if (getResources().getBoolean(R.bool.dialpad_add_new_icon_visible)) {
            addNewContactIcon.setVisibility(View.VISIBLE);
        } else {
            addNewContactIcon.setVisibility(View.GONE);
        }
        tvContactName.setText(VykeUtils.getString(R.string.COMMON_new_contact));
        // Tag 27 makes a tap on the row, or key 13, open the new contact form.
        contactDetailView.setTag(Integer.valueOf(27));
        imgMobile.setVisibility(View.GONE);
    }


    @Override
    public boolean onLongClick(View v) {
        int itemValue = -1;
        try {
            // Only the delete tag handles long presses; returning true consumes the press so no
            // click follows it.
            itemValue = (Integer) v.getTag();
        } catch (NullPointerException n) {
            return false;
        }

        switch (itemValue) {
            case 12: {
                // Clears the field, hides the details and the delete button in one step.
                mDialNumbertv.setText("");
                emptyDialedDetails();
                updateDeleteButton();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the name and price for the current text on each resume; the null check covers
        // a resume before initView has run.
        if (mDialNumbertv != null) {
            updateContactName(mDialNumbertv.getText().toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView needs the inflated hierarchy, so it runs here rather than in onCreateView.
        initView(view);
    }

    @Override
    public void onZalteriaLongClick(View v) {
        int itemId = -1;
        try {
            itemId = (Integer) v.getTag();
        } catch (NullPointerException n) {
            return;
        }
        switch (itemId) {
            case 0:
                // A long press on zero reports '0' to the telephony manager but inserts "+" at the
                // cursor; no lookup starts until the next edit.
                ZalteriaSDK.getTelephonyManager().keyPadPressed('0');
                mDialNumbertv.getText().insert(mDialNumbertv.getSelectionStart(),
                        "+");
                updateDeleteButton();
                break;
            case 12:
                // A long press on delete clears the field and hides the details; the text watcher
                // then hides the delete button.
                mDialNumbertv.setText("");
                emptyDialedDetails();
                break;
        }
    }


    @Override
    public void onZarkKeyclick(View v, final boolean up) {
        int itemId = -1;
        try {
            itemId = (Integer) v.getTag();
        } catch (NullPointerException n) {
            return;
        }
        // Only key-up events act; key-down events are ignored.
        if (up) {
            switch (itemId) {
                case 13: {
                    // Key 13 opens the new contact form only while the row shows the no-match
                    // state set by onNoContactFound.
                    if ((contactDetailView.getTag() instanceof Integer)
                            && ((Integer) contactDetailView.getTag()) == 27) {
                        startNewContactFragment();
                    }
                    break;
                }
                case 0:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_zero);
                    break;
                case 1:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_one);
                    break;
                case 2:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_two);
                    break;
                case 3:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_three);
                    break;
                case 4:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_four);
                    break;
                case 5:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_five);
                    break;
                case 6:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_six);
                    break;
                case 7:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_seven);
                    break;
                case 8:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_eight);
                    break;
                case 9:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_digit_nine);
                    break;
                case 10:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_star);
                    break;
                case 11:
                    setClickedDigit(R.string.DIALPAD_KEYBOARD_hash);
                    break;
                case 15: {
                    startCall(false, isZalteriaMobileNumber);
                    break;
                }
                case 16: {
                    startCall(true, isZalteriaMobileNumber);
                    break;
                }

                // Code 14, the call button, behaves the same as code 16.
                case 14: {
                    startCall(true, isZalteriaMobileNumber);
                    break;
                }
            }
        }
    }

    private void setOnClickLisenerForButton(int itemId, int buttonId,
                                            View rootView, int keyboardButtonId) {
        View parentView = rootView.findViewById(buttonId);
        // The code goes on the outer view, and that same view is handed to the keypad child with
        // this listener, so the keypad handlers read the code from the tag of the view they
        // receive.
        parentView.setTag(itemId);
        rootView.findViewById(buttonId).setOnClickListener(this);
        ZalteriaKeypadButton keypad = (ZalteriaKeypadButton) rootView
                .findViewById(keyboardButtonId);

        keypad.setKeyClickListener(parentView, this);
    }
}
