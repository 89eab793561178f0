package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.MsgImageViewFragment;
import com.wantok.vtl.R;

/**
 * Full-screen viewer for an image or video message: hosts MsgImageViewFragment with the launching
 * intent's extras (MsgImageViewFragment.getBundle) as its arguments, under a transparent toolbar.
 */
public class MsgImageViewActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
		setContentView(R.layout.base_activty_transparent_toolbar);

		if (savedInstanceState == null) {
			MsgImageViewFragment fragment = new MsgImageViewFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");
		updateBackArrowColor();
	}
}
