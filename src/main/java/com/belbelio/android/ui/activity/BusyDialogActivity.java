package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.ui.fragments.UserBusyDialogFragment;
import com.wantok.vtl.R;

/**
 * Hosts a busy dialog fragment and finishes when the dialog reports that it has ended.
 */
public class BusyDialogActivity extends FragmentActivity implements UserBusyDialogFragment.ZalteriaBusyDialogCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        if (savedInstanceState == null) {
            UserBusyDialogFragment fragment = new UserBusyDialogFragment();
            // The fragment receives the launching intent's extras as its arguments.
            fragment.setArguments(getIntent().getExtras());
            fragment.show(getSupportFragmentManager(),"busy_dialog");
        }

    }

    @Override
    public void onFinishDialog() {
        finish();
    }
}
