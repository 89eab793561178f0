/*
 * Backs a filterable contact list for credit transfer. setValues loads contacts into both the
 * shown list and a saved copy; getFilter narrows the shown list, and updateOrginals restores it
 * from the copy. getView picks each contact's main identifier, caching the identifier list and
 * that choice per contact id in two static maps that every adapter instance shares.
 * loadContactDetails can fill those maps ahead of time from the free-contacts cursor, and
 * clearCache empties them. Each row and sub-row click passes its identifier and the contact's
 * display name to the OnAdapterListener.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists contacts for credit transfer. Each row shows one chosen identifier, with further Zalteria
 * identifiers as clickable sub-rows, and any click reports the identifier and display name to the
 * listener.
 */
public class CreditTransferContactSelectionAdapter extends BaseAdapter implements Filterable {

	/**
	 * Stores cached phone numbers list id'ed against contact ids.
	 */
	private static HashMap<Long, List<ContactIdentifier>> mIdentifierListCache = new HashMap<Long, List<ContactIdentifier>>();

	/**
	 * Stores cached phone numbers id'ed against contact ids.
	 */
	private static HashMap<Long, ContactIdentifier> mIdentifierCache = new HashMap<Long, ContactIdentifier>();

	/**
	 * mContacts is what the list shows and filters; mOrginalContacts keeps the last setValues
	 * input so that a search can be undone.
	 */
	private ArrayList<Contact> mContacts = new ArrayList<Contact>();
	private ArrayList<Contact> mOrginalContacts = new ArrayList<Contact>();

	private Context mContext;
	private LayoutInflater mLayoutInflater;

	private Drawable mFreeThemeIcon;
	private OnAdapterListener mAdapterListener;

