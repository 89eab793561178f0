/*
 * Hosts the rating dialog fragment in an otherwise empty activity and closes itself once the
 * fragment reports through the listener that it is done.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.ui.fragments.RatingDialogFragment;
import com.belbelio.android.util.InviteHelper;
import com.wantok.vtl.R;

public class RatingDialogActivity extends FragmentActivity implements RatingDialogFragment.RatingFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment_container);

        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The dialog is shown only on first creation. After rotation the fragment manager restores
        // it, which avoids a second dialog.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            RatingDialogFragment fragment = new RatingDialogFragment();
            fragment.setArguments(getIntent().getExtras());
            fragment.show(fm, "rating_dialog");
        }
    }

    /**
     * Called by the rating fragment when it is done, so the host activity does not stay behind as
     * an empty screen.
     */
    @Override
    public void onFinishDialog() {
        finish();
    }
}
