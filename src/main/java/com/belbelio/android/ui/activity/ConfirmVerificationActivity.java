package com.belbelio.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.ConfirmVerificationFragment;
import com.belbelio.android.util.InviteHelper;
import com.wantok.vtl.R;

public class ConfirmVerificationActivity extends BaseActivity {

    /**
     * The "username" and "isoCode" extras reach the fragment as its arguments.
     */
    public static Intent getIntent(Context context, String username, String isoCode) {
        Intent intent = new Intent(context, ConfirmVerificationActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("isoCode", isoCode);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.single_fragment_container);

        if(!InviteHelper.isTablet(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // On recreation the fragment manager restores the existing fragment. Returning here keeps
        // a second copy from being added.
        if (savedInstanceState != null) {
            return;
        }

        Fragment fragment = new ConfirmVerificationFragment();
        fragment.setArguments(getIntent().getExtras());

        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }
}
