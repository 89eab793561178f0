/*
 * Hosts a CustomGalleryFragment with the launching intent's extras as its arguments, under a
 * media-selection title with an Up arrow.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.CustomGalleryFragment;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class CustomGalleryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        if (savedInstanceState == null) {
            final Fragment fragment = new CustomGalleryFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }


        // This relies on BaseActivity's content having set up an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setCustomTitle(VykeUtils.getString(R.string.MEDIASELECTION_title));


    }

    /**
     * Every menu item is reported as handled and none reaches super. Only the home item finishes
     * the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return true;
        }

    }
}
