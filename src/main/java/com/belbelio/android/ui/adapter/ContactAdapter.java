/*
 * Shows one contact name per list row from a cursor. newView inflates the row and stores its name
 * TextView in a ViewHolder tag. bindView reads the current cursor row into a ContactIdentity and
 * writes the name into that cached view. The adapter is built with no cursor, so rows appear only
 * after a cursor is supplied through the CursorAdapter cursor-changing methods.
 */
package com.belbelio.android.ui.adapter;

import androidx.cursoradapter.widget.CursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelio.android.model.ContactIdentity;
import com.wantok.vtl.R;

public class ContactAdapter extends CursorAdapter {

	private class ViewHolder {

		TextView tvContactName;

	}

	public interface DeleteNotification {
		void deleteId(int deletedId);
	}

	public ContactAdapter(Context context) {
		super(context, null, 0);
	}

	/**
	 * Reads only column index 2 as the name, so the cursor must already sit on a valid row whose
	 * third column holds the contact name.
	 */
	public static ContactIdentity getContact(Cursor cursor) {
		ContactIdentity contacts =new ContactIdentity();

		contacts.setContactName(cursor.getString(2));

		return contacts;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		ContactIdentity contact = getContact(cursor);

		// The tag is always the ViewHolder that newView attached, because CursorAdapter binds only
		// views it created through newView.
		ViewHolder holder = (ViewHolder) view.getTag();

		// Setting the Model to respected Views.
		holder.tvContactName.setText(contact.getContactName());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {

		// Inflate the View layout
		View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, viewgroup, false);

		// Holder class to cache views
		ViewHolder holder = new ViewHolder();
		holder.tvContactName  = (TextView) view.findViewById(R.id.tvContactName);

		view.setTag(holder);

		return view;

	}
}
