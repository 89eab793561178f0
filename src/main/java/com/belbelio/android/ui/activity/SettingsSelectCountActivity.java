/*
 * Single-fragment host for the select-count settings screen, which passes its launch extras to the
 * fragment as arguments.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.SettingsSelectCountFragment;
import com.wantok.vtl.R;

public class SettingsSelectCountActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        // Added only on first creation, because the fragment manager restores the fragment after
        // recreation.
        if (savedInstanceState == null) {
            Fragment fragment = new SettingsSelectCountFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

}
