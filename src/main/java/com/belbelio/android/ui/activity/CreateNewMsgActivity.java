/*
 * Hosts CreateNewSmsBaseFragment, tagged with its simple class name, for composing a new message
 * or sharing the user's number, and keeps the numbers the user typed in. The fragments change that
 * list through the add, remove and clear callbacks and read it with getSelectedEnteredNumber. The
 * static CreateNewMsgListAdapter list is cleared on create and on destroy, so no selection carries
 * over between screens. A successful gallery, camera or contact result closes the activity.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.ui.adapter.CreateNewMsgListAdapter;
import com.belbelio.android.ui.fragments.CreateNewSmsBaseFragment;
import com.belbelio.android.ui.fragments.CreateNewSmsFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

import java.util.ArrayList;

public class CreateNewMsgActivity extends BaseActivity implements CreateNewSmsFragment.OnActionListener,
		CreateNewSmsBaseFragment.OnBaseActionListener {

	public static final int INTENT_REQUEST_CODE_CAMERA = 202;
	public static final int INTENT_REQUEST_CODE_CONTACT = 203;
	public static final int INTENT_REQUEST_CODE_GALLERY = 201;

	private ZalteriaTextView mTitleTV;

	/**
	 * Kept in insertion order with duplicates allowed; removeEnterNumberList drops only the first
	 * equal entry, so adding "123" twice and removing it once leaves one "123".
	 */
	private ArrayList<String> mSelectedEnteredNumber = new ArrayList<String>();

	CreateNewSmsBaseFragment newSmsBaseFragment = null;

	@Override
	public void addEnterNumberList(String number) {
		mSelectedEnteredNumber.add(number);

	}

	@Override
	public ArrayList<String> getSelectedEnteredNumber() {
		FragmentManager fm = getSupportFragmentManager();
		// Found by the same tag it was added with in onCreate; when the fragment is absent, no
		// edit is stopped and the list is returned as it is.
		Fragment f = fm.findFragmentByTag(CreateNewSmsBaseFragment.class.getSimpleName());
		if (f != null && f instanceof CreateNewSmsBaseFragment) {
			((CreateNewSmsBaseFragment) f).stopEdit();
		}

		return mSelectedEnteredNumber;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a cancelled result, leaves the activity open.
		if ((requestCode == INTENT_REQUEST_CODE_GALLERY || requestCode == INTENT_REQUEST_CODE_CAMERA || requestCode == INTENT_REQUEST_CODE_CONTACT)
				&& resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
		setContentView(R.layout.activity_simple_default_screen);

		if (!InviteHelper.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		CreateNewMsgListAdapter.clearList();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTitleTV = (ZalteriaTextView) findViewById(R.id.title);
		mTitleTV.setVisibility(View.VISIBLE);

		if (savedInstanceState == null) {
			Fragment fragment = new CreateNewSmsBaseFragment();
			fragment.setArguments(getIntent().getExtras());

			final FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().add(R.id.content_frame, fragment, CreateNewSmsBaseFragment.class.getSimpleName()).commit();
		}

		getSupportActionBar().setTitle("");
		// The title is chosen on every create, recreation included: the share-my-number flag
		// selects the share title, and otherwise the new-message title is used.
		Bundle extra = getIntent().getExtras();
		if (extra.getBoolean("intent_data_is_share_my_number", false)) {
			mTitleTV.setText(VykeUtils.getString(R.string.COMMON_ShareMy_Number));
		} else {
			mTitleTV.setText(VykeUtils.getString(R.string.SMS_create_new_sms));
		}
		updateBackArrowColor();

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CreateNewMsgListAdapter.clearList();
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
	public void removeAllEnterNumberList() {
		mSelectedEnteredNumber.clear();
	}

	@Override
	public void removeEnterNumberList(String number) {
		mSelectedEnteredNumber.remove(number);

	}

}
