/*
 * Hosts InviteFriendFragment and keeps the phone numbers it last reported through onSelected. When
 * the SMS request returns, with any result code, it sends invitations to those numbers on the
 * account if an invitation reward is available, and then closes.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.app.InvitationRewards;
import com.belbelio.android.ui.fragments.InviteFriendFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;

public class InviteFriendActivity extends BaseActivity implements InviteFriendFragment.OnInviteFrindItemSelected
{
    /**
     * Request code used to start the SMS invite; onActivityResult matches it to finish the flow.
     */
    public static final int INTENT_REQUEST_CODE_SMS = 11999;
    /**
     * Stays null until the fragment reports a selection, and then holds the latest list it sent.
     */
    private ArrayList<String> mSelectedNumber = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if(requestCode == INTENT_REQUEST_CODE_SMS) {
	    // Sends nothing when no numbers were reported or no reward is available; the screen closes
	    // either way.
	    if (mSelectedNumber != null && mSelectedNumber.size() > 0 && InvitationRewards.hasInvitationReward()) {
		InnerAPI.getAccountManager().sendInvitationToPhoneNumbers(mSelectedNumber);
	    }
	    finish();
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
	setContentView(R.layout.activity_simple_default_screen);
	if (!InviteHelper.isTablet(this))
	{
	    /* set screen orientation to portrait mode */
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// On recreation the fragment manager restores the fragment, so a new one is added only on
	// first creation.
	if (savedInstanceState == null) {
	InviteFriendFragment inviteFriendFragment = new InviteFriendFragment();
	inviteFriendFragment.setArguments(getIntent().getExtras());

	getSupportFragmentManager().beginTransaction().add(R.id.content_frame, inviteFriendFragment).commit();
	}

	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
	title.setVisibility(View.VISIBLE);
	title.setText(VykeUtils.getString(R.string.INVITEDIALOG_title));
	// The toolbar title is cleared because a separate title view shows the text.
	getSupportActionBar().setTitle("");

	updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch (item.getItemId())
	{
	case android.R.id.home:
	    finish();
	    break;
	}
	return true;
    }

    @Override
    public void onSelected(ArrayList<String> numbers) {
	mSelectedNumber = numbers;
    }
}
