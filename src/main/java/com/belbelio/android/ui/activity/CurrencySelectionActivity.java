/*
 * Hosts a SelectCurrencyFragment in the single fragment container and passes the launching
 * intent's extras to it as arguments.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.SelectCurrencyFragment;
import com.wantok.vtl.R;

public class CurrencySelectionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            final Fragment fragment = new SelectCurrencyFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
