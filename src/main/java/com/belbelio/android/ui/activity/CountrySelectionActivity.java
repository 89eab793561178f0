/*
 * Hosts a SelectCountryFragment with the launching intent's extras, locked to portrait on phones
 * but free to rotate on tablets.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.fragments.SelectCountryFragment;
import com.belbelio.android.util.InviteHelper;
import com.wantok.vtl.R;

public class CountrySelectionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (!InviteHelper.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Adding only on a fresh start keeps a restored fragment from being doubled after
		// rotation.
		if (savedInstanceState == null) {

			final Fragment fragment = new SelectCountryFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
