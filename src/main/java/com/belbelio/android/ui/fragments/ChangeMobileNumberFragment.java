/*
 * Screen for replacing the account's phone number with a country chosen separately from the typed
 * digits. The country comes from CountrySelectionActivity through onActivityResult, falls back to
 * a fixed default, and survives recreation through the saved-state key "country". Continue stays
 * disabled until non-blank text is typed. On Continue the number is parsed with libphonenumber
 * against the selected region, formatted as E.164 and sent with its region code to the SDK; a
 * number that parses but is not valid needs a Yes in a confirm dialog first. A progress dialog
 * stays up until the SDK callback dismisses it.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.i18n.phonenumbers.NumberParseException;

import com.belbelio.android.ui.activity.CountrySelectionActivity;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.CountryInfo;

/**
 * This fragment is used to change the phone number
 */
public class ChangeMobileNumberFragment extends BaseFragment {
	private ImageView mImgCountryCode;
	private ZalteriaTextView mTvCountryCode;
	private View mCountryCodeView;
	private ZalteriaButton mBtContinue;
	private ZalteriaEditText mETMobileNumber;

	private CountryInfo mSelectedCountry = null;
	/**
	 * Also the request code for the country picker; onActivityResult reads both meanings from it.
	 */
	private final int REQUEST_CODE_FOR_VERIFICATION_SCREEN = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Restores the country only when the field is still empty, so a value already held by this
		// instance wins over the saved one.
		if (savedInstanceState != null && mSelectedCountry == null) {
			mSelectedCountry = (CountryInfo) savedInstanceState.getSerializable("country");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mSelectedCountry != null) {
			outState.putSerializable("country", mSelectedCountry);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_change_mobile_number, null);

		mCountryCodeView = view.findViewById(R.id.ll_country_code);
		mImgCountryCode = (ImageView) view.findViewById(R.id.img_country_flag);
		mTvCountryCode = (ZalteriaTextView) view.findViewById(R.id.tv_country_code);
		mBtContinue = (ZalteriaButton) view.findViewById(R.id.btn_continue);
		
		ButtonDrawable draw =  new ButtonDrawable(mActivity);
		// Replaces the button background with the state drawable from ButtonDrawable, so enabled
		// and disabled states look different.
		VykeUtils.setBackgroundCompat(mBtContinue, draw.getStateDrawable());

