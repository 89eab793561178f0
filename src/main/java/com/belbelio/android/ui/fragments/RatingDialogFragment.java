/*
 * Shows a rating follow-up dialog in one of two variants, chosen by a boolean argument. The
 * positive variant opens the app's store listing, and the negative one opens a support email.
 * onAttach reads the variant, and onCreateView finds the views, wires the two buttons and then
 * calls updateView to fill in the texts. The dialog dismisses itself on pause. onDetach tells a
 * RatingDialogActivity host, through RatingFragmentListener, that the dialog has finished.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.RatingDialogActivity;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;

public class RatingDialogFragment extends BaseDialogFragment {
	private static final String INTENT_IS_POSITIVE_RATE_SCREEN = "intent_is_positive_screen";

	private ZalteriaButton mInviteButton, mCancelButton;
	private TextView mTitle, mDescription;
	/**
	 * Stays true, the positive variant, unless the arguments say otherwise.
	 */
	private boolean mIsPositiveRateSceen = true;

	/**
	 * The host activity receives onFinishDialog from onDetach, but only when it is a
	 * RatingDialogActivity.
	 */
	public interface RatingFragmentListener {
		void onFinishDialog();
	}

	public static Bundle getBundle(boolean isPositive) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(INTENT_IS_POSITIVE_RATE_SCREEN, isPositive);
		return bundle;

	}

	public RatingDialogFragment() {
	}

	/**
	 * The positive description gets a fixed store name formatted into its placeholder, and the
	 * negative button text gets the app name; the cancel text is the same in both variants.
	 */
	private void updateView() {
		String title = null, description = null, inviteString = null, cancelString = null;
		if (mIsPositiveRateSceen) {
			title = VykeUtils
					.getString(R.string.RATING_POSITIVE_POPUP_title);
			description = String.format(
					VykeUtils.getString(R.string.RATING_POSITIVE_POPUP_description), "Play Store");
			inviteString = VykeUtils
					.getString(R.string.RATING_POSITIVE_POPUP_button);
			cancelString = VykeUtils.getString(R.string.COMMON_NO_THANKS);
		} else {
			title = VykeUtils
					.getString(R.string.RATING_NEGATIVE_POPUP_title);
			description = VykeUtils
					.getString(R.string.RATING_NEGATIVE_POPUP_description);
			inviteString = String.format(
					VykeUtils.getString(R.string.RATING_NEGATIVE_POPUP_button),VykeUtils.getAppName());
			cancelString = VykeUtils.getString(R.string.COMMON_NO_THANKS);
		}
		mTitle.setText(title);
		mDescription.setText(description);
		mInviteButton.setText(inviteString);
		mCancelButton.setText(cancelString);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle getBundle = getArguments();
		if (null != getBundle) {
			// A missing key also falls back to the positive variant.
			mIsPositiveRateSceen = getBundle.getBoolean(INTENT_IS_POSITIVE_RATE_SCREEN, true);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowsDialog(true);
		// Drops the dialog title bar; theme 0 keeps the style's default theme.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuses the invite-friends dialog layout and hides its coin icon.
		View view = inflater.inflate(R.layout.dialog_fragment_invite_friends,
				null);

		mInviteButton = (ZalteriaButton) view.findViewById(R.id.btn_invite_friends);
		mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
		ImageView coin = (ImageView) view.findViewById(R.id.coin_icon);
		coin.setVisibility(View.GONE);

		mTitle = (TextView) view.findViewById(R.id.title);
		mDescription = (TextView) view.findViewById(R.id.description);

		mTitle.setGravity(Gravity.LEFT);
		mDescription.setGravity(Gravity.LEFT);

		mInviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Both variants record the interaction through InviteHelper before dismissing; the
				// cancel button only dismisses.
				if (mIsPositiveRateSceen) {
					VykeUtils.openAppInStore(mActivity);
				} else {
					InviteHelper.sendSupportEmail(mActivity);
				}
				InviteHelper.setRatingInteracted();
				RatingDialogFragment.this.dismiss();
			}
		});

		// Each button gets a state drawable built from its own colour resource.
		ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity, mActivity
				.getResources().getColor(R.color.color_button_color));
		VykeUtils.setBackgroundCompat(mInviteButton, buttonDrawable.getStateDrawable());

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				RatingDialogFragment.this.dismiss();
			}
		});

		buttonDrawable = new ButtonDrawable(mActivity, mActivity.getResources()
				.getColor(R.color.cancel_button_color));
		VykeUtils.setBackgroundCompat(mCancelButton, buttonDrawable.getStateDrawable());

		// Runs after every view is found and relies on the variant read in onAttach.
		updateView();
		// getDialog is usable here because setShowsDialog(true) was set in onCreate; a touch
		// outside the dialog cancels it.
		getDialog().setCanceledOnTouchOutside(true);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mActivity instanceof RatingDialogActivity) {
			// The cast assumes RatingDialogActivity implements RatingFragmentListener.
			RatingFragmentListener listener = (RatingFragmentListener) mActivity;
			if (null != listener) {
				listener.onFinishDialog();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog never outlives the screen being paused; its removal leads to onDetach and so
		// to onFinishDialog.
		dismiss();
	}

}
