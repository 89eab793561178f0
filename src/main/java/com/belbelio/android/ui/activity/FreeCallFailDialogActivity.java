/*
 * Shows FreeCallFailDialogFragment as a dialog over an otherwise empty container, with the intent
 * extras as its arguments. The activity closes when the fragment's cancel listener callback fires.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.ui.fragments.FreeCallFailDialogFragment;
import com.wantok.vtl.R;

public class FreeCallFailDialogActivity extends FragmentActivity implements FreeCallFailDialogFragment.ZalteriaDialogCancelListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        // On recreation the fragment manager restores the dialog, so a new one is not shown.
        if (savedInstanceState != null) return;

        final FreeCallFailDialogFragment fragment = new FreeCallFailDialogFragment();
        fragment.setArguments(getIntent().getExtras());
        fragment.show(getSupportFragmentManager(), "free_call_failed_dialog");

    }

    /**
     * Implements FreeCallFailDialogFragment's listener, closing the host activity whenever the
     * fragment calls it.
     */
    @Override
    public void onFinishDialog() {
        finish();
    }

}
