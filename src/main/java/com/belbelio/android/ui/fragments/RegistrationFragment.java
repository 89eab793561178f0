/*
 * Collects a phone number and country for sign-up, checks it with libphonenumber, asks the user to
 * confirm it, and then either starts SMS verification or logs in directly. The country comes from
 * an IP-based lookup, from the country picker screen, or from a UK fallback, and is shown as a
 * flag and an ISD code. The Continue button and the keyboard's Send/Done action both run
 * onClickButtonOk. That method stores the typed number and ISO region in fields that
 * doRegistration, fetchToken and the callbacks read later. A successful registration saves the
 * number to preferences, so onViewCreated can reopen the verification screen on a later visit
 * while hadPreValidation reports true.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.CountrySelectionActivity;
import com.belbelio.android.ui.activity.TermsActivity;
import com.belbelio.android.util.AuthApi;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.NetworkUtils;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.CountryInfo;

public class RegistrationFragment extends BaseFragment {

  private static final String TAG = RegistrationFragment.class.getSimpleName();

  /**
   * Request code for the verification screen. That screen is started through the host activity, so
   * the activity's onActivityResult receives its result.
   */
  public static final int REQUEST_CODE_FOR_VERIFICATION_SCREEN = 1;
  /**
   * Stays null until the IP lookup answers, the user picks a country, or onClickButtonOk falls
   * back to UK. The lookup callbacks only fill it while it is still null, so a country chosen
   * earlier wins.
   */
  private CountryInfo mSelectedCountry = null;

  private View             mCountryCodeLayout;
  private ImageView        mImgCountryCode;
  private ZalteriaTextView mTvCountryCode;
  private ZalteriaEditText mETMobileNumber;
  private ZalteriaButton      mBtContinue;
  /**
   * Raw text as typed, plus the ISO region chosen by onClickButtonOk. The region is null when
   * parsing failed. doRegistration and RegistartionCallback read both later.
   */
  private String           mMobileNumber;
  private String           mCountryCode;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Retaining the instance keeps the selected country and stored number across configuration
    // changes, because the fragment object itself survives.
    setRetainInstance(true);

  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    View retView = inflater.inflate(R.layout.registration_mobile_no_screen, null);

    mCountryCodeLayout = retView.findViewById(R.id.registration_mobileno_country_code_container);
    mImgCountryCode = retView.findViewById(R.id.registration_mobileno_country_flag);
    mTvCountryCode = retView.findViewById(R.id.registration_mobileno_country_code);
    mBtContinue = retView.findViewById(R.id.registration_mobileno_btn_continue);

    // Gives the Continue button a flat background in the app's button colour.
    ButtonDrawable drwable = new ButtonDrawable(mActivity, mActivity.getResources().getColor(R.color
        .color_button_color));
    VykeUtils.setBackgroundCompat(mBtContinue, drwable.getFlatStateDrawable());


    mETMobileNumber = retView.findViewById(R.id.registration_mobileno_mobile_number);

    mETMobileNumber.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // Asks for the keyboard half a second later, after the requestFocus call below has run and the
    // view is attached. The mActivity check covers the fragment being detached in the meantime.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mActivity != null) {
          InputMethodManager inputMethodManager
              = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.showSoftInput(mETMobileNumber, InputMethodManager.SHOW_IMPLICIT);
        }
      }
    }, 500);



    // Opens the country picker. The fragment's own startActivityForResult routes the result back
    // to onActivityResult here.
    mCountryCodeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(mActivity, CountrySelectionActivity.class);

        startActivityForResult(intent, SelectCountryFragment.INTENT_COUNTRY_SELECT);
      }
    });

    mBtContinue.setOnClickListener(new OnContinueButtonClickListener());

    mETMobileNumber.requestFocus();
    mETMobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Send or Done on the soft keyboard acts like the Continue button. Returning true consumes
        // the action; any other action returns false and is left to the default handling.
        if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE)) {
          VykeUtils.hideKeyboard(mActivity, mETMobileNumber);
          onClickButtonOk();
          return true;
        }
        return false;
      }
    });


    return retView;
  }

  @Override
  public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Asks the SDK for a likely country based on the device's IP address. Both callbacks only set
    // mSelectedCountry while it is null, so a retained or already chosen country is kept, and both
    // then refresh the flag and code.
    ZalteriaSDK.getAccountManager().getProbableCountryBasedOnIPAddress(new Callbacks.SingleCallback<CountryInfo>(){

      @Override
      public void onSuccess(CountryInfo result) {
        if (mSelectedCountry == null) {
          mSelectedCountry = result;
        }
        updateCountryDetails();
      }

      @Override
      public void onError(int i, String s) {
        // If the lookup fails, the country falls back to name UK, ISD 44, region GB.
        CountryInfo uk = new CountryInfo();
        uk.setName("UK");
        uk.setIsdCode("44");
        uk.setCountryCode("GB");
        if (mSelectedCountry == null) {
          mSelectedCountry = uk;
        }
        updateCountryDetails();
      }
    });

    // Resumes an unfinished verification: the number and region saved by
    // RegistartionCallback.onSuccess are put back and the confirmation screen is reopened.
    // Otherwise both saved values are reset to empty strings, so old ones are not reused later.
    if (InnerAPI.getAccountManager().hadPreValidation()) {
      mETMobileNumber.setText(AppPreferences.getInstance().getString("mobile_number_pre_validation", ""));;
      Intent intent = ConfirmVerificationActivity.getIntent(mActivity,
          AppPreferences.getInstance().getString("mobile_number_pre_validation", ""),
          AppPreferences.getInstance().getString("country_code_pre_validation", ""));
      mActivity.startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
    }
    else {
      AppPreferences.getInstance().putString("mobile_number_pre_validation", "");
      AppPreferences.getInstance().putString("country_code_pre_validation", "");
    }
    // This only warns. onClickButtonOk repeats the same check and stops registration while
    // offline.
    if (!NetworkUtils.isAnyNetworkConnected()) {
      DialogUtils.createTitledMessageDialog(getActivity(), R.string
          .WARNING_no_internet_connection, R.string.REGISTRATION_error_sign_up_require_internet);

    }
  }

  /**
   * Validates the typed number against the selected country, then asks the user to confirm it.
   * With no network it shows a dialog and returns before any parsing.
   */
  private void onClickButtonOk() {
    if (!NetworkUtils.isAnyNetworkConnected()) {
      DialogUtils.createTitledMessageDialog(getActivity(), R.string
          .WARNING_no_internet_connection, R.string.REGISTRATION_error_sign_up_require_internet);

      return;
    }
    boolean correctNumber = false;

    String arbitraryPhoneNumber = null,
        parsedPhoneNumber = null,
        isoCountryCode = null;

    /* When the app is launched and the user clicks
     * on the registration button immediately,
     * then the UK is selected by default */
    if (mSelectedCountry == null) {
      /* default the country as UK */
      mSelectedCountry = new CountryInfo();
      mSelectedCountry.setName("UK");
      mSelectedCountry.setIsdCode("44");
      mSelectedCountry.setCountryCode("GB");
    }

    // Example: with GB selected, input "020 7946 0000" parses to E.164 "+442079460000". If the
    // input carries its own prefix, such as "+33...", getRegionCodeForNumber returns that number's
    // region, which replaces the selected one. An empty or null region keeps the selected one.
    isoCountryCode = mSelectedCountry.getCountryCode();
    arbitraryPhoneNumber = mETMobileNumber.getText().toString();


    PhoneNumberUtil phoneNumberUtil
        = PhoneNumberUtil.getInstance();

    try {
      /* check the validity of the phone number entered */
      Phonenumber.PhoneNumber phoneNumber =
          phoneNumberUtil.parse(arbitraryPhoneNumber, isoCountryCode);
      correctNumber = phoneNumberUtil.isValidNumber(phoneNumber);
      parsedPhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
      String regionCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
      if (!TextUtils.isEmpty(regionCode)) {
        isoCountryCode = regionCode;
      }

    } catch(NumberParseException npe) {
      /* Either the number is invalid
       * or country code is invalid
       *  */
      isoCountryCode = null;
    }

    // Both branches store the raw input and region. An invalid or unparseable number first goes
    // through a yes/no dialog whose yes leads to the same SMS alert, possibly with
    // parsedPhoneNumber still null.
    if (correctNumber) {
      /* correct phone number */
      mMobileNumber = arbitraryPhoneNumber;
      mCountryCode = isoCountryCode;
      showSendSmsAlert(parsedPhoneNumber);
    } else {
      /* But you need to ask the user if this is
       * really correct phone number */
      String message = VykeUtils.getString(R.string
          .REGISTRATION_phone_number_format_warning);
      String ok = VykeUtils.getString(R.string
          .COMMON_yes);
      String cancel = VykeUtils.getString(R.string
          .COMMON_no);

      mMobileNumber = arbitraryPhoneNumber;
      mCountryCode = isoCountryCode;

      DialogUtils.createStringConfirmDialog(mActivity, message, ok,
          new OnClickDoneInValidNumber(parsedPhoneNumber), cancel, null);
    }
  }

  /**
   * Positive action of the invalid-number dialog. It carries the formatted number, which is null
   * when parsing failed, on to showSendSmsAlert.
   */
  class OnClickDoneInValidNumber implements CustomDialog
      .PositiveClickListener{

    private String mFormattedPhoneNumber;

    public OnClickDoneInValidNumber(String formattedPhoneNumber) {
      this.mFormattedPhoneNumber = formattedPhoneNumber;
    }

    @Override
    public void onClick() {
      showSendSmsAlert(mFormattedPhoneNumber);
    }
  }

  /**
   * Ok handler shared by every SMS alert. It starts registration with the values stored by
   * onClickButtonOk.
   */
  private CustomDialog.PositiveClickListener okBtnListerner = new CustomDialog.PositiveClickListener() {
    @Override
    public void onClick() {
      doRegistration();
    }
  };

  /**
   * Shows the number that will receive the SMS. When there is no formatted number, it is rebuilt
   * from the ISD code and the raw input; for example, ISD 44 and input "7700" give "+447700".
   */
  private void showSendSmsAlert(String parsedPhoneNumber) {

    if (TextUtils.isEmpty(parsedPhoneNumber))
      parsedPhoneNumber = "+" + mSelectedCountry.getIsdCode() + mMobileNumber;

    String appName = VykeUtils.getString(R.string.APP_name);
    String fmt = VykeUtils.getString(R.string
        .REGISTRATION_registration_info_message);
    String message = fmt + " " + parsedPhoneNumber;
    String ok = VykeUtils.getString(R.string.COMMON_ok);
    String cancel = VykeUtils.getString(R.string.COMMON_cancel);

    DialogUtils.createStringDialogFull(mActivity, appName, message,
        ok, okBtnListerner, cancel, null);
  }

  private class OnContinueButtonClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {

      VykeUtils.hideKeyboard(mActivity, mETMobileNumber);
      onClickButtonOk();
    }
  }

  /**
   * Shows a progress dialog, then passes the raw input as the phone and the same input without "+"
   * as the customer id; for example, "+447700" gives customer id "447700". The login or
   * registration callbacks dismiss the progress dialog.
   */
  private void doRegistration() {
    ProgressDialogHelper.showProgress(mActivity);
    String inputPhoneNum = mMobileNumber.replace("+", "");
    fetchToken(mMobileNumber, mCountryCode, inputPhoneNum);
  }

  /**
   * Looks up a token for the number without "+". With no token, the number is registered through
   * the SDK and RegistartionCallback continues the flow. With a token, the flow goes straight to
   * fireLogin.
   */
  private void fetchToken(
      final String inputPhoneNum,
      final String countryIsoCode,
      final String customerId
  ) {
    String inputPhoneNumProcessed = inputPhoneNum.replace("+", "");
    String token = AuthApi.getCustomerIdForPhone(inputPhoneNumProcessed);
    if (token == null) {
      String fcmtoken = AppPreferences.getInstance().getString("fcm_token", "");
      ZalteriaSDK.getAccountManager().registerPhoneNumber(inputPhoneNumProcessed, countryIsoCode,
          customerId, fcmtoken, new RegistartionCallback());
    } else {
      fireLogin(inputPhoneNumProcessed, countryIsoCode, customerId, token);
    }
  }

  /**
   * Logs in through the SDK with the number prefixed by "+", the customer id passed in two
   * argument positions, an e-mail built from the customer id, and the stored FCM token. The
   * callbacks re-check getActivity because the fragment may be detached by then, and they post to
   * the UI thread before touching dialogs.
   */
  private void fireLogin(
      final String inputPhoneNum,
      final String countryIsoCode,
      String customerId,
      String token) {
    Callbacks.VoidCallback voidCallback = new Callbacks.VoidCallback() {
      @Override
      public void onSuccess() {
        final Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ProgressDialogHelper.dismissProgress();
            // On success, opens the terms screen and finishes the host activity, which closes this
            // registration screen.
            Intent intent = new Intent(activity, TermsActivity.class);
            activity.startActivity(intent);
            activity.finish();
          }
        });
      }

      @Override
      public void onError(int code, String error) {
        final Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ProgressDialogHelper.dismissProgress();
            Toast.makeText(activity, "Something wrong happened.", Toast.LENGTH_LONG).show();
          }
        });
      }
    };
    String email = customerId + "@gmail.com";
    String fcmtoken = AppPreferences.getInstance().getString("fcm_token", "");
    ZalteriaSDK.getAccountManager().login("+" + inputPhoneNum, countryIsoCode
        , customerId, token, customerId, email, fcmtoken, voidCallback);
  }

  /**
   * Background variant of the registration step: it calls AuthApi.registerUser off the UI thread,
   * then logs in with the returned token. An empty result, or "already_exists" in any letter case,
   * instead dismisses progress and shows a toast. Its fields shadow the fragment's fields of the
   * same names.
   */
  public class FetchRegistrationDetails extends AsyncTask<Void, Void, String> {

    private String mMobileNumber;
    private String mCCode;
    private String mCustomerId;

    public FetchRegistrationDetails(final String inputPhoneNum, final String countryIsoCode, final String customerId) {
      mMobileNumber = inputPhoneNum;
      mCCode = countryIsoCode;
      mCustomerId = customerId;
    }

    @Override
    protected String doInBackground(Void... params) {
      return AuthApi.registerUser(mMobileNumber, mCCode, mCustomerId);
    }

    @Override
    protected void onPostExecute(String token) {
      super.onPostExecute(token);
      if (TextUtils.isEmpty(token)) {
        ProgressDialogHelper.dismissProgress();
        Toast.makeText(getActivity(), "Not able to register", Toast.LENGTH_LONG).show();
      } else if(token.equalsIgnoreCase("already_exists")) {
        ProgressDialogHelper.dismissProgress();
        Toast.makeText(getActivity(), "User already exists,Please user different credentials", Toast.LENGTH_LONG).show();
      } else {
        fireLogin(mMobileNumber, mCCode, mCustomerId, token);
      }
    }
  }

  private class RegistartionCallback implements Callbacks.VoidCallback {

    @Override
    public void onSuccess() {
      if (mActivity == null) {
        return;
      }
      // Saves the number and region before opening verification, so onViewCreated can resume
      // verification if this screen is shown again.
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ProgressDialogHelper.dismissProgress();
          Intent intent = ConfirmVerificationActivity.getIntent(mActivity, mMobileNumber,
              mCountryCode);
          AppPreferences.getInstance().putString("mobile_number_pre_validation", mMobileNumber);
          AppPreferences.getInstance().putString("country_code_pre_validation", mCountryCode);
          mActivity.startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
        }
      });
    }

    @Override
    public void onError(final int code, final String msg) {
      if (mActivity == null) {
        return;
      }
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Maps the SDK error code to a message shown in a dialog.
          String errorstring = ErrorMessages.messageForCode(code);
          ProgressDialogHelper.dismissProgress();
          DialogUtils.createStringMessageDialog(mActivity, errorstring);
        }
      });
    }
  }


  /**
   * Posts to the UI thread because SDK callbacks call it. Nothing happens when the fragment has no
   * activity or no country yet.
   */
  private void updateCountryDetails() {

    if (mActivity == null) {
      return;
    }


    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (mSelectedCountry != null) {
          mImgCountryCode.setImageResource(VykeUtils.getCountryFlagResId(mSelectedCountry.getCountryCode()));
          mTvCountryCode.setText("+"+mSelectedCountry.getIsdCode());
        }
      }
    });
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Compares the picker's result code with the request constant. When they match, reads the
    // chosen CountryInfo from the "country" extra and shows it.
    if (resultCode == SelectCountryFragment.INTENT_COUNTRY_SELECT) {
      mSelectedCountry = (CountryInfo) data.getSerializableExtra("country");
      updateCountryDetails();
    }
  }


}
