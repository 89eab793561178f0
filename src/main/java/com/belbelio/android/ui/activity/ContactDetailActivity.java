package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.AddToListDialogFragment;
import com.belbelio.android.ui.fragments.AssignToProfileDialogFragment;
import com.belbelio.android.ui.fragments.ContactDetailFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ThemeManager;
import com.wantok.vtl.R;

/**
 * Shows contact details, with a network-mode icon that opens NetworkSwitchActivity.
 */
public class ContactDetailActivity extends BaseActivity implements AddToListDialogFragment.OnListUpdateListener,AssignToProfileDialogFragment.OnAssignToProfileListener{

    private ImageView mGsmImageView;
    private Toolbar mToolBar;
    private ContactDetailFragment mContactDetailFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_contact_detail);
        mToolBar = ((Toolbar) findViewById(R.id.toolbar));

        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        mGsmImageView = (ImageView) findViewById(R.id.gsm_image_view);
        mGsmImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ContactDetailActivity.this, NetworkSwitchActivity.class);
                startActivity(intent);
            }
        });
        // The network-mode icon is hidden when SUPPORT_network_switch is false. Its click listener
        // stays attached.
        if (!getResources().getBoolean(R.bool.SUPPORT_network_switch)) {
            mGsmImageView.setVisibility(View.GONE);
        }
        if (savedInstanceState != null) {
            mContactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        if (mContactDetailFragment == null) {
            mContactDetailFragment = new ContactDetailFragment();
            mContactDetailFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mContactDetailFragment).commit();
        }
        updateBackArrowColor(R.color.contact_detail_nagivation_icon_color);
    }
    @Override
    public void onListUpdated() {
        if(mContactDetailFragment != null){
            // Refreshes the group name after a list dialog changes the contact's lists.
            mContactDetailFragment.setGroupName();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 509, the pending call is retried whatever the grant results are.
        if (requestCode == PermissionUtils.REQUEST_CODE_509) {
            VykeUtils.retryPendingCall(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // network_mode 1 and 2 select their own icons. Any other value, including the default 0,
        // uses the plain icon.
        int cur_mode = AppPreferences.getInstance().getInt(AppPreferences.KEY_NETWORK_MODE, 0);
        Drawable resDrawable;
        if(cur_mode == 1)
            resDrawable = ThemeManager.getTintedDrawable(R.drawable.gsm_arg, VykeUtils.getColorById(R.color.contact_detail_nagivation_icon_color));
        else if(cur_mode == 2)
            resDrawable = ThemeManager.getTintedDrawable(R.drawable.gsm_both, VykeUtils.getColorById(R.color.contact_detail_nagivation_icon_color));
        else
            resDrawable = ThemeManager.getTintedDrawable(R.drawable.gsm, VykeUtils.getColorById(R.color.contact_detail_nagivation_icon_color));

        // The icon is refreshed on every resume, so a mode changed in NetworkSwitchActivity shows
        // on return.
        mGsmImageView.setImageDrawable(resDrawable);
        // The back arrow tint is applied again on resume, as well as in onCreate.
        updateBackArrowColor(R.color.contact_detail_nagivation_icon_color);
    }

    @Override
    public void onProfileListUpdated() {
        if(mContactDetailFragment != null){
            mContactDetailFragment.setProfileName();
        }
    }
}
