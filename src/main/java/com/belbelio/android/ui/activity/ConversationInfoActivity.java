/*
 * Shows a ConversationInfoFragment, given the launching intent's extras, under a toolbar with a
 * fixed localized title and an up arrow that finishes the activity. A permission result carrying
 * PermissionUtils.REQUEST_CODE_509 retries the pending call through VykeUtils.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.ConversationInfoFragment;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class ConversationInfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
		setContentView(R.layout.activity_simple_default_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ZalteriaTextView titleTV = (ZalteriaTextView) findViewById(R.id.title);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText(VykeUtils.getString(R.string.CONVERSATIONINFO_title));
		getSupportActionBar().setTitle("");

		final ConversationInfoFragment fragment = new ConversationInfoFragment();
		fragment.setArguments(getIntent().getExtras());

		// The fragment is built on every create but added only on a fresh start, because after
		// recreation the fragment manager restores the earlier one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
		}
		updateBackArrowColor();
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, so no selection reaches the base class.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PermissionUtils.REQUEST_CODE_509: {
				VykeUtils.retryPendingCall(this);
				break;
			}
		}

	}

}
