/*
 * Shows the rewards dialog fragment over an empty container, clears the rewards notification as
 * soon as the screen opens, and finishes when the dialog reports through its cancel listener.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.fragments.RewardsDialogFragment;
import com.wantok.vtl.R;

public class RewardsDialogActivity extends FragmentActivity implements RewardsDialogFragment.RewardsDialogCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        FragmentManager fm = getSupportFragmentManager();
        RewardsDialogFragment fragment = new RewardsDialogFragment();
        fragment.show(fm, "rewards");

        NotificationHelper.getInstance().clearRewardsNotification();
    }

    /**
     * Callback from the rewards fragment. Closing the host here keeps an empty activity from
     * staying on screen.
     */
    @Override
    public void onFinishDialog() {
        finish();
    }
}
