/*
 * A no-title dialog that offers two ways to call a number given in its arguments. getBundle packs
 * the number, amount and name; onAttach reads them back, and onCreateView shows the number in a
 * formatted call prompt and the amount only when it is nonempty. The right-hand row calls with
 * isPSTN true and the freecall row with false, each through its own OnButtonClickListener, which
 * starts the call through VykeUtils.makeCall and then dismisses the dialog.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;

public class ZalteriaNumberDialDialogFragment extends BaseDialogFragment {

	private static final String INTENT_PHONE_NUMBER = "phone_number";
	private static final String INTENT_AMOUNT = "amount";
	private static final String INTENT_NAME = "name";
	private Activity mActivity;
	private String calledNumber;
	private String amount;
	private String name;
	private ZalteriaTextView mNameTV;
	private ZalteriaTextView mAmountTV;

	/**
	 * Builds the arguments read in onAttach; a missing value comes back as null there.
	 */
	public static Bundle getBundle(String phoneNumber, String amount, String name) {
		Bundle b = new Bundle();
		b.putString(INTENT_PHONE_NUMBER, phoneNumber);
		b.putString(INTENT_AMOUNT, amount);
		b.putString(INTENT_NAME, name);
		return b;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the button drawable and for starting the call from the click listener.
		mActivity = activity;
		Bundle extras = getArguments();
		if (extras != null) {
			calledNumber = extras.getString(INTENT_PHONE_NUMBER);
			name = extras.getString(INTENT_NAME);
			amount = extras.getString(INTENT_AMOUNT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forces dialog display and removes the title bar.
		setShowsDialog(true);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflator = inflater;
		View view = mLayoutInflator.inflate(R.layout.zalteria_user_dialpad_popup, null);
		mNameTV = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_name_textview);
		mAmountTV = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_number_textview);

		LinearLayout mSelectLayout = (LinearLayout) view.findViewById(R.id.contact_detail_row_right_layout);
		LinearLayout mFreeCallLayout = (LinearLayout) view.findViewById(R.id.contact_detail_freecall_layout);
		ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity);
		VykeUtils.setBackgroundCompat(mFreeCallLayout,buttonDrawable.getStateDrawable());
		mSelectLayout.setOnClickListener(new OnButtonClickListener(true));
		mFreeCallLayout.setOnClickListener(new OnButtonClickListener(false));

		// The prompt is built from the called number, not the name; the name is used only when the
		// call starts.
		mNameTV.setText(StringUtils.formatStringResource(R.string.COMMON_call_number, calledNumber));
		// The amount view is made visible only when an amount was supplied.
		if (!TextUtils.isEmpty(amount)) {
			mAmountTV.setText(amount);
			mAmountTV.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

	}

	/**
	 * One instance per row; isPSTN fixes which kind of call that row starts.
	 */
	private class OnButtonClickListener implements View.OnClickListener {
		private boolean isPSTN;

		OnButtonClickListener(boolean isPSTN) {
			this.isPSTN = isPSTN;
		}

		@Override
		public void onClick(View v) {
			// The call is requested first and the dialog closes afterwards, whichever row was
			// tapped.
			VykeUtils.makeCall(mActivity, calledNumber, name, isPSTN);
			dismiss();
		}

	}

}
