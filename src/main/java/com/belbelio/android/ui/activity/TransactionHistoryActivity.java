/*
 * Hosts a TransactionFragment in a single container and passes it the launching intent's extras as
 * arguments. The title is the PROFILE_transactions string, and an up arrow closes the screen.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.TransactionFragment;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class TransactionHistoryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new TransactionFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment).commit();
        }
        setCustomTitle(VykeUtils.getString(R.string.PROFILE_transactions));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }
}
