/*
 * Lists contacts from a cursor with one checkbox per row. Each row is read through the SDK's
 * contacts manager, and its phone number is read from cursor column 3. Each contact id is
 * classified once as landline or mobile and cached in a static map shared by all instances;
 * landline rows get a disabled checkbox and no click handlers. Selection state lives in the
 * listener: clicks call onSelected or onRemoved, then notifyDataSetChanged rebinds the rows so
 * each checkbox reads isSelected again.
 */
package com.belbelio.android.ui.adapter;

import androidx.cursoradapter.widget.CursorAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.CheckBoxDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class InviteFriendsContactAdapter extends CursorAdapter {
    private ContactImageLoader mContactImgLoader;
    private OnListItemActionsListener mActionsListener;
    /**
     * Static, so classifications persist across adapter instances for the life of the process;
     * setLandLine can override an entry.
     */
    private static Map<Long, Boolean> mLandLineHash = new HashMap<Long, Boolean>();

    public InviteFriendsContactAdapter(Context context, Cursor c, boolean autoRequery, OnListItemActionsListener listener) {
        super(context, c, autoRequery);
        mActionsListener = listener;
    }

    public static boolean isLandLine(long contactId) {
        Boolean isLandLine = mLandLineHash.get(contactId);
        // A contact with no entry, for example one not yet bound, counts as not a landline.
        return isLandLine != null && isLandLine ? true : false;
    }

    public static void setLandLine(long contactId, boolean landLine) {
        mLandLineHash.put(contactId, landLine);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final Contact contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
        // Column 3 must hold the phone number, which depends on the projection of the query that
        // built the cursor.
        final String number = cursor.getString(3);

        // Classified only on the first bind of a contact id; later binds reuse the cached value,
        // even if the row carries a different number.
        if(!mLandLineHash.containsKey(contact.getContactId())){
            CallController.PhoneNumberType phoneNumberType = InnerAPI.getContactsManager().getPhoneNumberType(number);
            // Every number type other than MOBILE marks the contact as a landline.
            if(phoneNumberType != CallController.PhoneNumberType.MOBILE){
                mLandLineHash.put(contact.getContactId(), true);
            }else{
                mLandLineHash.put(contact.getContactId(), false);
            }
        }

        TextView name = (ZalteriaTextView) view.findViewById(R.id.contact_name);

        CheckBox cbox = (CheckBox)view.findViewById(R.id.select_contact);
        // Builds a new checkbox drawable on every bind, using the context held by CursorAdapter.
        cbox.setButtonDrawable(new CheckBoxDrawable(mContext).getStateDrawable());
        View dimView = view.findViewById(R.id.dim_view);
        dimView.setVisibility(View.GONE);

        // Checked state is reapplied from the listener on every bind, because recycled views keep
        // the previous row's state.
        if(mActionsListener.isSelected(contact.getContactId())){
            cbox.setChecked(true);
        }else{
            cbox.setChecked(false);
        }

        name.setText(contact.getDisplayName());

        Boolean isLandLine = mLandLineHash.get(contact.getContactId());
        if(isLandLine != null && isLandLine){
            // Clearing both listeners matters because a recycled view may still hold handlers from
            // a mobile contact's row.
            view.setOnClickListener(null);
            cbox.setOnClickListener(null);
            cbox.setEnabled(false);
        }else{
            cbox.setEnabled(true);
            // The row and the checkbox both get a handler, so tapping either one toggles the
            // selection; the checkbox's own check change is then replaced by the rebind.
            view.setOnClickListener(new OnItemClickListener(contact.getContactId(), number));
            cbox.setOnClickListener(new OnItemClickListener(contact.getContactId(), number));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.invite_friend_row, null);

        return view;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private long mContactId;
        private String mNumber;

        public OnItemClickListener(long contactId, String number) {
            mContactId = contactId;
            mNumber = number;
        }

        @Override
        public void onClick(View v) {
            if (mActionsListener.isSelected(mContactId)) {
                mActionsListener.onRemoved(mContactId);
            } else {
                mActionsListener.onSelected(mContactId);
            }

            // Rebinds all rows so the checkbox reflects the listener's updated selection.
            notifyDataSetChanged();
        }
    }

    public interface OnListItemActionsListener {
        void onSelected(long contactId);

        boolean isSelected(long contactId);

        void onRemoved(long contactId);
    }
}
