/*
 * Shows a ProfileDurationFragment under a toolbar titled Duration and passes it the launching
 * intent's extras. Phones are locked to portrait, and the home button finishes the screen without
 * setting a result.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.ProfileDurationFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class ProfileDurationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);

        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it into content_frame.
        if (savedInstanceState == null) {

            Fragment fragment = new ProfileDurationFragment();
            fragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();

        }

        // Setting the title after the fragment transaction is fine, since commit is applied later
        // anyway.
        final TextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(VykeUtils.getString(R.string.CREATE_PROFILE_Duration_title));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen. Every item returns true, so all items count as handled.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

        }
        return true;
    }

}
