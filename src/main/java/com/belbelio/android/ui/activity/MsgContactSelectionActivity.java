package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

/**
 * Hosts MsgContactSelectionFragment (new chat, new SMS, or adding people to a chat) with the
 * launching intent's extras as its arguments. The fragment sets the title through setTitle.
 */
public class MsgContactSelectionActivity extends BaseActivity implements MsgContactSelectionFragment.MsgContactSelectionListener {

	private ZalteriaTextView mTitleTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
		setContentView(R.layout.activity_simple_default_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTitleTV = (ZalteriaTextView) findViewById(R.id.title);
		mTitleTV.setVisibility(View.VISIBLE);
		getSupportActionBar().setTitle("");

		// The fragment retains its instance, so it is added only on a fresh start.
		if (savedInstanceState == null) {
			MsgContactSelectionFragment fragment = new MsgContactSelectionFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, FRAGMENT_TAG).commit();
		}
		updateBackArrowColor();
	}

	/**
	 * The location, contact, gallery and camera screens started for a new message return OK once
	 * they have sent it (and opened the chat), so the selection closes then.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == CreateNewMsgActivity.INTENT_REQUEST_CODE_GALLERY || requestCode == CreateNewMsgActivity.INTENT_REQUEST_CODE_CAMERA || requestCode == CreateNewMsgActivity.INTENT_REQUEST_CODE_CONTACT) && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	@Override
	public void setTitle(String title) {
		mTitleTV.setText(title);
	}
}
