/*
 * Builds a dialog with share or invite rows for SMS and email, for a contact whose phone number,
 * email and SMS flag come from the fragment arguments. Callers build those arguments with
 * getBundle. onAttach reads them into fields, and onCreateView then inflates the layout and adds
 * the rows, so the fields are set before any row is built. The row text and message bodies use
 * invite wording when the active profile is a SIM profile, and share-my-number wording otherwise.
 * Tapping a row hands off to an SMS or email app and then dismisses the dialog.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ShareContactDialogFragment extends BaseDialogFragment {
	
	private static final String INTENT_PHONE_NUMBER = "contactPhoneNumber";
	private static final String INTENT_EMAIL = "email";
	private static final String INTENT_CAN_SHOW_SMS = "intent_can_show_sms";
	private LinearLayout mDynamicLayout;
	private String mContactPhoneNumber;
	private boolean mCanShowSMS = true;
	private String mEmailValue; 
	
	/**
	 * Picks row backgrounds so the visible rows look like one rounded block. With both rows, SMS
	 * gets the top rounding and email the bottom rounding. A lone row gets all four corners
	 * rounded; for example, SMS off with an email account gives only the email row on
	 * round_corner_white_bg. With SMS off and no email account, no row is added.
	 */
	private void addShareRows() {
		Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		View smsView = null;
		if (mCanShowSMS) {
			smsView = getShareRow(
					VykeUtils
							.getString(activeProfile
									.isSimProfile() ? R.string.INVITE_by_sms
									: R.string.SHARE_by_sms),
					R.drawable.share_sms_icon, 0, true,
					new SmsClickListener());
		}
		// The SMS row is built above but only added here or in the else branch, after its
		// background matches how many rows are shown.
		if (VykeUtils.hasEmailAccount(mActivity)) {
			if (smsView != null) {
				smsView.setBackgroundResource(R.drawable.top_round_white_normal);
				mDynamicLayout.addView(smsView);
			}
			View emailView = getShareRow(
					VykeUtils
							.getString(activeProfile
									.isSimProfile() ? R.string.INVITE_by_email
									: R.string.SHARE_by_email),
					R.drawable.share_email_icon, 0, false,
					new EmailClickListener());
			if (mCanShowSMS) {
				emailView
						.setBackgroundResource(R.drawable.bottom_round_white_bg);
			} else {
				emailView
						.setBackgroundResource(R.drawable.round_corner_white_bg);
			}
			mDynamicLayout.addView(emailView);
		} else if (smsView != null) {
			smsView.setBackgroundResource(R.drawable.round_corner_white_bg);
			mDynamicLayout.addView(smsView);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		if (args != null) {
			mContactPhoneNumber = args.getString(INTENT_PHONE_NUMBER);
			// A missing key leaves SMS enabled, the same as the field's default.
			mCanShowSMS = args.getBoolean(INTENT_CAN_SHOW_SMS, true);
			mEmailValue = args.getString(INTENT_EMAIL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getShareRow inflates every row through mLayoutInflator, so this must be set before
		// addShareRows runs.
		mLayoutInflator = inflater;
		View view = inflater.inflate(R.layout.sharecontact_dialog_layout, null);
		mDynamicLayout = (LinearLayout) (view
				.findViewById(R.id.sharecontact_dialog_dynamic_layout));
		addShareRows();
		return view;
	}
	
	/**
	 * Inflates one row. A color or drawable id of zero keeps the layout's own text color or hides
	 * no icon change; showFooter false hides the divider under the row; a null listener leaves the
	 * row unclickable.
	 */
	private View getShareRow(String textToSet, int leftImageDrawableId,
			int color, boolean showFooter, View.OnClickListener clickListener) {
		View view = mLayoutInflator.inflate(
				R.layout.contact_list_popup_dialog_row, null);
		TextView nameView = (ZalteriaTextView) view
				.findViewById(R.id.contact_list_popup_dialog_row_nametv);
		if (color != 0) {
			nameView.setTextColor(VykeUtils.getResources().getColor(color));
		}
		nameView.setText(textToSet);
		if (leftImageDrawableId != 0) {
			ImageView shareIcon = (ImageView) view
					.findViewById(R.id.contact_list_popup_dialog_row_leftimagev);
			shareIcon.setImageResource(leftImageDrawableId);
			shareIcon.setVisibility(View.VISIBLE);
		}
		if (!showFooter) {
			view.findViewById(
					R.id.contact_list_popup_dialog_row_footer_view).setVisibility(View.GONE);
		}
		if (clickListener != null) {
			view.setClickable(true);
			view.setOnClickListener(clickListener);
		} else {
			view.setClickable(false);
		}
		return view;
	}
	
	public static Bundle getBundle(String phoneNumber, boolean canShowSMS) {
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_PHONE_NUMBER, phoneNumber);
		bundle.putBoolean(INTENT_CAN_SHOW_SMS, canShowSMS);
		// This form stores an empty email, so the email row later opens a message with no
		// recipient filled in.
		bundle.putString(INTENT_EMAIL, "");
		return bundle;
	}
	
	public static Bundle getBundle(String phoneNumber, boolean canShowSMS, String emailValue) {
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_PHONE_NUMBER, phoneNumber);
		bundle.putBoolean(INTENT_CAN_SHOW_SMS, canShowSMS);
		bundle.putString(INTENT_EMAIL, emailValue);
		return bundle;
	}

	private class SmsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Without a contact number, the target stays the in-app invite list.
			Intent intent = new Intent(getActivity(), InviteFriendActivity.class);
			// A contact's number gets the SMS straight away, with the text the invite list would
			// give it; without one, the list lets the user pick the numbers.
			if (!TextUtils.isEmpty(mContactPhoneNumber)) {
				Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
				// The number is URI-encoded so characters such as '+' or spaces survive inside the
				// smsto URI.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(mContactPhoneNumber)));
				intent.putExtra("sms_body", activeProfile.isSimProfile() ? VykeUtils.getString(R.string.SMSINVITE_body)
						: String.format(VykeUtils.getString(R.string.SMS_share_my_number_body), activeProfile.getProfileNumber()));
			}
			// If no installed app can handle the intent, nothing starts, but the dialog is still
			// dismissed below.
			if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
				startActivity(intent);
			}
			dismiss();
		}
	}

	
	private class EmailClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
			String body = "";
			if(activeProfile.isSimProfile()){
				body = VykeUtils.getString(R.string.EMAILINVITE_body);
			}else{
				body = String.format(
						VykeUtils.getString(R.string.EMAIL_share_my_number_body), activeProfile.getProfileNumber());
			}
			// A null or empty email becomes a single empty recipient, so the array always has one
			// entry.
			VykeUtils.sendEmail(new String[]{TextUtils.isEmpty(mEmailValue) ? "" : mEmailValue}, 
					VykeUtils.getString(R.string.EMAILINVITE_subject), body, mActivity);
			dismiss();
		}		
	}
}
