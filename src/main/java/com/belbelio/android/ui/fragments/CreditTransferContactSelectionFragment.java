/*
 * Shows the device's contacts in a searchable list so the user can pick who receives a credit
 * transfer. onCreateView builds the list and its adapter. onViewCreated wires the search field and
 * cancel button, then starts the all-contacts loader. onLoadFinished turns the cursor rows into
 * Contact objects for the adapter. Typing filters through the adapter's own filter, and picking a
 * contact opens the next screen with a bundle built by CreditTransferFragment.getBundle. A local
 * broadcast receiver, registered in onAttach and removed in onDetach, finishes the host activity
 * when the transfer screen broadcasts INTENT_FILTER_CLOSE_SCREEN.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.ui.activity.CreditTransferContactSelectionAdapter;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

public class CreditTransferContactSelectionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, CreditTransferContactSelectionAdapter.OnAdapterListener {

    private static final String TAG = CreditTransferContactSelectionFragment.class.getSimpleName();
    /**
     * Action string that CreditTransferFragment.closeContactSelectionScreen broadcasts and
     * TransferCompleteListener listens for, so both classes must keep using this one constant.
     */
    public static final String INTENT_FILTER_CLOSE_SCREEN = "intent_filter_close_screen";

    // Loader IDs
    private static final int LOADER_ID_ALL_CONTACTS = 1;
    private static final int LOADER_ID_SEARCH = 2;

    private ZalteriaButton mCancelButton;
    private ZalteriaEditText mSearchView;

    public CreditTransferContactSelectionAdapter mAdapter;
    private ListView mListView;

    /**
     * On the close-screen broadcast it finishes the hosting activity, so the picker goes away
     * together with the transfer screen.
     */
    private BroadcastReceiver TransferCompleteListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intentData) {
           getActivity().finish();

        }
    };

    /**
     * Needs mSearchView's window token, so it only works after onCreateView has assigned the
     * field; HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mLayoutInflater = LayoutInflater.from(activity);
        // LocalBroadcastManager delivers only within this process, and the matching unregister is
        // in onDetach with the same receiver instance.
        LocalBroadcastManager.getInstance(activity).registerReceiver(TransferCompleteListener,
                new IntentFilter(INTENT_FILTER_CLOSE_SCREEN));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the XML root's layout params are not resolved against
        // the container; the SuppressLint annotation silences that lint warning.
        final View view = inflater.inflate(R.layout.fragment_credit_transfer_contact_selection, null);

        mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);
        mListView = (ListView) view.findViewById(R.id.list);
        // Passing this as the listener is how taps in the list reach onItemSelected.
        mAdapter = new CreditTransferContactSelectionAdapter(mActivity, this);
        mAdapter.loadContactDetails();
        mListView.setAdapter(mAdapter);
        mListView.setTextFilterEnabled(true);
        mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        // The cancel button starts hidden, and the search text watcher shows it once characters
        // are typed.
        mCancelButton.setVisibility(View.GONE);
        return view;
    }

    private void initData() {
        // initLoader reuses an existing loader with this ID and redelivers its last cursor, for
        // example after a configuration change. It must run after mAdapter exists, because
        // onLoadFinished writes into it.
        getLoaderManager().initLoader(LOADER_ID_ALL_CONTACTS, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_ALL_CONTACTS:
                return new ContactCursorLoader(LOADER_ID_ALL_CONTACTS, mActivity);
            case LOADER_ID_SEARCH:
                // The filter text is captured once, when the loader is created, so later edits do
                // not reach a loader that already exists.
                final String filter = mSearchView.getText().toString();
                return new ContactCursorLoader(id, mActivity, filter);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each load replaces the adapter's values with a fresh list, and a null or empty cursor
        // leaves the adapter with an empty list.
        ArrayList<Contact> contacts = new ArrayList<>();

        if (data != null && data.getCount() > 0) {
            int count = data.getCount();
            int i = 0;
            while (i < count) {
                // readContactFromCursor reads the current row, so the cursor is positioned first;
                // rows it cannot turn into a Contact are skipped, so 5 rows with 1 unreadable give
                // 4 contacts.
                data.moveToPosition(i);
                Contact con = ZalteriaSDK.getContactsManager().readContactFromCursor(data);
                if (con != null) {
                    contacts.add(con);
                }
                i++;
            }
        }
        mAdapter.setValues(contacts);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In onTextChanged, count is the number of characters inserted and before the
                // number replaced, so when both are 0 nothing changed and filtering is skipped.
                if (count == 0 && before == 0)
                    return;
                else if (count == 0) {
                    // count 0 with before > 0 is a pure deletion; the button is hidden once the field is empty.
                    if (s.length() == 0 && mCancelButton.getVisibility() == View.VISIBLE) {
                        mCancelButton.setVisibility(View.GONE);
                    }
                } else {
                    // Any insertion shows the cancel button, even typing a single space.
                    if (mCancelButton.getVisibility() == View.GONE) {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }
                }

                // The text is trimmed, so "ann " filters by "ann", while "  " restores the full
                // list through updateOrginals.
                if (s.toString().trim().length() > 0)
                    mAdapter.getFilter().filter(s.toString().trim());
                else
                    mAdapter.updateOrginals();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires the watcher above as a deletion to an empty field, which hides
                // the button and restores the full list; on an already empty field the watcher
                // returns early.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                mListView.setVisibility(View.VISIBLE);
                // Focus moves to the list so the search field no longer holds it after the
                // keyboard is hidden.
                mListView.requestFocus();

            }
        });
        initData();
    }

    @Override
    public void onItemSelected(ContactIdentifier identifier, String contactName) {
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), 32);
        // The name and identifier value go under the keys of CreditTransferFragment.getBundle.
        // This activity stays open until the close-screen broadcast arrives.
        intent.putExtras(CreditTransferFragment.getBundle(contactName, identifier.getValue()));
        startActivity(intent);

    }

    /**
     * A static class cannot see the fragment, so the loader keeps its own ID to choose the query
     * in loadInBackground; mSearch stays null when built with the two-argument constructor.
     */
    private static class ContactCursorLoader extends CursorLoader {
        private int id;
        private String mSearch;

        public ContactCursorLoader(int id, Context context) {
            super(context);
            this.id = id;
        }

        public ContactCursorLoader(int id, Context context, String search) {
            super(context);
            this.id = id;
            mSearch = search;
        }

        @Override
        public Cursor loadInBackground() {
            switch (id) {
                case LOADER_ID_ALL_CONTACTS:
                    return ZalteriaSDK.getContactsManager().queryAllFreeContacts();
                case LOADER_ID_SEARCH:
                    return ZalteriaSDK.getContactsManager().queryContactsMatchingName(ContactsManager.ContactFilter.ZKUser, mSearch);
            }
            // Any other ID yields a null cursor, which onLoadFinished turns into an empty list.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdapter is only created in onCreateView, so it can still be null if no view was ever
        // built.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This pairs with the registration in onAttach; skipping it would keep the receiver
        // registered after the fragment has gone.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(TransferCompleteListener);
    }
}
