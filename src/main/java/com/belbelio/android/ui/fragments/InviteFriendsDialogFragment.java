/*
 * Shows a title-less dialog that either welcomes a newly signed-up user with a reward prompt or
 * invites friends using a title and description read from app preferences. The getBundle factories
 * build arguments that onAttach copies into fields. onCreateView then uses those fields to choose
 * texts, button labels and what the invite button does. When the dialog is opened for one contact,
 * the invite button starts an SMS to that number and, if an invitation reward applies, also
 * reports the invite through the SDK account manager; otherwise it opens the invite-friends
 * screen. Pausing dismisses the dialog, and detaching notifies two kinds of host activity.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelio.android.app.InvitationRewards;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;

/**
 * Dialog inviting friends to the app
 * 
 */
public class InviteFriendsDialogFragment extends BaseDialogFragment {

    /**
     * Reward text shown as the description; when it is non-empty, onCreateView switches to the
     * sign-up welcome texts.
     */
    private String mSignupRewardPrompt;

    /**
     * Selects contact mode: the contact invite label, an SMS invite and no cancel button.
     */
    private boolean mIsFromContactsScreen = false;

    /**
     * Read only in contact mode; it may be null, and inviteViaSMS then builds an SMS with no
     * recipient.
     */
    private String mContactNumber;

    private static final String INTENT_IS_FROM_CONTACT_DETAIL = "intent_is_from_contact_detail";

    private static final String INTENT_CONTACT_NUMBER = "intent_contact_number";

    private static final String INTENT_SIGNUP_REWARD_PROMPT = "intent_sign_up_reward_prompt";


    /**
     * contactNumber is read back only when isFromContactsScreen is true.
     */
    public static Bundle getBundle(boolean isFromContactsScreen, String contactNumber) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(INTENT_IS_FROM_CONTACT_DETAIL, isFromContactsScreen);
        bundle.putString(INTENT_CONTACT_NUMBER, contactNumber);
        return bundle;
    }

    /**
     * Contact mode is forced off, so the invite button opens the invite-friends screen.
     */
    public static Bundle getBundleForShowingSignUpReward(String mSignupRewardString) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(INTENT_IS_FROM_CONTACT_DETAIL, false);
        bundle.putString(INTENT_SIGNUP_REWARD_PROMPT, mSignupRewardString);
        return bundle;
    }

    public interface ZalteriaInviteFriendDialogCancelListener {
        void onFinishDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Without arguments, all fields keep their defaults, which gives the preference-driven
        // invite dialog.
        Bundle bundle = getArguments();
        if (bundle != null) {

            mSignupRewardPrompt = bundle.getString(INTENT_SIGNUP_REWARD_PROMPT);

            mIsFromContactsScreen = bundle.getBoolean(INTENT_IS_FROM_CONTACT_DETAIL, false);
            if (mIsFromContactsScreen) {
                mContactNumber = bundle.getString(INTENT_CONTACT_NUMBER);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        setStyle(STYLE_NO_TITLE, 0);

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, which is why the InflateParams lint warning is suppressed.
        View rootView = inflater.inflate(R.layout.dialog_fragment_invite_friends, null);
        Button inviteBtn = (ZalteriaButton) rootView.findViewById(R.id.btn_invite_friends);
        Button cancelBtn = (ZalteriaButton) rootView.findViewById(R.id.btn_cancel);

        final ImageView coinIcon = (ImageView) rootView.findViewById(R.id.coin_icon);
        final TextView title = (TextView) rootView.findViewById(R.id.title);
        final TextView description = (TextView) rootView.findViewById(R.id.description);

        String titleTxt;
        String descriptionTxt;

        // The sign-up prompt takes priority over preferences. A non-empty prompt gives a
        // left-aligned welcome title formatted with the app name, the prompt as the description,
        // no coin icon and reworded buttons.
        if (!TextUtils.isEmpty(mSignupRewardPrompt)) {
            titleTxt = String.format(VykeUtils.getResources().getString(R.string.SIGNUP_REWARD_popup_title_welcome_to), VykeUtils.getAppName());
            title.setGravity(Gravity.LEFT);
            description.setGravity(Gravity.LEFT);
            descriptionTxt = mSignupRewardPrompt;
            coinIcon.setVisibility(View.GONE);
            inviteBtn.setText(VykeUtils.getString(R.string.SIGNUP_REWARD_popup_invite_friends));
            cancelBtn.setText(VykeUtils.getString(R.string.SIGNUP_REWARD_popup_lets_get_started));
        } else {
            // Missing keys fall back to empty strings, so the texts are blank rather than null.
            titleTxt = AppPreferences.getInstance().getString("invitation_title", "");
            descriptionTxt = AppPreferences.getInstance().getString("invitation_description", "");
        }
        title.setText(titleTxt);
        description.setText(descriptionTxt);

        // Set after the mode texts, so this label overrides any invite label chosen above.
        if (mIsFromContactsScreen) {
            inviteBtn.setText(VykeUtils.getString(R.string.CONTACTS_invite_contact));
        }

        inviteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsFromContactsScreen) {
                    inviteViaSMS(mContactNumber);

                    // The SMS step runs first in every case; the SDK invitation is added only for
                    // a non-null number and only while an invitation reward is active.
                    if (mContactNumber != null && InvitationRewards.hasInvitationReward()) {
                        ArrayList<String> contactNumbers = new ArrayList<String>();
                        contactNumbers.add(mContactNumber);
                        InnerAPI.getAccountManager().sendInvitationToPhoneNumbers(contactNumbers);
                    }


                } else {
                    Intent friendsIntent = new Intent(mActivity, InviteFriendActivity.class);
                    startActivity(friendsIntent);
                }
                // Dismisses after either branch, even when no SMS app could be started.
                dismiss();
            }
        });

        VykeUtils.setBackgroundCompat(inviteBtn, new ButtonDrawable(mActivity).getStateDrawable());

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // In contact mode only the invite button remains, but an outside touch still closes the
        // dialog.
        if (mIsFromContactsScreen) {
            cancelBtn.setVisibility(View.GONE);
        }
        VykeUtils.setBackgroundCompat(cancelBtn, new ButtonDrawable(mActivity, mActivity.getResources().getColor(R.color.cancel_button_color)).getStateDrawable());

        getDialog().setCanceledOnTouchOutside(true);

        return rootView;
    }

    /**
     * Percent-encodes the number into an smsto: URI, so "+1 555" becomes "smsto:%2B1%20555". A
     * null number gives a bare "smsto:" with no recipient.
     */
    private void inviteViaSMS(String number) {
        String formattedPhNo = "";
        if (number != null) {
            formattedPhNo = Uri.encode(number);
        }
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + formattedPhNo));
        smsIntent.putExtra("sms_body", VykeUtils.getString(R.string.SMSINVITE_body));

        // Started only when some activity resolves the intent; without an SMS handler nothing
        // happens, rather than an ActivityNotFoundException.
        if (smsIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(smsIntent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only these two hosts are cast, so both must implement
        // ZalteriaInviteFriendDialogCancelListener or the cast throws.
        if (mActivity instanceof CallInScreenActivity || mActivity instanceof InviteFriendDialogActivity) {
            ZalteriaInviteFriendDialogCancelListener cancelListener = (ZalteriaInviteFriendDialogCancelListener) mActivity;
            if (cancelListener != null) {
                cancelListener.onFinishDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog does not outlive the host going to the background; dismissing removes the
        // fragment, which then reaches onDetach and its host callback.
        dismiss();
    }

}