		mETMobileNumber = (ZalteriaEditText) view.findViewById(R.id.tv_mobile_number);
		mETMobileNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				//Enabling or disabling the Continue button based on the Phone number edittext field
				if (mETMobileNumber.getText().toString().trim().length() >= 1) {
					// Text is trimmed first, so "   " gives length 0 and keeps the button
					// disabled.
					mBtContinue.setEnabled(true);
				} else {
					mBtContinue.setEnabled(false);
				}
			}
		});

		//Open Country selection screen if click on the Country code
		mCountryCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CountrySelectionActivity.class);
				// The chosen country comes back through onActivityResult with result code
				// INTENT_COUNTRY_SELECT.
				startActivityForResult(intent, REQUEST_CODE_FOR_VERIFICATION_SCREEN);
			}
		});

		mBtContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickContinuueBtn();
			}
		});

		// The default country is used only when no country has been chosen yet.
		if (mSelectedCountry == null) {
			CountryInfo countryInfo = new CountryInfo();
			countryInfo.setName("Sweden");
			countryInfo.setIsdCode("46");
			countryInfo.setCountryCode("SE");
			mSelectedCountry = countryInfo;
		}
		// Runs after the default is applied, so the flag and ISD code always match
		// mSelectedCountry, including a restored one.
		updateCountryDetails();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// updateHomeUpWithIcon casts mActivity to BaseActivity, so the host activity must be one.
		updateHomeUpWithIcon(VykeUtils.getResources().getDrawable(R.drawable.statusbar_icon));
	}

	/*
	 * Validates the entered number for the selected country and requests the change,
	 * asking for confirmation first if the number does not look valid
	 */
	private void onClickContinuueBtn() {
		// Never null here because onCreateView sets a default; this two-letter code, e.g. "SE", is
		// the default region for parsing digits typed without a "+" prefix.
		String countryCode = mSelectedCountry.getCountryCode();
		String mobileNumber = mETMobileNumber.getText().toString();
		com.google.i18n.phonenumbers.PhoneNumberUtil pUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

		boolean isValidNumber = false;
		String nativeNbr = null;
		String intlNbr = null;

		try {
			// If parsing throws, a message is shown and no change is requested.
			com.google.i18n.phonenumbers.Phonenumber.PhoneNumber mobileNbr = pUtil.parse(mobileNumber, countryCode);
			// A number that parses but fails validation still gets both formatted values, which
			// the confirm dialog below may send.
			isValidNumber = pUtil.isValidNumber(mobileNbr);
			nativeNbr = pUtil.format(mobileNbr, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
			// Holds the region code of the parsed number, not a dialling number; nativeNbr holds
			// the E.164 form, e.g. "+46" followed by the national digits.
			intlNbr = pUtil.getRegionCodeForNumber(mobileNbr);
		} catch (NumberParseException e) {
			DialogUtils.createStringMessageDialog(mActivity, VykeUtils.getString(R.string.CALLING_Invalid_phone_number_msg));
			return;
		}

		if (isValidNumber) {
			// Arguments go as region code first and E.164 number second; changeMobileNumber passes
			// them to the SDK in the reverse order.
			changeMobileNumber(intlNbr, nativeNbr);
		} else {
			String textMsg = VykeUtils.getString(R.string.PROFILE_CHANGEPHONE_phone_number_format_warning);
			String yes = VykeUtils.getString(R.string.COMMON_yes);
			String no = VykeUtils.getString(R.string.COMMON_no);
			// Null is passed for No, so only Yes leads to changeMobileNumber.
			DialogUtils.createStringConfirmDialog(mActivity, textMsg, yes, new OnClickDoneInValidNumber(intlNbr, nativeNbr), no, null);
		}
	}

	/**
	 * To update the selected country name and FLAG in this screen
	 */
	private void updateCountryDetails() {
		if (mSelectedCountry != null) {
			mImgCountryCode.setImageResource(VykeUtils.getCountryFlagResId(mSelectedCountry.getCountryCode()));
			// The stored ISD code has no plus sign, so "46" is shown as "+46".
			mTvCountryCode.setText("+" + mSelectedCountry.getIsdCode());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is checked before the request code, so any result carrying
		// INTENT_COUNTRY_SELECT replaces the country, and data must then be non-null.
		if (resultCode == SelectCountryFragment.INTENT_COUNTRY_SELECT) {
			mSelectedCountry = (CountryInfo) data.getSerializableExtra("country");
			updateCountryDetails();
		} else if (requestCode == REQUEST_CODE_FOR_VERIFICATION_SCREEN) {
			if (resultCode == Activity.RESULT_OK) {
				// RESULT_OK for request code 10 closes the whole host activity.
				mActivity.finish();
			}
		}
	}
	
	/**
	 * To change the Phone number 
	 * 
	 * @param countryCode
	 * @param mobileNumber
	 */
	private void changeMobileNumber(final String countryCode, final String mobileNumber) {
		// The progress dialog stays up until ChangeNumberCallback dismisses it on success or
		// error.
		ProgressDialogHelper.showProgress(mActivity);
		ZalteriaSDK.getAccountManager().changePhoneNumber(mobileNumber, countryCode, new ChangeNumberCallback(mobileNumber));
	}
	
  /**
   * To handle the "Yes"click event.
   * On clicking yes the number change is requested anyway
   *
   */
  private class OnClickDoneInValidNumber implements CustomDialog.PositiveClickListener 
  {
    /**
     * Receives the region code from onClickContinuueBtn, not an ISD code.
     */
    private String mCountryCode;
    private String mMobileNumber;

    public OnClickDoneInValidNumber(String countryCode, String mobileNumber) {
      mCountryCode = countryCode;
      mMobileNumber = mobileNumber;
    }

    @Override
    public void onClick() {
    	// Sends the values captured when the dialog was built, even if the text has since changed.
    	changeMobileNumber(mCountryCode, mMobileNumber);
    }
  }
  
  /**
   * Callback for the phone number change request
   *
   */
  private class ChangeNumberCallback implements Callbacks.VoidCallback {
	  private String mMobileNumber;
  /**
   * Constructor for ChangeNumberCallback
   *  
   * @param mobileNumber
   */
    private ChangeNumberCallback(final String mobileNumber) {
      mMobileNumber = mobileNumber;
    }

    @Override
    public void onError(final int code, final String message) {
      // Dialog work is posted to the activity's UI thread whichever thread delivers the callback;
      // mActivity must still be attached at that point.
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
        	 // The SDK error code is mapped to a user message; the progress dialog is closed
        	 // before the message dialog opens.
        	 String errorMessage = ErrorMessages.messageForCode(code);
        	 ProgressDialogHelper.dismissProgress();
        	 DialogUtils.createStringMessageDialog(mActivity, errorMessage);
        }
      });
    }

    @Override
    public void onSuccess() {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
        	// Success only closes the progress dialog; nothing else on this screen changes.
        	ProgressDialogHelper.dismissProgress();
        }
      });
    }
  }
}
