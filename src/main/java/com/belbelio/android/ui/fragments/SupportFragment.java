/*
 * Builds the support menu, where each row opens a destination chosen by an ITEM value. The FAQ,
 * about, terms and privacy rows open web pages, the email row opens a support email, and the app
 * details and logs rows start their own activities. One listener class holds its ITEM and switches
 * on it in onClick. Web items append a string-resource path to the base support URL and open
 * GeneralWebview with a title. The logs row is wired but hidden together with its divider.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belbelio.android.ui.activity.AppDetailWebview;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.logs.LogListActivity;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import timber.log.Timber;

public class SupportFragment extends BaseFragment {

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_support, null);
		LinearLayout faqItem = (LinearLayout) view.findViewById(R.id.support_faq);
		LinearLayout emailItem = (LinearLayout) view.findViewById(R.id.support_email_support);
		LinearLayout aboutItem = (LinearLayout) view.findViewById(R.id.support_about_voca);
		LinearLayout termsItem = (LinearLayout) view.findViewById(R.id.support_tac);
		LinearLayout policyItem = (LinearLayout) view.findViewById(R.id.support_privacy);
		LinearLayout logItem = (LinearLayout) view.findViewById(R.id.support_logs);
		LinearLayout appDetialsItem = (LinearLayout) view.findViewById(R.id.support_app_details);

		// Each row gets its own listener instance bound to one ITEM value.
		faqItem.setOnClickListener(new OnItemClickListener(ITEM.FAQ));
		emailItem.setOnClickListener(new OnItemClickListener(ITEM.EMAIL));
		aboutItem.setOnClickListener(new OnItemClickListener(ITEM.ABOUT));
		termsItem.setOnClickListener(new OnItemClickListener(ITEM.TERMS));
		policyItem.setOnClickListener(new OnItemClickListener(ITEM.PRIVACY));
		appDetialsItem.setOnClickListener(new OnItemClickListener(ITEM.APP_DETAILS));
		logItem.setOnClickListener(new OnItemClickListener(ITEM.LOGS));
		// The row is hidden even though its listener is set, and its divider is hidden with it.
		logItem.setVisibility(View.GONE);
		(view.findViewById(R.id.support_logs_divider)).setVisibility(View.GONE);
		return view;
	}

	private class OnItemClickListener implements View.OnClickListener{

		private ITEM mItem;

		public OnItemClickListener(ITEM name){
			this.mItem = name;
		}


		@Override
		public void onClick(View v) {
			// Starts from the base URL, and web items append their page path, for example base
			// plus the about page resource. Items that leave the fragment some other way set url
			// to null.
			String url = VykeUtils.getString(R.string.SUPPORT_URL_base);
			String title = null;
			switch (mItem) {
			case FAQ:
				title = VykeUtils.getString(R.string.SUPPORT_FAQ);
				url += VykeUtils.getString(R.string.SUPPORT_about_faq);
				break;
			case EMAIL:
				InviteHelper.sendSupportEmail(mActivity);
				// A null url skips the web view step below, so only the support email is started.
				url = null;
				break;
			case ABOUT:
				title = VykeUtils.getString(R.string.SUPPORT_about);
				url += VykeUtils.getString(R.string.SUPPORT_about_page);
				break;
			case TERMS:
				title = VykeUtils.getString(R.string.SUPPORT_terms_and_conditions);
				url += VykeUtils.getString(R.string.SUPPORT_URL_terms_conditions);
				break;
			case PRIVACY:
				title = VykeUtils.getString(R.string.SUPPORT_privacy);
				url += VykeUtils.getString(R.string.SUPPORT_URL_privacy_policy);
				break;
				case APP_DETAILS:
				Intent intent = new Intent(mActivity, AppDetailWebview.class);
				startActivity(intent);
				url = null;
				break;
				case LOGS:
					Intent logIntent = new Intent(mActivity, LogListActivity.class);
					startActivity(logIntent);
					url = null;
					break;
			default:
				break;
			}
			// Only a non-empty URL opens GeneralWebview. EMAIL, APP_DETAILS and LOGS set url to
			// null and end before this point.
			if (!TextUtils.isEmpty(url)) {
				Intent generalWebview = null;
				Timber.d("Url %s", url);
				Timber.d("title %s", title);
				generalWebview = GeneralWebview.getIntent(url, title,
						false, mActivity);
				if (!TextUtils.isEmpty(null)) {
					generalWebview = GeneralWebview.getIntent(url, title,
							false, mActivity, false, null);
				}
				startActivity(generalWebview);
			}
		}
	}

	/**
	 * There is one value per support row, and each row's listener switches on its value.
	 */
	private enum ITEM{
    		FAQ,
    		EMAIL,
    		ABOUT,
    		TERMS,
    		PRIVACY,
			APP_DETAILS,
			LOGS
    }
}
