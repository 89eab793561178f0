package com.belbelio.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.BadgeView;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the home screen profile items, with an extra item for adding a new profile.
 */
public class ProfileItemAdapter extends RecyclerView.Adapter<ProfileItemAdapter.ViewHolder> {

  private ImageFetcher mImageFetcher;

  private ProfileItemClickListener mProfileItemClickListener;

  private List<Profile> mProfiles = new ArrayList<Profile>();

  private ImageFetcher mImageCacher;

  private int mItemCircleSize;
  private Drawable mPlusDrawable;
  private Activity mActivity;

  private int mItemWidth;

  /**
   * circleSize sets the width and height of each round profile image, and width sets the width of
   * each item's root view.
   */
  public ProfileItemAdapter(ProfileItemClickListener profileItemClickListener, int circleSize, Activity context,
                            ImageFetcher imageCacher, int width) {
    mProfileItemClickListener = profileItemClickListener;
    this.mItemCircleSize = circleSize;
    mActivity = context;
    mImageCacher = imageCacher;
    mItemWidth = width;
    mPlusDrawable = ThemeManager.getTintedDrawable(R.drawable.profile_plus_icon,
        VykeUtils.getColorById(R.color.HOME_SCREEN_BOTTOM_new_profile_icon_color));
  }

  /**
   * The {@link ViewHolder} for each profile item.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ZalteriaRoundImageView mProfileIv;
    private ImageView mStatusActionImage;
    private ZalteriaTextView mNameTv;
    private LinearLayout mMainProfileItem;
    private BadgeView mBadgeView;
    private View centerImage;

    public ViewHolder(View itemView, int size, Activity context, int width) {
      super(itemView);
      // R.id.main must be the root of home_screen_profile_item. Only the root inflated against the
      // RecyclerView gets RecyclerView.LayoutParams, so this cast relies on it.
      FrameLayout main = itemView.findViewById(R.id.main);
      RecyclerView.LayoutParams layoutParam = (RecyclerView.LayoutParams) main.getLayoutParams();
      layoutParam.width = width;
      main.setLayoutParams(layoutParam);

      mProfileIv = itemView.findViewById(R.id.profile_item_icon);
      mStatusActionImage = (ImageView) itemView.findViewById(R.id.status_action_image);
      centerImage = itemView.findViewById(R.id.whole_center_image);
      // The profile icon must sit directly inside a RelativeLayout for this cast to hold.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProfileIv.getLayoutParams();
      params.height = size;
      params.width = size;
      mProfileIv.setLayoutParams(params);
      mProfileIv.setBorderWidth(VykeUtils.dpToPx(1));
      mProfileIv.setBorderColor(VykeUtils.getColorById(R.color.profile_item_border_color));
      mProfileIv.setCharTextSize((int) VykeUtils.spToPx(18), false);
      mNameTv = itemView.findViewById(R.id.profile_item_title);
      mMainProfileItem = itemView.findViewById(R.id.main_item);
      View badgeItem = itemView.findViewById(R.id.badge_item);
      // On tablets the badge container is sized to the circle and centred on it.
      if (InviteHelper.isTablet(itemView.getContext())) {
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) badgeItem.getLayoutParams();
        frameLayoutParams.height = size;
        frameLayoutParams.width = size;
        frameLayoutParams.gravity = Gravity.CENTER;
        badgeItem.setLayoutParams(frameLayoutParams);
      }
      // The value is truncated before doubling, so the badge size is always even. For example,
      // size 100 gives (int)19.0 * 2 = 38.
      mBadgeView = new BadgeView(context, badgeItem, (int)(size * 0.19) * 2);
      mBadgeView.setGravity(Gravity.CENTER);
    }

  }

  /**
   * The profiles are copied into the adapter's own list, and null clears it. The whole list is
   * redrawn afterwards.
   */
  public void setProfiles(List<Profile> profiles) {
    mProfiles.clear();
    if(profiles != null) {
      mProfiles.addAll(profiles);
    }
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // Any value other than -1 is returned as the item count, whatever the number of profiles held.
    int totalProfilesToShow = VykeUtils.getResources().getInteger(R.integer.HOME_SCREEN_Total_Non_Active_Profile);
    if(totalProfilesToShow != -1) {
      return totalProfilesToShow;
    }
    int profile = mProfiles.size();
    // With -1, one extra "new profile" slot is added unless exactly 4 profiles are held. For
    // example, 3 profiles give 4 items, 4 give 4, and 5 give 6.
    return profile + (profile == 4 ? 0:1);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    String name = null;
    // The add-profile slot is always the one right after the last profile.
    if(position == mProfiles.size()) {
      holder.mNameTv.setText(R.string.MENU_New_text);
      holder.mStatusActionImage.setVisibility(View.GONE);
      // Holders are recycled, so state left by a profile row is cleared here. The click listener
      // and badge are also reset in both branches.
      holder.mStatusActionImage.setImageBitmap(null);
      holder.mProfileIv.setImageResource(R.drawable.profile_plus_icon);
      holder.mProfileIv.setBGColor(VykeUtils.getColorById(R.color.new_profile_color));
      holder.mProfileIv.setBorderColor(VykeUtils.getColorById(R.color.new_profile_border_color));
      holder.mMainProfileItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mProfileItemClickListener.addProfile();
        }
      });
      holder.mBadgeView.hide();
    }
    else {
      holder.mBadgeView.hide();
      holder.mProfileIv.setBorderColor(Color.WHITE);
      holder.mProfileIv.setCharTextSize((int) VykeUtils.spToPx(18), false);
      // A new listener is made on each bind so that it captures this position's profile.
      final Profile profile = mProfiles.get(position);
      if (profile.isSimProfile()) {
        name = VykeUtils.getString(R.string.MENU_SIM_no_text);
      } else {
        name = profile.getProfileName();
      }

      InviteHelper.setAvailabilityIcon(profile, holder.mStatusActionImage);
      holder.mNameTv.setText(name);
      holder.mProfileIv.setBorderColor(VykeUtils.getColorById(R.color.profile_item_border_color));
      Uri uri = profile.getProfileImageUri();
      // The image is loaded only when the URI has a non-empty path and the file exists. Otherwise
      // initials or the default image are shown.
      if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
        File file = new File(uri.getPath());
        if (file.exists()) {
          mImageCacher.loadImage(uri.getPath(), holder.mProfileIv);
          holder.mProfileIv.setBorderColor(VykeUtils.getColorById(R.color.profile_item_border_color));
        } else {
          updateEmptyProfile(name, holder.mProfileIv, profile);
        }
      } else {
        updateEmptyProfile(name, holder.mProfileIv, profile);
      }
      holder.mMainProfileItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mProfileItemClickListener.onProfileItemSelected(holder.mProfileIv, holder.centerImage, profile);
        }
      });

      updateBadge(holder.mBadgeView, profile);
    }
  }
  public interface ProfileItemClickListener {

    public void onProfileItemSelected(View profileView, View centerImageView, Profile profile);

    public void addProfile();

  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.home_screen_profile_item, parent, false);
    return new ViewHolder(view, mItemCircleSize, mActivity, mItemWidth);
  }

  /**
   * A SIM profile adds the IM badge number. Other profiles add their own voicemail badge count.
   * SMS counts are looked up by getProfileId, and unseen call logs by getId.
   */
  private void updateBadge(BadgeView badgeView, Profile profile) {
    int smsCountForProfile =
        ZalteriaSDK.getProfileManager().getSMSBadgeCount(profile.getProfileId());
    int totalUnseenCallLogs = ZalteriaSDK.getProfileManager().getTotalUnseenCallLogs(profile.getId());
    if (profile.isSimProfile()) {
      int voicemailCount = ZalteriaSDK.getIMManager().getIMBadgeNumber();
      int totalCount = smsCountForProfile + totalUnseenCallLogs + voicemailCount;
      // A total of zero or less clears the text and hides the badge.
      if (totalCount > 0) {
        badgeView.setText(String.valueOf(totalCount));
        badgeView.show();
      } else {
        badgeView.setText("");
        badgeView.hide();
      }
    } else {
      int unseenVoiceMailCountForProfile =
          ZalteriaSDK.getProfileManager().getVoiceMailBadgeCount(profile.getProfileId());
      int totalCount = smsCountForProfile + totalUnseenCallLogs + unseenVoiceMailCountForProfile;
      if (totalCount > 0) {
        badgeView.setText(String.valueOf(totalCount));
        badgeView.show();
      } else {
        badgeView.setText("");
        badgeView.hide();
      }
    }
  }

  /**
   * The initials of the name are drawn. A null or empty name falls back to the DEFAULT_BW image.
   */
  private void updateEmptyProfile(String name, ZalteriaRoundImageView mCenterActionButton, Profile profile) {
    if (!TextUtils.isEmpty(name)) {
      mCenterActionButton.setCharValue(StringUtils.getInitials(name));
    } else {
      mCenterActionButton.setImageResource(R.drawable.DEFAULT_BW);
    }
  }

}
