/*
 * Shows a title-less dialog with a call button for the dialled number and a list of other numbers
 * found for it. The number and name come from the arguments built by getBundle, and onAttach reads
 * them back. Once the view exists, onViewCreated asks the contacts manager in the background for
 * contacts matching that number, and onGotContacts turns their identifiers into rows of the
 * private adapter on the UI thread. The call button and each row call VykeUtils.makeCall with the
 * stored name and then dismiss. Detaching tells the host activity through
 * ZalteriaDialogCancelListener.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks.ListCallback;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.List;

public class FreeCallFailDialogFragment extends DialogFragment {

	private Activity mActivity;
	private ListView mListView;
	
	private DialogListAdapter mDialogListAdapter;
	private static final String INTENT_NAME = "name";
	private static final String INTENT_PHONE_NUMBER = "phone_number";

	private String calledNumber;
	private String mCalleName;
	private ZalteriaButton btnCancel;
	
	/**
	 * Builds the arguments this fragment expects, under the same keys onAttach reads. A null
	 * number is stored as given; it leaves calledNumber empty, so onViewCreated starts no lookup.
	 */
	public static Bundle getBundle(String number, String name) {
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_PHONE_NUMBER, number);
		bundle.putString(INTENT_NAME, name);
		return bundle;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		Bundle bundle = getArguments();
		if (bundle != null) {
			calledNumber = bundle.getString(INTENT_PHONE_NUMBER);
			mCalleName = bundle.getString(INTENT_NAME);
		}
		mDialogListAdapter = new DialogListAdapter(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {;
		super.onCreate(savedInstanceState);
		this.setShowsDialog(true);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the DialogFragment puts the view in its own window.
		View v = inflater.inflate(R.layout.free_call_fail_dialog, null);

		mListView = (ListView) v.findViewById(R.id.listView);
		mListView.setAdapter(mDialogListAdapter);
		
		btnCancel =  (ZalteriaButton)v.findViewById(R.id.btnCancel);
		Button btnFree = (ZalteriaButton)v.findViewById(R.id.btnFree);
		
		btnFree.setText(VykeUtils.getString(R.string.COMMON_call_type_voca_free));

		VykeUtils.setBackgroundCompat(btnFree , new ButtonDrawable(mActivity).getStateDrawable());
		btnFree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Calls the dialled number with false as the last flag, while list rows pass true.
				VykeUtils.makeCall(mActivity, calledNumber, mCalleName, false);
				dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}

		});
		return v;
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// The host activity must implement ZalteriaDialogCancelListener, or this cast throws
		// ClassCastException on every detach.
		super.onDetach();
		((ZalteriaDialogCancelListener) mActivity).onFinishDialog();
	}

	/**
	 * Holds the number strings shown as rows. It starts empty, and setNumbers replaces the whole
	 * list.
	 */
	private class DialogListAdapter extends BaseAdapter {
		private ArrayList<String> numbers = new ArrayList<String>();
		private LayoutInflater mInflater;

		public DialogListAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return numbers.size();
		}

		@Override
		public Object getItem(int position) {
			return numbers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dialog_free_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.imbBtnIcon = (ImageButton) convertView.findViewById(R.id.imbBtnIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row background depends on position. A single row gets the left-padding drawable;
			// otherwise the first row gets top, the last gets bottom, and middle rows get the
			// plain colour. With three rows, positions 0, 1 and 2 get top, colour and bottom.
			if (getCount() == 1) {
				holder.imbBtnIcon.setBackgroundResource(R.drawable.alert_free_list_item_left_padding);
			} else if (position == 0) {
				holder.imbBtnIcon.setBackgroundResource(R.drawable.alert_free_list_item_top_padding);
			} else if (position == getCount() - 1) {
				holder.imbBtnIcon.setBackgroundResource(R.drawable.alert_free_list_item_bottom_padding);
			} else {
				holder.imbBtnIcon.setBackgroundResource(R.color.call_fail_alert_free_list_image_bg);
			}
			// Set after the background on every bind, so recycled rows get the same padding;
			// setPadding takes pixels.
			holder.imbBtnIcon.setPadding(0, 10, 0, 10);

			holder.title.setText(numbers.get(position));

			// A new listener on each bind, so a recycled row calls the number it shows now, not
			// the one it showed before.
			convertView.setOnClickListener(new OnItemClickListener(numbers.get(position)));
			return convertView;
		}

		/**
		 * Keeps the caller's list without copying it and redraws the ListView. It must run on the
		 * UI thread, as onGotContacts does.
		 */
		public void setNumbers(ArrayList<String> cnums) {
			this.numbers = cnums;
			notifyDataSetChanged();
		}

		class ViewHolder {
			TextView title;
			ImageButton imbBtnIcon;
		}
		
		private class OnItemClickListener implements View.OnClickListener {
			private String mNumber;
			
			public OnItemClickListener(String number) {
				mNumber = number;
			}
			
			@Override
			public void onClick(View v) {
				// Calls the alternative number but keeps the original callee name, with true as
				// the last flag.
				VykeUtils.makeCall(mActivity, mNumber, mCalleName, true);
				dismiss();
			}
		}
	}

	/**
	 * Contract the host activity fulfils; onDetach casts the activity to it and calls
	 * onFinishDialog.
	 */
	public interface ZalteriaDialogCancelListener {
		public void onFinishDialog();
	}

	/**
	 * May be called from any thread, so the adapter is only touched on the UI thread. A null or
	 * empty result leaves the current rows in place. Only isZalteriaUser contacts whose identifiers
	 * are isZalteria with a non-empty getValue add rows, and duplicates are kept. For example, two
	 * matches with one such identifier each give two rows.
	 */
	public void onGotContacts(final List<Contact> list) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (list != null && list.size() > 0) {
					final ArrayList<String> numbers = new ArrayList<String>();
					for (int i = 0; i < list.size(); i++) {
						Contact c = list.get(i);
						if (c.isZalteriaUser()) {
							List<ContactIdentifier> ids = ZalteriaSDK
									.getContactsManager()
									.readIdentifiersOfContact(c);
							if (ids != null && ids.size() > 0) {
								for (int j = 0; j < ids.size(); j++) {
									ContactIdentifier ci = ids.get(j);
									if (ci != null && ci.isZalteria()) {
										String number = ci.getValue();
										if(!TextUtils.isEmpty(number)){
											numbers.add(number);
										}
									}
								}
							}
						}
					}
					mDialogListAdapter.setNumbers(numbers);
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// No lookup runs for a null or empty number, and the list stays empty.
		if (!TextUtils.isEmpty(calledNumber)) {
			ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumberInBackground(calledNumber, new ListCallback<Contact>() {

				@Override
				public void onSuccess(List<Contact> objects) {
					onGotContacts(objects);
				}

				// Errors are ignored, so the list stays empty and nothing is shown to the user.
				@Override
				public void onError(int code, String message) {

				}
			});
		}
	}
}
