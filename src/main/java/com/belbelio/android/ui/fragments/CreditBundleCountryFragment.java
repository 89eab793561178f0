/*
 * Lists the areas available for one credit bundle type and opens the purchase screen for the area
 * the user taps. Once the view is created, the area list is fetched from the module manager under
 * a progress dialog, and the callback posts its result to the UI thread before filling the
 * adapter. The purchase screen is started for a result. When it returns result code 2, this
 * activity passes 2 to its own caller and closes. The available balance is redrawn on every
 * resume.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.adapter.CreditBundleCountryAdapter;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ProgressDialogHelper;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.List;

public class CreditBundleCountryFragment extends BaseFragment implements CreditBundleCountryAdapter.OnCreditCountryClickListener{

	public static final String INTENT_KEY_BUNDLE_TYPE = "bundleType";
	private ListView mListView;
	private CreditBundleCountryAdapter mAdapter;
	/**
	 * Stays 0 when the fragment has no arguments.
	 */
	private int mBundleType = 0;
	private View mView;
	
    public static Bundle getBundle(int bundleType) {
    	Bundle bundle = new Bundle();
		bundle.putInt(INTENT_KEY_BUNDLE_TYPE, bundleType);
		return bundle;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one onItemClick uses; any other result leaves this screen open.
		if(requestCode == 1 && resultCode == 2) {
			getActivity().setResult(2);
			getActivity().finish();
		}
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		if (args != null) {
			mBundleType = args.getInt(INTENT_KEY_BUNDLE_TYPE, 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bundle_country, null);
		mView = view;
		mListView = (ListView)view.findViewById(R.id.list_view);
		mAdapter = new CreditBundleCountryAdapter(getActivity(), this);
		mListView.setAdapter(mAdapter);
		return view;
	}
	
	@Override
	public void onItemClick(String area) {
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(),
                35);
        // The purchase screen gets this page's bundle type together with the tapped area.
        intent.putExtras(CreditPurchaseBundleFragment.getBundle(mBundleType, area));
        startActivityForResult(intent, 1);
	}
	
	private void updateBundle() {
		
		ProgressDialogHelper.showProgress(mActivity);
		
		InnerAPI.getVykeManager().getBundleArea(mBundleType,
				new IAVykeModuleManager.GetBundleAreaCallback() {

					@Override
					public void onResult(final int code, final List<String> bundleAreas) {
						// The callback can arrive after the fragment detaches; with no activity
						// the result is dropped.
						Activity mActivity = CreditBundleCountryFragment.this.mActivity;
						if(mActivity == null) {
							return;
						}
						// Switches to the UI thread before dismissing the dialog and touching the
						// adapter or showing dialogs.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressDialogHelper.dismissProgress();
								if(code == 200){
									// A success code with a null or empty list leaves the
									// adapter's current values in place.
									if(bundleAreas != null && bundleAreas.size() > 0) {
										mAdapter
										.setValues((ArrayList<String>)bundleAreas);
									}
								} else {
	                                // Code 980 only dismisses the progress dialog, with no error
	                                // shown; every other non-200 code shows the generic error
	                                // dialog.
	                                switch (code) {
	                                case 980:
	                                  
	                                    break;
	                                default:
	                                	DialogUtils.createMessageDialog(getActivity(), R.string.COMMON_Error_occured);
	                                    break;
	                                }
								}
							}
						});
					}
				});
	}
	
	@Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetching here means each new view sends a fresh request.
        updateBundle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance is redrawn into the saved root view on every resume, for example on return
        // from the purchase screen.
        InviteHelper.showAvailableBalance(mView);
    }
}
