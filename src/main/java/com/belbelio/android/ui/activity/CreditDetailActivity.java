/*
 * Shows a CreditDetailFragment built from the intent extras under a title formatted from the
 * MINUTES_title resource. The value placed in that title is the INTENT_DATA_TITLE extra when it is
 * non-empty, and otherwise the formatted balance cached in AppState.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.fragments.CreditDetailFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

public class CreditDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
		setContentView(R.layout.activity_simple_default_screen);

		// Portrait is forced only on phones; tablets keep whatever orientation the system gives.
		if (!InviteHelper.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			final CreditDetailFragment fragment = new CreditDetailFragment();
			fragment.setArguments(getIntent().getExtras());

			final FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().add(R.id.content_frame, fragment).commit();
		}

		Bundle bundle = getIntent().getExtras();

		TextView titleView = (ZalteriaTextView) findViewById(R.id.title);
		titleView.setVisibility(View.VISIBLE);

		// With no extras, or with no title and no cached balance, the title view is made visible
		// but no text is set on it here.
		if (bundle != null) {
			String title = bundle.getString("INTENT_DATA_TITLE");
			if (TextUtils.isEmpty(title)) {
				// Uses the balance AppState already holds; nothing here fetches a fresh one.
				BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;
				if (balanceInfo != null) {
					titleView.setText(StringUtils.formatStringResource(R.string.MINUTES_title,
							balanceInfo.getFormattedBalance()));
				}
			} else {
				titleView.setText(StringUtils.formatStringResource(R.string.MINUTES_title, title));
			}
		}
		getSupportActionBar().setTitle("");
		updateBackArrowColor();
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, so selections other than home are consumed without any
		// action.
		return true;
	}

}
