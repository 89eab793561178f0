/*
 * Shows an edit field filled with the active profile's name and renames that profile when the user
 * presses Enter or the D-pad center key. The key listener handles three cases: blank input gets an
 * inline error, a name already used by another profile gets a message dialog, and any other name
 * gets a confirmation dialog before the profile is updated. The soft keyboard is opened on resume
 * and hidden on pause. Both actions work on the same edit field that onCreateView sets up.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ProfileRenameFragment extends BaseFragment {

    private ZalteriaEditText mRenameEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object across configuration changes. The view is still rebuilt
        // through onCreateView each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The profile is read once each time the view is built and is captured by the listener. A
        // confirmed rename therefore applies to the profile that was active when the view was
        // created, even if another profile becomes active later.
        Profile currentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        View rootView = inflater.inflate(R.layout.fragment_profile_rename, null);
        mRenameEt = rootView.findViewById(R.id.profile_rename);
        mRenameEt.setText(currentProfile.getProfileName());
        mRenameEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int i, KeyEvent keyEvent) {
                // Only key-down events are handled, so one press runs the validation once and not
                // again on key-up.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (i == KeyEvent.KEYCODE_DPAD_CENTER || i == KeyEvent.KEYCODE_ENTER) {
                        // The text is read when the key is pressed, so it includes edits made
                        // after the field was filled. It is final so the confirm dialog's listener
                        // can capture it.
                        final String newProfileName = mRenameEt.getText().toString();
                        // The emptiness check runs on the trimmed text. The duplicate check below uses
                        // the trimmed text, while the rename stores the untrimmed text.
                        if (TextUtils.isEmpty(newProfileName.trim())) {
                            mRenameEt.setError(
                                    VykeUtils.getString(R.string.RENAME_Enter_profile_name));
                        } else {
                            if (VykeUtils.profileNameExists(newProfileName.trim())) {
                                DialogUtils.createStringMessageDialog(getActivity(),
                                        VykeUtils.getString(
                                                R.string.RENAME_Duplicate_profile_name_msg));
                            } else {
                                DialogUtils.createStringConfirmDialog(getActivity(),
                                        VykeUtils.getString(
                                                R.string.PROFILE_RENAME_confirmation_msg),
                                        VykeUtils.getString(R.string.RENAME_Rename_text),
                                        new CustomDialog.PositiveClickListener() {

                                            @Override
                                            public void onClick() {
                                                currentProfile.updateProfileName(newProfileName);
                                            }
                                        }, VykeUtils.getString(R.string.COMMON_cancel), null);
                            }
                        }
                        // The key is consumed in every outcome (error, duplicate or confirm), so
                        // it never reaches other handlers.
                        return true;
                    }
                }
                // Other keys, and key-up events, are passed on to the default handling.
                return false;
            }
        });
        return rootView;
    }

    private void hideKeypad() {
        // Both checks skip the call when there is no view yet or the fragment has no activity.
        // mActivity is inherited from the base class.
        if (mRenameEt != null && mActivity != null) {
            InputMethodManager imm =
                    (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mRenameEt.getWindowToken(), 0);
        }
    }

    private void openKeyPad(Context c) {
        if (mRenameEt != null && c != null) {
            mRenameEt.requestFocus();
            InputMethodManager mgr = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED brings the keyboard up even though focus was requested in code.
            // hideKeypad in onPause closes it again.
            mgr.showSoftInput(mRenameEt, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeypad();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the keyboard on resume pairs with hiding it on pause, so the keyboard follows
        // the fragment in and out of the foreground.
        openKeyPad(getActivity());
    }
}
