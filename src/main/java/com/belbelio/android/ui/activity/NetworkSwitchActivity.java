/*
 * Shows a dialog fragment tagged "network_switch" over a single container layout and closes itself
 * in one of three ways: when five seconds pass, when the fragment calls onFinished, or when the
 * fragment asks for help. The help path cancels the timer, finishes this activity and opens
 * NetworkHelpActivity with the same extras.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.ui.fragments.NetworkSwitchFragment;
import com.belbelio.android.util.InviteHelper;
import com.wantok.vtl.R;

public class NetworkSwitchActivity extends FragmentActivity implements NetworkSwitchFragment.OnDialogListener {

    /**
     * Built while the activity is constructed, so it posts to the main thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Both the timeout and onFinished set this to true before they call finish.
     */
    private boolean mIsForceFinished = false;

    /**
     * Runs 5000 ms after onCreate posts it, unless showHelp removes it first.
     */
    private Runnable WaitingRunnable = new Runnable(){
        public void run() {
            mIsForceFinished = true;
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        InviteHelper.isTablet(this);

        FragmentManager fm = getSupportFragmentManager();
        // The tag check stops a second dialog from being added when the fragment manager restores
        // the first one after recreation.
        if (fm.findFragmentByTag("network_switch") == null) {
            NetworkSwitchFragment fragment = new NetworkSwitchFragment();
            fragment.setArguments(getIntent().getExtras());
            fragment.show(fm, "network_switch");
        }

        // Every onCreate posts a new timeout, and only showHelp removes it.
        mHandler.postDelayed(WaitingRunnable, 5000);
    }

    @Override
    public void onFinished() {
        mIsForceFinished = true;
        finish();
    }

    @Override
    public void showHelp() {
        // The timeout is cancelled first so that it cannot call finish again once the help screen
        // is starting.
        mHandler.removeCallbacks(WaitingRunnable);
        finish();
        Intent intent = new Intent(this, NetworkHelpActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
    }
}
