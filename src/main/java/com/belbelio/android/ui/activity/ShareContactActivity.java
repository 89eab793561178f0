/*
 * Hosts the contact-sharing fragment below a toolbar with an up arrow and a custom title view. The
 * launch extras become the fragment's arguments, and the up arrow closes the screen.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.ShareContactFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class ShareContactActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);
        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Added only on first creation. After recreation the restored fragment is reused, so no
        // duplicate is stacked.
        if(savedInstanceState==null)
        {
            Fragment fragment = new ShareContactFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ZalteriaTextView titleView = (ZalteriaTextView) findViewById(R.id.title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(VykeUtils.getString(R.string.VCARDSELECTION_title));
        // The action bar's own title is blanked so only the custom title view shows text.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow simply finishes, returning to whichever screen launched this one.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
