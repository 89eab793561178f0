/*
 * Asks for the contacts and storage permissions before the free-number screen. If neither is
 * missing it moves on at once; otherwise it shows a continue and a later button. Continue asks for
 * contacts first and then storage, one request after the other, through
 * onRequestPermissionsResult. A granted contacts permission starts a contact sync, and a granted
 * storage permission starts a profile sync. Every path ends in moveToGetFreeNumberActivity.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.belbelio.android.app.AppState;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.List;

public class InitPermissionActivity extends BaseActivity
{
    /**
     * Request codes that tell the two answers apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_EXTERNAL_CONTACT = 250;

    private static final int REQUEST_CODE_EXTERNAL_DIR = 251;

    private boolean mIsFromHomeScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	List<String> permissions = PermissionUtils.getMissingContactAndStoragePermissions(this);

	// Read before the early return, because moveToGetFreeNumberActivity uses it on that path too.
	mIsFromHomeScreen = getIntent().getBooleanExtra("main", false);
	if (permissions.isEmpty()) {
	    moveToGetFreeNumberActivity();
	    return;
	}

	setContentView(R.layout.activity_init_permission);
	getSupportActionBar().hide();

	if (!InviteHelper.isTablet(this)) {
	    /* set screen orientation to portrait mode */
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	ZalteriaButton laterBtn = ZalteriaButton.class
		.cast(findViewById(R.id.later));
	ZalteriaButton continueBtn = ZalteriaButton.class
		.cast(findViewById(R.id.btn_continue));

	boolean differentColorforButton = VykeUtils.getResources().getBoolean(R.bool.COMMON_is_different_color_button);
	if (differentColorforButton) {
	    continueBtn.setBackground(new ButtonDrawable(this, VykeUtils
		    .getColorById(R.color.COMMON_different_color_button)).getStateDrawable());
	}

	continueBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// A true result lets the chain go on at once; otherwise it resumes in
		// onRequestPermissionsResult when the answer arrives.
		if (PermissionUtils.requestContactsPermission(
			InitPermissionActivity.this,
			REQUEST_CODE_EXTERNAL_CONTACT)) {
		    if (PermissionUtils.requestStoragePermission(InitPermissionActivity.this,
			    REQUEST_CODE_EXTERNAL_DIR)) {
			moveToGetFreeNumberActivity();
		    }
		}
	    }
	});

	laterBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		moveToGetFreeNumberActivity();
	    }
	});

	// Recorded only when the screen is actually shown, not when both permissions were already
	// held.
	AppPreferences.getInstance().putBoolean("has_asked_permission", true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
	    @NonNull String[] permissions,
	    @NonNull int[] grantResults) {

	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	if (requestCode == REQUEST_CODE_EXTERNAL_CONTACT) {

	    if (permissions != null) {
		// Matches each granted entry by name, since the result arrays are parallel and their order
		// is not fixed.
		for (int i = 0; i < permissions.length; i++) {
		    if (android.Manifest.permission.READ_CONTACTS.equalsIgnoreCase(permissions[i])
			    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

			ZalteriaSDK.getContactsManager().forceSyncContact();
		    }
		}
	    }

	    // Storage is asked next whether or not contacts was granted.
	    if (PermissionUtils.requestStoragePermission(this, REQUEST_CODE_EXTERNAL_DIR)) {
		moveToGetFreeNumberActivity();
	    }

	} else if (requestCode == REQUEST_CODE_EXTERNAL_DIR) {
	    if (permissions != null) {
		for (int i = 0; i < permissions.length; i++) {
		    if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[i])
			    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

			ZalteriaSDK.getProfileManager().syncAllProfiles();
		    }
		}
	    }

	    // After the storage answer the flow moves on whatever the result.
	    moveToGetFreeNumberActivity();
	}
    }

    private void moveToGetFreeNumberActivity() {
	// When opened from the home screen, the activity only finishes and returns to its caller.
	if(!mIsFromHomeScreen) {
	    startActivity(new Intent(InitPermissionActivity.this, GetFreeNumberMainActivity.class));
	}
	finish();
    }

    private void openMainScreen() {
	startActivity(new Intent(this, AppState.getInstance().createScreenResolver().getScreen(1)));
    }

    private static final String TAG = InitPermissionActivity.class.getSimpleName();
}
