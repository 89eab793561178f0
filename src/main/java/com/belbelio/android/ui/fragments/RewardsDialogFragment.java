/*
 * Shows a dialog without a title, containing the rewards text stored under "received_rewards",
 * with options to open the invite-friends screen or close. The dialog also closes on a touch
 * outside it and whenever the fragment pauses. On detach, it tells the host activity through
 * RewardsDialogCancelListener.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;

public class RewardsDialogFragment extends BaseDialogFragment {

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setShowsDialog(true);
    setStyle(STYLE_NO_TITLE, 0);
  }

  @SuppressLint("InflateParams")
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    View view = inflater.inflate(R.layout.dialog_fragment_rewards, null);
    final ZalteriaButton inviteFriendsButton = view.findViewById(R.id.btn_invite_friends);
    ZalteriaButton cancel = view.findViewById(R.id.btn_cancel);
    ZalteriaTextView descriptionTextView = view.findViewById(R.id.description);
    // Shows an empty string when no rewards text has been saved.
    descriptionTextView.setText(AppPreferences.getInstance().getString("received_rewards", ""));
    inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(mActivity, InviteFriendActivity.class);
        startActivity(intent);
        dismiss();
      }
    });

    ButtonDrawable btndrawableInviteFriends = new ButtonDrawable(mActivity);
      VykeUtils.setBackgroundCompat(inviteFriendsButton, btndrawableInviteFriends.getStateDrawable());

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    getDialog().setCanceledOnTouchOutside(true);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the screen always closes the dialog, so it is not shown again when the user returns.
    dismiss();
  }


  @Override
  public void onDetach() {
    super.onDetach();
    // The host activity must implement RewardsDialogCancelListener, or this cast throws
    // ClassCastException. It runs whichever way the dialog was closed.
    RewardsDialogCancelListener activity = (RewardsDialogCancelListener) mActivity;
    if (activity != null) {
      activity.onFinishDialog();
    }
  }


  /**
   * Lets the host react once the rewards dialog has gone away.
   */
  public interface RewardsDialogCancelListener {
    void onFinishDialog();
  }

}
