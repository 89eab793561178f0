/*
 * Shows the terms fragment full screen, with the action bar hidden. Phones are locked to portrait,
 * and the fragment is added only on first creation, so a recreated activity reuses the restored
 * fragment.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belbelio.android.ui.fragments.TermsFragment;
import com.belbelio.android.util.InviteHelper;
import com.wantok.vtl.R;

public class TermsActivity extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.single_fragment_container);
        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (savedInstanceState == null) {
            TermsFragment termsFragment = new TermsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, termsFragment).commit();
        }
    }
}
