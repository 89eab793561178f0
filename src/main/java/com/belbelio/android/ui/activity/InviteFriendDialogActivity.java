/*
 * Shows InviteFriendsDialogFragment as a dialog on a single-container layout and closes itself
 * when the dialog reports it is done through onFinishDialog.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;
import com.wantok.vtl.R;

public class InviteFriendDialogActivity extends FragmentActivity implements InviteFriendsDialogFragment.ZalteriaInviteFriendDialogCancelListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.single_fragment_container);

	InviteFriendsDialogFragment inviteFriendDialogFrag = new InviteFriendsDialogFragment();
	inviteFriendDialogFrag.setArguments(getIntent().getExtras());
	// Shown on every onCreate, recreation included, with this screen's intent extras as its
	// arguments.
	inviteFriendDialogFrag.show(getSupportFragmentManager(), "invite_friends");
    }

    @Override
    public void onFinishDialog() {
	finish();
    }

}
