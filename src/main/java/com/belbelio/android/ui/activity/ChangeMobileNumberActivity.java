package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.ChangeMobileNumberFragment;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class ChangeMobileNumberActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        Fragment fragment = new ChangeMobileNumberFragment();
        fragment.setArguments(getIntent().getExtras());

        // A new fragment with the intent's extras is added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }

        setCustomTitle(VykeUtils.getString(R.string.PROFILE_CHANGEPHONE_step1_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, so super never sees any of them. Only home
        // finishes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return true;
        }
    }
}
