/*
 * Builds the information screen from fragment_information and attaches one click-listener class to
 * four row layouts, each keyed by an enum value. A boolean resource decides whether the
 * import/export row is shown. The invite row's label depends on whether the active profile is a
 * SIM profile. On click, three items build an intent through SimpleDefaultActivity and start it,
 * while the invite item hands off to InviteHelper.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class InformationFragment extends BaseFragment {

	/**
	 * Reassigned on every onCreateView from the profile manager and may be null when no profile is
	 * active.
	 */
	private Profile mCurrentProfile;

	private enum ITEM {
		GlobalRates, Support, InviteToVyke, ImportExport
	};

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {

		// Inflated with a null parent, so the root's layout params are not resolved against the
		// container; the lint warning for this is suppressed above.
		View view = inflater.inflate(R.layout.fragment_information, null);

		LinearLayout globalRatesLayout = (LinearLayout) view.findViewById(R.id
				.info_global_rates);
		LinearLayout supportLayout = (LinearLayout) view.findViewById(R.id.info_support);

		LinearLayout importExportLayout = (LinearLayout) view.findViewById(R.id.import_export_view);

		LinearLayout inviteLayout = (LinearLayout) view.findViewById(R.id.info_invite_to_vyke);
		TextView inviteTextView = (ZalteriaTextView) view.findViewById(R.id
				.info_invite_to_application);

		globalRatesLayout.setOnClickListener(new OnItemClickListener(ITEM.GlobalRates));
		supportLayout.setOnClickListener(new OnItemClickListener(ITEM.Support));
		inviteLayout.setOnClickListener(new OnItemClickListener(ITEM.InviteToVyke));
		// The listener is attached even when the row is later hidden, because a GONE view receives
		// no clicks.
		importExportLayout.setOnClickListener(new OnItemClickListener(ITEM.ImportExport));

		if (getResources().getBoolean(R.bool.ENABLE_IMPORT_EXPORT)) {
			importExportLayout.setVisibility(View.VISIBLE);
		} else {
			importExportLayout.setVisibility(View.GONE);
		}

		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		// A missing profile and a non-SIM profile both fall through to the share-my-number label.
		if (mCurrentProfile != null && mCurrentProfile.isSimProfile()) {
			String string = VykeUtils.getString(R.string
					.COMMON_Invite_contacts_to_Vyke_android);
			// The invite string is a format pattern whose placeholder is filled with the app name.
			inviteTextView.setText(String.format(string, VykeUtils
					.getAppName()));
		} else {
			inviteTextView.setText(VykeUtils.getString(R.string
					.COMMON_ShareMy_Number));
		}


		return view;
	}

	private class OnItemClickListener implements View.OnClickListener {

		private ITEM mItem;

		public OnItemClickListener(ITEM item) {
			this.mItem = item;
		}

		@Override
		public void onClick(View view) {
			Intent intent = null;

			// Each case either sets intent or does its own work; InviteToVyke leaves intent null.
			switch (mItem) {

				case GlobalRates:
					intent = SimpleDefaultActivity.getIntent(getActivity(), 9);

					break;

				case Support:
					intent = SimpleDefaultActivity.getIntent(getActivity(), 24);
					break;

				case InviteToVyke:
					InviteHelper.inviteFriends(getActivity());
					break;

				case ImportExport:
					intent = SimpleDefaultActivity.getIntent(getActivity(), 44);
					break;

			}
			// An activity is started only when a case produced an intent, so the invite branch
			// starts nothing here.
			if(intent!=null) {
				startActivity(intent);
			}
		}
	}
}
