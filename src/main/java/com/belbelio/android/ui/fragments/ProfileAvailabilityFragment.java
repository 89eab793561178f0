/*
 * Lets the user pick one of three availability states for the active profile and shows a tick
 * beside the chosen one. onAttach fetches the active profile, and onCreateView then reads it to
 * set the starting tick, so the fragment must be attached before its view is built. Each row
 * layout carries its status as a view tag, and the shared onClick reads that tag. On is applied
 * straight away, while Off and DoNotDisturb go through a confirm dialog whose OK button applies
 * the change. Applying a status means updating the profile first and then refreshing the ticks.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.CustomDialog;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.Profile.AvailabilityStatus;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ProfileAvailabilityFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Fetched in onAttach; every status read and write in this class goes through it.
     */
    private Profile mCurrentProfile;

    private RelativeLayout mProfileOnLayout;
    private RelativeLayout mProfileOFFLayout;
    private RelativeLayout mProfileDNDLayout;
    private ImageView mProfileOnImg;
    private ImageView mProfileOFFImg;
    private ImageView mProfileDNDImg;

    /**
     * Shows an OK/Cancel dialog with the given message. Only OK updates the profile and the ticks;
     * Cancel leaves both unchanged.
     */
    private void showConfirmAlert(final AvailabilityStatus availabilityStatus, String message) {
        DialogUtils.createStringConfirmDialog(getActivity(),
            message,
            VykeUtils.getString(R.string.COMMON_ok),
            new CustomDialog.PositiveClickListener() {

                @Override
                public void onClick() {
                    mCurrentProfile.updateAvailabilityStatus(availabilityStatus);
                    updateStatus(availabilityStatus);
                }
            },
            VykeUtils.getString(R.string.COMMON_cancel),
            new CustomDialog.NegativeClickListener() {

                @Override
                public void onClick() {
                    // do nothing, just close popup
                }
            });
    }

    /**
     * Exactly one tick is visible when status is one of the three values, and any other value
     * hides all three. GONE is used rather than INVISIBLE so that hidden ticks take no space.
     */
    private void updateStatus(AvailabilityStatus status) {
        mProfileOnImg.setVisibility(status == AvailabilityStatus.On ? View.VISIBLE : View.GONE);
        mProfileOFFImg.setVisibility(status == AvailabilityStatus.Off ? View.VISIBLE : View.GONE);
        mProfileDNDImg.setVisibility(status == AvailabilityStatus.DoNotDisturb ? View.VISIBLE :
            View.GONE);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
    }

    @Override
    public void onClick(View v) {
        // The tag is set on each row layout in onCreateView, and only those three views have this
        // listener, so the cast always sees an AvailabilityStatus.
        AvailabilityStatus status = (AvailabilityStatus) v.getTag();
        if (status == AvailabilityStatus.Off)
        {
            showConfirmAlert(status, 
                VykeUtils.getString(R.string.AVAILABILITY_DND_voicemail_off_confirm_alert_msg));
        }
        else if (status == AvailabilityStatus.DoNotDisturb)
        {
            // The DoNotDisturb message depends on whether voicemail is configured. Default or
            // Custom counts as set and picks the voicemail-on text. Any other setting picks the
            // voicemail-off text, the same one Off uses.
            Profile.VoiceMailSetting mailSetting =
                mCurrentProfile.getVoiceMailSetting();
            boolean isSet = mailSetting == Profile.VoiceMailSetting.Default ||
                            mailSetting == Profile.VoiceMailSetting.Custom;

            showConfirmAlert(status, isSet ?
                VykeUtils.getString(R.string.AVAILABILITY_DND_voicemail_on_confirm_alert_msg) :
                VykeUtils.getString(R.string.AVAILABILITY_DND_voicemail_off_confirm_alert_msg));
        }
        else
        {
            mCurrentProfile.updateAvailabilityStatus(status);
            updateStatus(status);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout params are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_profile_availability, null);

        mProfileOnLayout = (RelativeLayout)view.findViewById(R.id.availability_on);
        mProfileOFFLayout = (RelativeLayout)view.findViewById(R.id.availability_off);
        mProfileDNDLayout = (RelativeLayout)view.findViewById(R.id.availability_dnd);
        mProfileOnImg = (ImageView)view.findViewById(R.id.availability_on_img);
        mProfileOFFImg = (ImageView)view.findViewById(R.id.availability_off_img);
        mProfileDNDImg = (ImageView)view.findViewById(R.id.availability_dnd_img);
        int color = VykeUtils.getColorById(R.color.voice_mail_tick_icon_color);
        mProfileOnImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_tick, color));
        mProfileOFFImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_tick, color));
        mProfileDNDImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.icon_tick, color));

        mProfileOnLayout.setTag(AvailabilityStatus.On);
        mProfileOFFLayout.setTag(AvailabilityStatus.Off);
        mProfileDNDLayout.setTag(AvailabilityStatus.DoNotDisturb);
        mProfileOnLayout.setOnClickListener(this);
        mProfileOFFLayout.setOnClickListener(this);
        mProfileDNDLayout.setOnClickListener(this);
        // Shows the tick for the status the profile already has, before any click.
        updateStatus(mCurrentProfile.getAvailabilityStatus());

        return view;
    }
}
