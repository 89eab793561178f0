/*
 * Wraps a ZalteriaGalleryFragment in a layout with its own close button, title and send button,
 * with the action bar hidden. On first creation the fragment gets the intent extras as arguments.
 * After recreation it is looked up from the container instead, so mGalleryFragment refers to the
 * fragment on screen in both cases. The send button forwards to that fragment's sendAttachments.
 * The close button and the back key both leave through forceFinish, which plays the
 * stay_in/bottom_out animation.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.belbelio.android.ui.fragments.ZalteriaGalleryFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.TypefaceCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

import java.util.ArrayList;

/**
 * Media picker screen with its own close button, title and send button around
 * ZalteriaGalleryFragment.
 */
public class ZalteriaGalleryActivity extends BaseActivity {
	private ImageButton mCloseButton;
	private ZalteriaTextView mTitleTextView;
	private ZalteriaGalleryFragment mGalleryFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zalteria_gallery_activity);
		if (!InviteHelper.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getSupportActionBar().hide();
		if (savedInstanceState == null) {
			mGalleryFragment = new ZalteriaGalleryFragment();
			mGalleryFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, mGalleryFragment).commit();
		}else {
			// After recreation the restored fragment must be fetched here. Otherwise
			// mGalleryFragment would stay null, and the send button's click would throw on a null
			// reference.
			mGalleryFragment = (ZalteriaGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mCloseButton = (ImageButton) findViewById(R.id.close_btn);
		mCloseButton.setImageDrawable(ThemeManager.getTintedDrawable(
				R.drawable.ic_back_white, VykeUtils.getColorById(R.color.menu_icon_color)));
		mTitleTextView = (ZalteriaTextView) findViewById(R.id.title);
		mTitleTextView.setTypeface(TypefaceCache.getActionBarTitleTypeface());
		mTitleTextView
				.setText(VykeUtils.getString(R.string.MEDIASELECTION_title));

		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				forceFinish();
			}
		});

		// The selection arrives under "selected_image_bundle_id" as a serialized ArrayList.
		// Without extras, or without that key, it stays null.
		ArrayList<String> selectedFilesId = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			selectedFilesId = (ArrayList<String>) extras
					.getSerializable("selected_image_bundle_id");

		ZalteriaButton sendButton = (ZalteriaButton) findViewById(R.id.sendButton);
		// The send button is hidden when that list holds at least one id, and shown when the list
		// is null or empty. INVISIBLE keeps the button's space in the layout.
		if (selectedFilesId != null && selectedFilesId.size() != 0)
			sendButton.setVisibility(View.INVISIBLE);
		else
			sendButton.setVisibility(View.VISIBLE);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGalleryFragment.sendAttachments();
			}
		});
	}

	public void forceFinish() {
		finish();
		overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			forceFinish();
			// Back is routed through forceFinish so it leaves with the same animation as the close
			// button, rather than using the default handling.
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
}
