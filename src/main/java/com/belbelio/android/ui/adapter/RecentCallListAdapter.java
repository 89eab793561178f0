/*
 * Binds a cursor of call history entries to rows showing contact name, relative date, call type
 * and direction. For each cursor row, bindView reads a CallLog through the SDK's call history
 * manager, and getRecentRow fills the views. The contact name and photo come from a phone-number
 * lookup in the contacts provider, cached per number. Taps on the row, the add-contact icon and
 * the delete button are forwarded to RecentCallItemSelectedListener. When the listener reports an
 * opened item, a row or add-contact tap only closes that item and does nothing else.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belbelio.android.util.DateTextUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.CallLogManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;

public class RecentCallListAdapter extends ContactBaseAdapter {

  /**
   * Taken from ZalteriaSDK once, in the constructor, and used to turn each cursor row into a
   * CallLog.
   */
  private final CallLogManager mCallHistoryManager;
  private final LayoutInflater mLayoutInflater;
  private Context mContext;

  /**
   * The cache is keyed by phone number. A stored null does not count as a hit, so those numbers are
   * looked up again on every bind. Entries last until clearCache.
   */
  private HashMap<String, CustomDetail> mCacheDeatils = new HashMap<>();

  /**
   * Both icons are tinted with the free-call color and are used only for rows whose destination
   * type is FREE.
   */
  private Drawable mIncomingThemeDrawable;
  private Drawable mOutGoingThemeDrawable;

  private RecentCallItemSelectedListener mSelectedListener;

  /**
   * hasOpenedItem and closeOpenedItem let a tap dismiss an already opened item instead of calling
   * or adding a contact.
   */
  public interface RecentCallItemSelectedListener {
    public void moveToNewContact(String phoneNumber);

    public void updateList();

    public void makeCall(String phoneNumber, String displayName, boolean free);

    public boolean hasOpenedItem();

    public void closeOpenedItem();
  }

  public RecentCallListAdapter(Context context, Cursor default_cursor,
      boolean refresh_cursor, RecentCallItemSelectedListener listener, ContactImageLoader imageLoader) {
    super(context, default_cursor, refresh_cursor, imageLoader);
    mContext = context;
    mOutGoingThemeDrawable = ThemeManager.getTintedDrawable(R.drawable.recent_call_outgoing_icon,
        VykeUtils.getColorById(R.color.recent_call_free_color));
    mIncomingThemeDrawable = ThemeManager.getTintedDrawable(R.drawable.recent_call_incoming_icon,
        VykeUtils.getColorById(R.color.recent_call_free_color));
    mCallHistoryManager = ZalteriaSDK.getCallHistoryManager();
    mSelectedListener = listener;
    mLayoutInflater = LayoutInflater.from(mContext);
  }

  /**
   * id holds the contact id, or -1 when the lookup matched no contact; hasMoreMultipleNumber is
   * set when that contact has more than one phone row.
   */
  private class CustomDetail {
    long id;
    String name;
    boolean hasMoreMultipleNumber;
  }

  /**
   * Returns null for an empty number, a missing context or missing contacts permission, and
   * otherwise always returns a detail. The number is matched through the PhoneLookup filter URI,
   * and only the first match's id and name are kept. A second query then counts that contact's
   * rows in the Phone table.
   */
  private CustomDetail getContactDetails(String phoneNumber) {
    if (TextUtils.isEmpty(phoneNumber)) {
      return null;
    }

    if (mContext == null) {
      return null;
    }

    if (!PermissionUtils.hasContactsPermission(mContext)) {
      return null;
    }

    String[] projection = new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };
    Uri finalUri =
        Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

    if (finalUri == null) {
      return null;
    }

    CustomDetail detail = new CustomDetail();
    detail.hasMoreMultipleNumber = false;

    Cursor c =
        mContext.getContentResolver().query(finalUri, projection, null, null, null);
    if (c != null && c.moveToFirst()) {
      detail = new CustomDetail();
      detail.id = Long.parseLong(c.getString(c.getColumnIndex(PhoneLookup._ID)));
      detail.name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));

      // check for contacts with more numbers
      String[] additionalProjection = new String[] {Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.NORMALIZED_NUMBER};
      Cursor additionalNumbersCursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
          additionalProjection, Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(detail.id)}, null);
      if(additionalNumbersCursor != null) {
        // A contact with, for example, a mobile and a work number yields a count of 2, so the flag
        // is set and the row later shows which number was called.
        if (additionalNumbersCursor.getCount() > 1) {
          detail.hasMoreMultipleNumber = true;
        }
        additionalNumbersCursor.close();
      }

    } else {
      // -1 marks "no contact", which getRecentRow rejects with its id >= 1 check.
      detail.id = -1;
    }

    if (c != null) {
      c.close();
    }

    return detail;
  }

  @SuppressLint("InflateParams")
  private View getListRow() {
    // The row is inflated without a parent, which is what the lint suppression covers.
    return mLayoutInflater.inflate(R.layout.recent_call_row, null);
  }

  /**
   * Views are found again on every bind because no holder is kept. Every field that only some rows
   * change is reset in both branches, since rows are recycled.
   */
  private void getRecentRow(final View view, final CallLog callLogItem, final Context mContext,
      final Cursor cursor) {

    BezelImageView mContactImage = (BezelImageView) view.findViewById(R.id.recent_call_row_contactimv);
    LinearLayout mainRowItem = (LinearLayout) view.findViewById(R.id.recent_call_main_row);
    LinearLayout mBinBtn = (LinearLayout) view.findViewById(R.id.delete_btn_container);
    ZalteriaTextView mContactName = (ZalteriaTextView) view.findViewById(R.id.recent_call_row_contact_name_tv);
    ZalteriaTextView mcallCountTv = (ZalteriaTextView) view.findViewById(R.id.recent_call_row_call_count_tv);
    ZalteriaTextView mCallTypeTV = (ZalteriaTextView) view.findViewById(R.id.recent_call_row_calltypetv);
    ZalteriaTextView mCallNumberTV = (ZalteriaTextView) view.findViewById(R.id.recent_call_row_number_tv);
    ImageView mCallTypeIetartion = (ImageView) view.findViewById(R.id.recent_call_row_calltypeimv);
    ZalteriaTextView mCallDateTV = (ZalteriaTextView) view.findViewById(R.id.recent_call_row_calldatetv);
    LinearLayout mAddInfoInBook = (LinearLayout) view.findViewById(R.id.recent_call_rowadd_contact_layout);

    // The CallLog is stored in the row's tag so that the shared click listener can read the entry
    // it was bound to.
    mainRowItem.setTag(callLogItem);
    mainRowItem.setOnClickListener(getRowOnClickListener(mContext));

    mCallDateTV.setText(DateTextUtils.formatRelativeTime(mContext, callLogItem.getTimestamp()));


    // FREE rows get a fixed label, the free color and the pre-tinted icons. Other types show their
    // capitalized enum name in normal text color with untinted icons.
    if (callLogItem.getDestinationType() == CallController.DestinationType.FREE) {
      mCallTypeTV.setText(VykeUtils.getString(R.string.COMMON_call_type_voca_free));
      mCallTypeTV.setTextColor(VykeUtils.getColorById(R.color.recent_call_free_color));
      if (callLogItem.getCallType() == CallLog.CallType.OUTGOING) {
        mCallTypeIetartion.setImageDrawable(mOutGoingThemeDrawable);
      } else {
        mCallTypeIetartion.setImageDrawable(mIncomingThemeDrawable);
      }
    } else {
      mCallTypeTV.setText(VykeUtils.capitalizeWord(callLogItem.getDestinationType().toString()));
      mCallTypeTV.setTextColor(VykeUtils.getResources().getColor(R.color.text_color));
      if (callLogItem.getCallType() == CallLog.CallType.OUTGOING) {
        mCallTypeIetartion.setImageResource(R.drawable.recent_call_outgoing_icon);
      } else {
        mCallTypeIetartion.setImageResource(R.drawable.recent_call_incoming_icon);
      }
    }

    CustomDetail contactDetail = mCacheDeatils.get(callLogItem.getValue());
    if (contactDetail == null) {
      contactDetail = getContactDetails(callLogItem.getValue());
      mCacheDeatils.put(callLogItem.getValue(), contactDetail);
    }
    ImageView mAddRecentCall = (ImageView) mAddInfoInBook.findViewById(R.id.recent_call_row_call_add_info_imv);

    // The number line is cleared before the branches so that a recycled row does not keep a number
    // from an earlier contact.
    mCallNumberTV.setVisibility(View.GONE);
    mCallNumberTV.setText("");
    // Only a real contact id counts as known. A contact with an empty display name still falls
    // back to the name stored in the call log.
    if (contactDetail != null && contactDetail.id >= 1) {
      String name = contactDetail.name;
      if (!TextUtils.isEmpty(name)) {
        mContactName.setText(name);
      } else {
        mContactName.setText(callLogItem.getDisplayName());
      }
      mAddRecentCall.setVisibility(View.GONE);
      if(contactDetail.hasMoreMultipleNumber) {

        mCallNumberTV.setVisibility(View.VISIBLE);
        mCallNumberTV.setText(callLogItem.getValue());
      }
      // A known contact's photo is requested by its id; the unknown branch below passes -1. Both
      // pass the cursor position.
      loadImage(contactDetail.id, mContactImage, cursor.getPosition());
    } else {
      mContactName.setText(callLogItem.getDisplayName());
      mAddRecentCall.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.recent_call_add_profile,
          VykeUtils.getColorById(R.color.recent_add_call_icon_color)));
      mAddRecentCall.setVisibility(View.VISIBLE);
      // The normalized number is stored in the tag and later handed to moveToNewContact; a null
      // tag makes the tap do nothing.
      mAddInfoInBook.setTag(callLogItem.getNormalizedValue());
      mAddInfoInBook.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if(mSelectedListener.hasOpenedItem()) {
            mSelectedListener.closeOpenedItem();
          } else {
            if (v.getTag() != null)
              mSelectedListener.moveToNewContact(v.getTag().toString());
          }
        }
      });
      loadImage(-1, mContactImage, cursor.getPosition());
    }

    // Missed calls are shown with the name in red, and all others in normal text color.
    if (callLogItem.getCallType() == CallLog.CallType.MISSED) {
      mContactName.setTextColor(VykeUtils.getResources().getColor(R.color.alert_red_text_color));
    } else {
      mContactName.setTextColor(VykeUtils.getResources().getColor(R.color.text_color));
    }

    // The grouped count is shown only above one, so an entry grouping three calls reads "(3)".
    if(callLogItem.getSubCallLogCount() > 1) {
      mcallCountTv.setVisibility(View.VISIBLE);
      mcallCountTv.setText("(" + callLogItem.getSubCallLogCount() + ")");
    } else {
      mcallCountTv.setVisibility(View.GONE);
    }

    mBinBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The opened item is closed and the entry deleted before the listener is asked to refresh
        // the list.
        mSelectedListener.closeOpenedItem();
        ZalteriaSDK.getCallHistoryManager().deleteCallLog(callLogItem);
        mSelectedListener.updateList();
      }
    });
  }

  private View.OnClickListener getRowOnClickListener(final Context mContext) {
    return new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if(mSelectedListener.hasOpenedItem()) {
          mSelectedListener.closeOpenedItem();
        } else {
          CallLog item = (CallLog) v.getTag();
          // The flag passed as makeCall's free argument is the destination type's isPSTN() result.
          boolean free = item.getDestinationType().isPSTN();
          mSelectedListener.makeCall(item.getNormalizedValue(), item.getDisplayName(), free);
        }
      }
    };
  }

  @Override
  public void bindView(View item, Context context, Cursor cursor) {
    // A cursor row that cannot be read as a CallLog is skipped, leaving the view as it was.
    CallLog callLogItem = mCallHistoryManager.readCallLogFromCursor(cursor);

    if (callLogItem == null)
      return;

    // The adapter's stored context is passed on, not the one given to this bind.
    getRecentRow(item, callLogItem, mContext, cursor);
  }

  /**
   * Drops every cached lookup, so the next bind of each number queries the contacts provider
   * again.
   */
  public void clearCache() {
    mCacheDeatils.clear();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
    // Returns an empty row; bindView fills it in.
    return getListRow();
  }

  @Override
  public Object getItem(int position) {
    return super.getItem(position);
  }
}
