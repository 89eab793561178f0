/*
 * Lists the renewal durations offered for the active profile's number and closes its host activity
 * once a renewal succeeds. After the view is created it shows a progress dialog and requests the
 * durations asynchronously. When they arrive it hands them to the list adapter on the UI thread. A
 * local broadcast receiver, registered in onAttach and removed in onDetach, waits for the success
 * action that ProfileRenewItemFragment sends and finishes the activity when it comes.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.belbelio.android.ui.adapter.ProfileRenewAdapter;
import com.belbelio.android.util.ProgressDialogHelper;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;

import java.util.List;

public class ProfileRenewFragment extends BaseFragment {
    /**
     * Action name shared with ProfileRenewItemFragment, which broadcasts it after a balance
     * renewal succeeds or a Play purchase is consumed.
     */
    public static final String PROFILE_RENEW_SUCCESSFUL = "profile_renew_successful";
    private ProfileRenewAdapter mAdapter;
    private ListView mListView;
    private String mCountry;

    private BroadcastReceiver mProfileRenewSuccessfulBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The null check and the action match mean that only this exact action
                    // finishes the activity.
                    if (intent != null && PROFILE_RENEW_SUCCESSFUL.equals(intent.getAction())) {
                        mActivity.finish();
                    }
                }
            };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PROFILE_RENEW_SUCCESSFUL);
        // The receiver is registered on attach and removed on detach, so it lives as long as the
        // fragment is attached, including across view rebuilds.
        LocalBroadcastManager.getInstance(mActivity)
                .registerReceiver(mProfileRenewSuccessfulBroadcastReceiver, intentFilter);
        Bundle arguments = getArguments();
        // getArguments must return a bundle here, otherwise reading the country throws.
        mCountry = arguments.getString("Country");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_renew, null);
        mListView = (ListView)rootView.findViewById(R.id.list_view);
        // The adapter starts empty. updateDuration fills it when the duration request returns.
        mAdapter = new ProfileRenewAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mActivity)
                .unregisterReceiver(mProfileRenewSuccessfulBroadcastReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProgressDialogHelper.showProgress(getActivity());
        String profileNumber = ZalteriaSDK.getProfileManager().getActiveProfile()
                .getProfileNumber();
        InnerAPI.getVykeManager().getVirtualNumberRenewDurations(profileNumber,
                new IAVykeModuleManager.GetVirtualNumberRenewCallback() {
                    @Override
                    public void onResult(int err, final List<VNDuration> durations) {
                        // The callback can arrive after the fragment has detached. With no
                        // activity there is nothing to update, so the result is dropped.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Switching to the UI thread lets the dialog and the adapter be changed
                        // safely, whichever thread delivers the callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialogHelper.dismissProgress();
                                // The adapter's contents are replaced with the durations exactly
                                // as received.
                                updateDuration(durations);
                            }
                        });
                    }
                });
    }

    private void updateDuration(List<VNDuration> durations) {
        mAdapter.setDetails(durations);
    }
}
