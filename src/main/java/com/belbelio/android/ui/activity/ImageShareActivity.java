/*
 * Hosts ImageShareFragment under a transparent toolbar and passes capture results on to it. A
 * result with RESULT_OK goes to the fragment together with its request code; any other result
 * closes the screen.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.ImageShareFragment;
import com.wantok.vtl.R;

public class ImageShareActivity extends BaseActivity
{
    private ImageShareFragment mImageShareFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (resultCode == Activity.RESULT_OK) {
	    // The request code is passed through so the fragment can tell which capture returned.
	    mImageShareFragment.onImageCapture(data, requestCode);

	} else {
	    finish();
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Uses the overlay theme variant of the base onCreate, with a toolbar layout of its own.
	super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
	setContentView(R.layout.base_activty_transparent_toolbar);

	// A recreated screen gets its restored fragment back, which keeps the capture; a second one
	// would open the camera again.
	if (savedInstanceState != null) {
	    mImageShareFragment = (ImageShareFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	} else {
	    mImageShareFragment = new ImageShareFragment();

	    // The fragment gets this screen's intent extras as its arguments.
	    mImageShareFragment.setArguments(getIntent().getExtras());

	    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mImageShareFragment).commit();
	}

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setTitle("");
        }

	updateBackArrowColor();
    }

}
