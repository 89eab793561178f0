/*
 * Shows a NewContactFragment under a toolbar titled "new contact" and hands it the launching
 * intent's extras. On phones the screen is locked to portrait. The contacts permission is
 * requested with code 20 on every creation. Permission results reach the activity and are passed
 * on to the fragment tagged "FRAGMENT_TAG" when that fragment is a BaseFragment, so the fragment
 * can react to the user's decision.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.NewContactFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class NewContactActivity extends BaseActivity {

    private static final String TAG = NewContactActivity.class.getSimpleName();
    private static final boolean DBG = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);

        // Phones are locked to portrait, and tablets keep the default orientation.
        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title view in the layout must be a ZalteriaTextView, or this cast throws
        // ClassCastException.
        final TextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(VykeUtils.getString(R.string.CONTACTDETAILS_new_contact));
        // The action bar title is emptied so that only the custom title view shows text.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it with its tag, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {

            Fragment fragment = new NewContactFragment();
            fragment.setArguments(getIntent().getExtras());

            // onRequestPermissionsResult looks the fragment up by this tag, so the two strings
            // must match.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "FRAGMENT_TAG").commit();
        }

        // Runs on every onCreate, recreation included. The result for code 20 comes back through
        // onRequestPermissionsResult below.
        PermissionUtils.requestContactsPermission(this, 20);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // This is used to get permission result in internal modules and transfer this information to our fragment to get callback on permission decision
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // instanceof is false for null, so a missing fragment and a fragment that is not a
        // BaseFragment both drop the result.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment)fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
