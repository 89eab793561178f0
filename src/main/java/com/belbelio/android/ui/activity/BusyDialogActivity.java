package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.belbelio.android.ui.fragments.BusyDialogFragment;
import com.wantok.vtl.R;

/**
 * Hosts a busy dialog fragment and finishes when the dialog reports that it has ended.
 */
public class BusyDialogActivity extends BaseFragmentActivity implements BusyDialogFragment.ZalteriaBusyDialogCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        BusyDialogFragment fragment = new BusyDialogFragment();
        // The fragment receives the launching intent's extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        fragment.show(getSupportFragmentManager(),"busy_dialog");

    }

    @Override
    public void onFinishDialog() {
        finish();
    }
}
