/*
 * Shows renewal durations as list rows, each with "<count> <unit word> - <price>" and a green
 * purchase button. setDetails replaces the backing list and refreshes the list, and getView reuses
 * rows through a ViewHolder kept in the view tag. Tapping a row's purchase button turns that row's
 * VNDuration into a bundle through ProfileRenewItemFragment.getBundle. The bundle is shown in the
 * dual-pane area of MainMenuItemsActivity when that pane is active, and otherwise is passed as
 * extras to a new SimpleDefaultActivity.
 */
package com.belbelio.android.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ProfileRenewItemFragment;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;

import java.util.ArrayList;
import java.util.List;

public class ProfileRenewAdapter extends BaseAdapter {

  private Activity mActivity;
  /**
   * Owned by the adapter: setDetails copies the caller's elements into it, so later changes to the
   * caller's list do not reach the rows.
   */
  private ArrayList<VNDuration> mDurations = new ArrayList<VNDuration>();

  public ProfileRenewAdapter(Activity context) {
    mActivity = context;
  }

  @Override
  public int getCount() {
    return mDurations.size();
  }

  @Override
  public Object getItem(int position) {
    return mDurations.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row position doubles as the id, so ids are not stable once setDetails replaces the data.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // Only a fresh row is inflated and searched; a recycled row gets its holder back from the tag
    // set here.
    if(convertView == null) {
      convertView = LayoutInflater.from(mActivity).inflate(R.layout.profile_renew_list_row, null);
      holder = new ViewHolder();
      holder.item = (TextView) convertView.findViewById(R.id.item);
      holder.purchaseView = convertView.findViewById(R.id.purchase_view);
      convertView.setTag(holder);
    }
    else {
      holder = (ViewHolder) convertView.getTag();
    }

    VNDuration item = mDurations.get(position);
    String duration;
    // Units other than months are shown as days
    if(!TextUtils.isEmpty(item.getUnit()) && "M".equalsIgnoreCase(item.getUnit().trim())) {
      // A unit of " m " is trimmed and matched without case, so a duration of 1 reads "1 Month"; a
      // unit of "D" with a duration of 3 gives "3 Days - " followed by the price.
      duration = item.getDuration() == 1 ?
          VykeUtils.getString(R.string.COMMON_Month) : VykeUtils.getString(R.string.COMMON_Months);
    }
    else {
      duration = item.getDuration() == 1 ?
          VykeUtils.getString(R.string.COMMON_Day) : VykeUtils.getString(R.string.COMMON_Days);
    }
    holder.item.setText(item.getDuration() + " " + duration + " - " + item.getPrice());

    // The button background is rebuilt on every bind, including for recycled rows.
    ButtonDrawable buttondrawable = new ButtonDrawable(mActivity,
        mActivity.getResources().getColor(R.color.green_button_color));
    VykeUtils.setBackgroundCompat(holder.purchaseView, buttondrawable.getFlatStateDrawable());

    // The listener is replaced on each bind so that a recycled row buys the item now at its
    // position, not the one it showed before.
    holder.purchaseView.setOnClickListener(new OnItemClickListener(item));
    return convertView;
  }

  class ViewHolder {
    TextView item;
    View purchaseView;
  }

  /**
   * Passing null leaves the list empty and still notifies observers.
   */
  public void setDetails(List<VNDuration> durations) {
    mDurations.clear();
    if(durations != null) {
      mDurations.addAll(durations);
    }
    notifyDataSetChanged();
  }

  class OnItemClickListener implements View.OnClickListener {
    private VNDuration mDuration;

    public OnItemClickListener(VNDuration duration) {
      mDuration = duration;
    }

    @Override
    public void onClick(View v) {
      // Both checks are needed: the cast is made only after instanceof, and a single-pane
      // MainMenuItemsActivity falls through to the new-activity path.
      if(mActivity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) mActivity).isDualPane()) {
        Bundle bundle =
            ProfileRenewItemFragment.getBundle(mDuration.getDuration(),
                mDuration.getPrice(), mDuration.getId(), mDuration.getUnit(), mDuration.getGooglePurchaseId());
        ((MainMenuItemsActivity) mActivity).showRenewProfileItemInDualPane(bundle);
      }
      else {
        Intent intent = SimpleDefaultActivity.getIntent(mActivity, 42);
        intent.putExtras(ProfileRenewItemFragment.getBundle(mDuration.getDuration(),
            mDuration.getPrice(), mDuration.getId(), mDuration.getUnit(), mDuration.getGooglePurchaseId()));
        mActivity.startActivity(intent);
      }
    }
  }
}