	public CreditTransferContactSelectionAdapter(Context context, OnAdapterListener adapterListener) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		this.mFreeThemeIcon = ThemeManager.getThemedDrawable(R.drawable.vector_vr_greenmessage_icon);
		mAdapterListener = adapterListener;
	}

	/**
	 * A fresh divider is inflated for each use because one view cannot be attached to two parents.
	 */
	private View getDottedDivider() {
		View dashLine = mLayoutInflater.inflate(R.layout.dash_line_view, null);
		return dashLine;
	}

	/**
	 * The sub-row gets its own tag and click listener, so tapping it reports this identifier
	 * rather than the row's main one.
	 */
	@SuppressLint("InflateParams")
	private View getSubRow(final ContactIdentifier zkIdentifier, String contactName) {
		View rowLayout = mLayoutInflater.inflate(R.layout.home_edit_group_sub_row, null);

		ZalteriaTextView numTV = (ZalteriaTextView) rowLayout.findViewById(R.id.home_edit_group_subrow_number);
		numTV.setText(zkIdentifier.getValue());
		rowLayout.setTag(zkIdentifier);
		rowLayout.setOnClickListener(new CreditTransferAdapterClickListener(zkIdentifier, contactName));
		return rowLayout;
	}

	private void updateItemForSearch(ArrayList<Contact> items) {
		mContacts.clear();
		if (items != null) {
			mContacts.addAll(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * Empties the static caches for all instances, so the next getView reads identifiers from the
	 * SDK again.
	 */
	public void clearCache() {
		if (mIdentifierCache != null) {
			mIdentifierCache.clear();
		}

		if (mIdentifierListCache != null) {
			mIdentifierListCache.clear();
		}
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Filter getFilter() {
		Filter contactFilter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				ArrayList<Contact> filterContacts = (ArrayList<Contact>) results.values;
				updateItemForSearch(filterContacts);
			}

			// Runs on a worker thread and scans mContacts, the list currently shown, not the
			// originals, so a second search narrows the previous result. For example, with texts
			// "mix" and "box", "m" keeps mix; "b" then finds nothing until updateOrginals restores
			// both. A null or empty constraint yields an empty list. Matching is case-insensitive
			// on each contact's toString text.
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<Contact> temp = new ArrayList<Contact>();
				if (constraint != null && constraint.toString().length() > 0) {

					String searchString = constraint.toString().toLowerCase();
					Contact lItem;
					int length = mContacts.size();
					for (int i = 0; i < length; i++) {
						lItem = mContacts.get(i);
						String lName = lItem.toString();
						if (lName != null && lName.toLowerCase().contains(searchString)) {
							temp.add(lItem);
						}
					}
				}
				results.values = temp;
				results.count = temp.size();

				return results;
			}
		};
		return contactFilter;
	}

	@Override
	public Object getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever filtering reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row carries its holder in its tag, so only new rows are inflated and searched
		// for their child views.
		final Contact contact = mContacts.get(position);
		ViewHolder holder;
		View row = convertView;
		if (row == null) {
			row = mLayoutInflater.inflate(R.layout.row_credit_transfer_contact_selcetion, null);
			holder = new ViewHolder();
			holder.contactLayout = (RelativeLayout) row.findViewById(R.id.home_edit_group_main_row_contact_container);
			holder.contactNameTv = (ZalteriaTextView) row.findViewById(R.id.home_edit_group_main_row_contactname);
			holder.contactNumberTv = (ZalteriaTextView) row.findViewById(R.id.home_edit_group_subrow_number);
			holder.dynamicLayout = (LinearLayout) row.findViewById(R.id.home_edit_group_main_row_dynamiclayout);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// The SDK is read once per contact id until clearCache. A null result is stored too, but
		// get then returns null again, so it is reread on the next bind.
		List<ContactIdentifier> identifierList = mIdentifierListCache.get(contact.getContactId());
		if (identifierList == null) {
			identifierList = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
			mIdentifierListCache.put(contact.getContactId(), identifierList);
		}
		// Example: identifiers [phone P, Zalteria Z1, phone Q, Zalteria Z2] for a Zalteria user
		// give main identifier Z1 and sub-rows Z1 and Z2, each after a divider. For a contact who
		// is not a Zalteria user, the main identifier is P and the sub-rows are the same.
		if (identifierList != null && identifierList.size() > 0) {
			ContactIdentifier cachedIdentifier = mIdentifierCache.get(contact.getContactId());
			boolean identifierNotFound = (cachedIdentifier == null);
			if (identifierNotFound) {

				// Prefer a Zalteria identifier, otherwise fall back to the first one.
				if (contact.isZalteriaUser()) {
					for (int i = 0; i < identifierList.size(); i++) {
						if (identifierList.get(i).isZalteria()) {
							cachedIdentifier = identifierList.get(i);
							break;
						}

					}
					// For a Zalteria user with no Zalteria identifier this stores null, which is
					// replaced by the first entry just below.
					mIdentifierCache.put(contact.getContactId(), cachedIdentifier);
				}

				if (cachedIdentifier == null) {
					cachedIdentifier = identifierList.get(0);
					mIdentifierCache.put(contact.getContactId(), cachedIdentifier);
				}
			}
			holder.contactLayout.setTag(cachedIdentifier);
			holder.contactNameTv.setText(contact.getDisplayName());

			holder.contactNumberTv.setText(cachedIdentifier.getValue());
			// Clears the sub-rows left over from whichever contact this recycled row showed
			// before.
			holder.dynamicLayout.removeAllViews();
			holder.contactLayout.setOnClickListener(new CreditTransferAdapterClickListener(cachedIdentifier, contact
					.getDisplayName()));

			if (identifierList.size() > 0) {
				// Starts at 1, so entry 0 never becomes a sub-row. Non-Zalteria entries after it are
				// not listed at all.
				for (int i = 1; i < identifierList.size(); i++) {
					if (identifierList.get(i).isZalteria()) {
						holder.dynamicLayout.addView(getDottedDivider());
						holder.dynamicLayout.addView(getSubRow(identifierList.get(i), contact.getDisplayName()));
					}
				}
			}
		}

		return row;
	}

	/**
	 * This method calls an async task to load contact details.
	 */
	public void loadContactDetails() {
		// Fills the same static caches in the background, so later getView calls find the
		// identifiers already read.
		new LoadContactDetailAsyncTask().execute();
	}

	/**
	 * Both lists receive the same entries; null leaves both empty.
	 */
	public void setValues(ArrayList<Contact> items) {
		mContacts.clear();
		mOrginalContacts.clear();
		if (items != null) {
			mContacts.addAll(items);
			mOrginalContacts.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void updateOrginals() {
		// Restores the full list after a search by copying the saved originals back into the shown
		// list.
		mContacts.clear();
		if (mOrginalContacts != null && mOrginalContacts.size() > 0) {
			mContacts.addAll(mOrginalContacts);
		}
		notifyDataSetChanged();
	}

	private class LoadContactDetailAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Only contacts from queryAllFreeContacts are prefetched; a null cursor ends the task
			// with nothing cached.
			final Cursor cursor = ZalteriaSDK.getContactsManager().queryAllFreeContacts();
			if (cursor == null) {
				return null;
			}

			for (int i = 0, j = cursor.getCount(); i < j; i++) {
				cursor.moveToPosition(i);
				final Contact contact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
				List<ContactIdentifier> identifierList = mIdentifierListCache.get(contact.getContactId());
				// A contact whose identifier list is already cached is skipped entirely, including
				// the main-identifier choice, which getView then makes on demand.
				if (identifierList == null) {

					identifierList = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
					mIdentifierListCache.put(contact.getContactId(), identifierList);
					if (identifierList != null && identifierList.size() > 0) {
						ContactIdentifier cachedIdentifier = mIdentifierCache.get(contact.getContactId());
						boolean identifierNotFound = (cachedIdentifier == null);
						if (identifierNotFound) {

							// Prefer a Zalteria identifier, otherwise fall back to the first one.
							if (contact.isZalteriaUser()) {
								for (int i1 = 0; i1 < identifierList.size(); i1++) {
									if (identifierList.get(i1).isZalteria()) {
										cachedIdentifier = identifierList.get(i1);
										break;
									}

								}
								mIdentifierCache.put(contact.getContactId(), cachedIdentifier);
							}

							if (cachedIdentifier == null) {
								cachedIdentifier = identifierList.get(0);
								mIdentifierCache.put(contact.getContactId(), cachedIdentifier);
							}
						}
					}
				}

			}
			cursor.close();
			return null;
		}

	}

	/**
	 * Holds the child views of one recycled row, found once when the row is inflated.
	 */
	private static class ViewHolder {
		RelativeLayout contactLayout;

		ZalteriaTextView contactNameTv;

		ZalteriaTextView contactNumberTv;

		LinearLayout dynamicLayout;

	}

	public interface OnAdapterListener {
		void onItemSelected(ContactIdentifier identifier, String contactName);
	}

	class CreditTransferAdapterClickListener implements View.OnClickListener {

		private ContactIdentifier mIdentifier;
		private String mName;

		public CreditTransferAdapterClickListener(ContactIdentifier identifier, String pName) {
			mIdentifier = identifier;
			mName = pName;
		}

		@Override
		public void onClick(View view) {
			// Reports the identifier and name captured when the row or sub-row was bound.
			mAdapterListener.onItemSelected(mIdentifier, mName);
		}
	}

}
