/*
 * Shows a VCFDetailFragment with the action bar hidden, locked to portrait except on tablets. The
 * activity is the fragment's ActionListener, so the fragment closes the screen through
 * forceFinish. The back key closes it the same way. A permission result with request code
 * PermissionUtils.REQUEST_CODE_509 makes VykeUtils retry a pending call.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class VCFDetailActivity extends BaseActivity implements VCFDetailFragment.ActionListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		
		if (!InviteHelper.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		getSupportActionBar().hide();
		if (savedInstanceState == null) {
			Fragment fragment = new VCFDetailFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public void forceFinish() {
		finish();
		// Called right after finish so that the close uses the stay_in/bottom_out animations
		// instead of the default transition.
		overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			forceFinish();
			// The back key never reaches super.onKeyDown. It always goes through forceFinish, so
			// the same closing animation plays.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == PermissionUtils.REQUEST_CODE_509)
			VykeUtils.retryPendingCall(this);
	}
}
