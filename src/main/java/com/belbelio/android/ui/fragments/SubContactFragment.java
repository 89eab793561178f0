/*
 * Shows one contact list (all, free, international or a single group), chosen by the fragment
 * arguments that onAttach reads before any view or loader is made. The contacts come from a
 * CursorLoader subclass, which picks its query from the loader id and the fields fixed when it is
 * built. onLoadFinished turns each cursor into letter sections and picks a plain or sectioned
 * adapter. Typing in the search field restarts the search loader, and clearing it restarts the
 * screen's own loader. Contact-change callbacks and broadcasts reload the list at once while the
 * fragment is resumed; while it is paused they only set a flag that onResume acts on. The alpha
 * overlay, the dictionary index list and the credit banner are shown or hidden around these loads.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.content.Loader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.belbelio.android.app.AppState;
import com.belbelio.android.contract.UserCreditListener;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.ContactsListAdapter;
import com.belbelio.android.ui.adapter.ContactsListAdapter.ContactItemSelectedListener;
import com.belbelio.android.ui.adapter.DictionaryAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter.Section;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache.ImageCacheParams;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.FastSearchListView.OnSectionMoveListener;
import com.belbelio.android.widget.MultiSwipeRefreshLayout;
import com.belbelio.android.widget.ZalteriaAlphaGridView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.ContactsManager.ContactChangedCallback;
import com.zalteria.sdk.android.ContactsManager.ContactFilter;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;

import java.util.ArrayList;
import java.util.List;

public class SubContactFragment extends BaseFragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, OnSectionMoveListener, UserCreditListener, ContactItemSelectedListener, ZalteriaAlphaGridView.OnAlphaClickListener {

    /**
     * Its query depends only on the loader id and the fields set by the constructor, so a new
     * search text or group needs a new instance; that is why callers use restartLoader, since
     * initLoader would reuse the loader already kept under that id.
     */
    private static class ContactCursorLoader extends androidx.loader.content.CursorLoader {

        /**
         * Defaults to true, so the group constructor, which never sets it, keeps the SIM
         * behaviour; only the free and search branches read it.
         */
        private boolean mIsSimContact = true;

        /**
         * Set only by the search constructor and read only by the search branch; it stays null in
         * the other loaders.
         */
        private CONTACT_SCREEN currentScreen;

        private int id;

        private String searchText;

        /**
         * Meaningful only for the group loader id; the other constructors leave it at 0.
         */
        private long groupId;

        /**
         * Used by onCreateLoader only for LOADER_ID_GROUP_CONTACTS.
         */
        public ContactCursorLoader(int loaderId, long groupId, Context context) {
            super(context);
            id = loaderId;
            this.groupId = groupId;
        }

        /**
         * Used for the all, free and international ids, which need no search text or group.
         */
        public ContactCursorLoader(int loaderId, Context context, boolean isSimContact) {
            super(context);
            id = loaderId;
            mIsSimContact = isSimContact;
        }

        /**
         * Used only for LOADER_ID_SEARCH_CONTACTS, with the search field text captured when the
         * loader is created.
         */
        public ContactCursorLoader(int loaderId, String query, Context context,
                CONTACT_SCREEN contactScreen, boolean isSimContact) {
            super(context);
            id = loaderId;
            searchText = query;
            currentScreen = contactScreen;
            mIsSimContact = isSimContact;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
        }

        /**
         * Runs on the loader's worker thread. An id that matches no case leaves the cursor null,
         * and onLoadFinished handles that like an empty result.
         */
        @Override
        public Cursor loadInBackground() {
            Cursor c = null;

            switch (id) {
                case LOADER_ID_ALL_CONTACTS:
                    c = ZalteriaSDK.getContactsManager().queryContacts();
                    break;
                case LOADER_ID_FREE_CONTACTS:
                    // A non-SIM free list reads profile contacts and passes null where the search
                    // branch passes the search text.
                    if (!mIsSimContact) {
                        c = InnerAPI.getContactsManager().queryAllProfileContacts(null);
                    } else {
                        c = ZalteriaSDK.getContactsManager().queryAllFreeContacts();
                    }
                    break;
                case LOADER_ID_INTERNATIONAL_CONTACTS:
                    c = InnerAPI.getContactsManager().queryInternationalContacts();
                    break;
                case LOADER_ID_SEARCH_CONTACTS:
                    // The international and free screens search within their own sets; ALL, GROUP
                    // and a null screen all fall to the name search in the final else.
                    if (currentScreen == CONTACT_SCREEN.INTERNATIONAL) {
                        c = InnerAPI.getContactsManager().queryInternationalContacts(searchText);
                    }
                    else if (currentScreen == CONTACT_SCREEN.FREE) {
                        if (!mIsSimContact) {
                            c = InnerAPI.getContactsManager().queryAllProfileContacts(searchText);
                        } else {
                            c = ZalteriaSDK.getContactsManager().queryContactsMatchingName(ContactFilter.ZKUser, searchText);
                        }
                    } else {
                        // for contact screen
                        c = ZalteriaSDK.getContactsManager().queryContactsMatchingName(searchText);
                    }
                    break;
                case LOADER_ID_GROUP_CONTACTS:
                    c = InnerAPI.getContactsManager().getAllContactsInList(groupId);
                    break;

            }
            return c;
        }

    }

    /**
     * Decides which loader id a screen uses, which banners and footer are shown, and whether
     * letter sections are built.
     */
    public enum CONTACT_SCREEN {
        ALL, INTERNATIONAL, FREE, GROUP
    }

    public enum ROW_ITEM {
        FREE, MESSAGE, PSTN, DETAIL
    }

    /**
     * The loader ids are consecutive, 1 to 5. They must stay distinct because LoaderManager keeps
     * one loader per id, and both onCreateLoader and loadInBackground switch on them.
     */
    private static final int LOADER_ID_ALL_CONTACTS = 1;

    private static final int LOADER_ID_FREE_CONTACTS = LOADER_ID_ALL_CONTACTS + 1;

    private static final int LOADER_ID_INTERNATIONAL_CONTACTS = LOADER_ID_FREE_CONTACTS + 1;

    private static final int LOADER_ID_GROUP_CONTACTS = LOADER_ID_INTERNATIONAL_CONTACTS + 1;

    private static final int LOADER_ID_SEARCH_CONTACTS = LOADER_ID_GROUP_CONTACTS + 1;

    private static final String TAG = SubContactFragment.class.getSimpleName();

    /**
     * Argument keys written by getBundle and read in onAttach.
     */
    public static final String INTENT_TITLE = "title";

    public static final String INTENT_SCREEN = "screen";

    public static final String GROUPID = "groupId";

    public static final String INTENT_IS_SIM_CONTACT = "is_sim_contacts";

    /**
     * Set in onAttach from the arguments. If no arguments or no screen were given it stays null,
     * and then initData starts no loader.
     */
    private CONTACT_SCREEN mCurrentScreen;

    /**
     * True only after a load of more than 30 rows that switched to the sectioned adapter;
     * hideAlphaView uses it to decide whether the index list comes back.
     */
    private boolean mNeedToShowDictionary;

    private ContactsListAdapter mContactAdapter;

    private View mGrayedOutView;

    /**
     * Last non-empty cursor of a non-group screen. The loader owns it and may close it, so the
     * cancel handler checks isClosed before it reads the count.
     */
    private Cursor mContactCursor;

    private SimpleSectionedListAdapter mParentAdapter;

    private FastSearchListView mDictionaryIndexList;

    private ZalteriaEditText mSearchView;

    /**
     * Rebuilt on every non-group load; each entry holds a letter and the cursor position of its
     * first row.
     */
    private List<Section> mSections;

    private LinearLayout mSearchLayout;

    /**
     * Starts true, so change events that arrive before the first onResume are deferred rather than
     * reloading.
     */
    private boolean mIsViewPaused = true;

    /**
     * -1 until onAttach reads the group id; the same -1 is used when the argument is missing.
     */
    private long groupId = -1L;

    private View contactScreenGrouplayout;

    private TextView mViewStubProgress;

    private TextView mViewStubText;

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    private ZalteriaListView mZalteriaListView;

    private ZalteriaAlphaGridView mAlphaGridView;

    private LinearLayout mAlphaLayout;

    private ZalteriaButton mCancelButton;

    /**
     * Set by makeCall and cleared in onResume, so the credit check runs once after returning from
     * a call.
     */
    private boolean mIsFromCall;

    private LinearLayout mInviteBanner;

    private ContactImageLoader mContactImgLoader;

    private static final boolean DBG = false;
    
    /**
     * Registered in onCreate and unregistered in onDestroy. It delegates to doWhenContactsChanged,
     * which switches to the UI thread, so the thread the callback arrives on does not matter.
     */
    private final ContactChangedCallback onContactsChangedListener = new ContactChangedCallback() {
        
        @Override
        public void onContactsChanged() {
            doWhenContactsChanged();
        }
    };

    private Handler mHandler;

    private RelativeLayout mCreditBannerView;

    private LinearLayout mCreditView;

    private ZalteriaButton mCreditAddBtn;

    /**
     * Registered in onAttach for the local new-contact action and unregistered in onDetach; it
     * takes the same deferred-or-immediate reload path as the SDK callback.
     */
    BroadcastReceiver mZalteriaNewContactReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            doWhenContactsChanged();
        }
    };

    /**
     * Set while paused when contacts change; onResume turns any number of such events into a
     * single reload and clears it.
     */
    private boolean mHasContactsChangedEvent;

    /**
     * Once true, showAlpha no longer opens the overlay on its own. onCreate sets it at once on
     * small screens, and a first load under 30 rows also sets it.
     */
    private boolean mIsAlphaShown = false;

    /**
     * On the group screen, onResume reloads once when this is true and then clears it.
     */
    private boolean needToUpdateForGroup = false;

    /**
     * Posted by showAlpha with a delay and removed by hideAlphaView and by search focus, so a
     * pending hide does not fire after the overlay was already dismissed.
     */
    private final Runnable RUNNABLE_TO_HIDE_ALPHA = new Runnable() {

        @Override
        public void run() {
            hideAlphaView();
        }
    };

    /**
     * Delay in milliseconds before the alpha overlay hides itself.
     */
    private static final int HIDE_APLHA_PROTECTION_TIME = 2000;

    /**
     * Defaults to true when the argument is missing. False switches the free screen to profile
     * contacts and makes every onResume reload it.
     */
    private boolean mIsSimContact = true;
    /**
     * Masks out the size bits of screenLayout; only a SMALL size returns false.
     */
    private boolean canShowAlphaView() {
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Runs on the UI thread: while paused it only records the change; otherwise it reloads through
     * resetData, which keeps any search text in effect.
     */
    private void doWhenContactsChanged() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mIsViewPaused) {
                    mHasContactsChangedEvent = true;
                } else {
                    resetData();
                }
            }
        });
    }

    /**
     * Has no SIM flag, so onAttach falls back to true for it.
     */
    public static Bundle getBundle(String title, CONTACT_SCREEN intentScreen, long id) {
        Bundle args = new Bundle();
        args.putString(INTENT_TITLE, title);
        args.putLong(GROUPID, id);
        args.putSerializable(INTENT_SCREEN, intentScreen);
        return args;
    }

    public static Bundle getBundle(String title, CONTACT_SCREEN intentScreen, long id,
            boolean isSImContact) {
        Bundle args = new Bundle();
        args.putString(INTENT_TITLE, title);
        args.putLong(GROUPID, id);
        args.putSerializable(INTENT_SCREEN, intentScreen);
        args.putBoolean(INTENT_IS_SIM_CONTACT, isSImContact);
        return args;
    }

    /**
     * Removes the pending hide first so it cannot run a second time. The index list returns only
     * if the last load used sections, and the search is cleared last.
     */
    private void hideAlphaView() {
        mHandler.removeCallbacks(RUNNABLE_TO_HIDE_ALPHA);
        mAlphaLayout.setVisibility(View.GONE);
        if (mNeedToShowDictionary) {
            mDictionaryIndexList.setVisibility(View.VISIBLE);
            mGrayedOutView.setVisibility(View.GONE);
        }
        resetSearch();
    }

    /**
     * Returns early when there is no activity; the window token comes from the search field.
     */
    private void hideKeyBoard() {
        if (mActivity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The empty view starts with the progress text shown and the message text hidden;
     * onLoadFinished hides the progress and sets the message.
     */
    private void initViewStub(View view) {
        ViewStub viewStub = (ViewStub) view.findViewById(android.R.id.empty);
        View emptyView = viewStub.inflate();
        mViewStubProgress = (TextView) emptyView
                .findViewById(R.id.contact_screen_viewstub_progress);
        mViewStubText = (TextView) emptyView.findViewById(R.id.contact_screen_viewstub_text);

        mZalteriaListView.setEmptyView(viewStub);
        mViewStubText.setVisibility(View.GONE);
    }

    /**
     * Setting mIsFromCall here is what makes the next onResume refresh or show the credit.
     */
    private void makeCall(String displayName, String phoneNumber, boolean isInternationCall) {
        mIsFromCall = true;
        VykeUtils.makeCall(mActivity, phoneNumber, displayName, isInternationCall);
    }

    private void makeCallFromGroup(ZKSubItemInContactGroup contact, boolean isInternationCall) {
        makeCall(contact.getName(), contact.getNumber(), isInternationCall);
    }

    @Override
    public void closeOpenedItem() {
        mZalteriaListView.closeOpenItems();
    }

    public int getSectionPosition(String title) {
        if (mSections == null) {
            return 0;
        }
        for (int i = 0; i < mSections.size(); i++) {
            Section section = mSections.get(i);
            if (section.getTitle().equalsIgnoreCase(title)) {
                return section.getSectionPosition();
            }
        }
        return 0;
    }

    @Override
    public boolean hasOpenedItem() {
        return mZalteriaListView.isAnyItemOpen();
    }

    /**
     * initLoader reuses a loader that already exists under the same id and hands back its data, so
     * calling this again does not query again; a null screen starts nothing.
     */
    public void initData() {

        if (mCurrentScreen == CONTACT_SCREEN.ALL) {
            getLoaderManager().initLoader(LOADER_ID_ALL_CONTACTS, null, this);
        }
        else if (mCurrentScreen == CONTACT_SCREEN.FREE) {
            getLoaderManager().initLoader(LOADER_ID_FREE_CONTACTS, null, this);
        }
        else if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
            getLoaderManager().initLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null,
                    this);
        }
        else if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            getLoaderManager().initLoader(LOADER_ID_GROUP_CONTACTS, null, this);
        }
    }

    /**
     * Calls the first Zalteria identifier of the contact. A contact without one, or with no
     * identifier list, is ignored.
     */
    @Override
    public void makeFreeCalls(Contact contactData) {
        if (contactData == null) {
            return;
        }

        ContactsManager manager = ZalteriaSDK.getContactsManager();
        List<ContactIdentifier> list = manager.readIdentifiersOfContact(contactData);

        if (list == null) {
            return;
        }
        // The loop stops at the first match, so the earliest qualifying identifier in list order
        // is called.
        ContactIdentifier appIdentifier = null;
        for (ContactIdentifier identifier : list) {
            if (identifier.isZalteria()) {
                appIdentifier = identifier;
                break;
            }
        }
        if (appIdentifier != null) {
            makeCall(contactData.getDisplayName(), appIdentifier.getValue(), false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registration for local broadcast
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VykeApplication.getInstance())
                .registerReceiver(mZalteriaNewContactReceiver,
                        new IntentFilter("com.belbelio._new_contact"));
        Bundle args = getArguments();
        if (args != null) {
            mCurrentScreen = (CONTACT_SCREEN) args.getSerializable(INTENT_SCREEN);
            // A missing group id becomes -1; a missing SIM flag becomes true.
            groupId = args.getLong(GROUPID, -1L);
            mIsSimContact = args.getBoolean(INTENT_IS_SIM_CONTACT, true);
        }
    }

    @Override
    public void onClickAlpha(String item) {
        if (mParentAdapter != null) {

            final int index = getSectionPosition(item);

            // From Lollipop on the list is positioned with the row at the top. Earlier versions
            // clear focus and post setSelection so it runs after the pending layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mZalteriaListView.setSelectionFromTop(index, 0);
            } else {
                mZalteriaListView.clearFocus();
                mZalteriaListView.post(new Runnable() {

                    @Override
                    public void run() {
                        mZalteriaListView.setSelection(index);
                    }
                });
            }

            hideAlphaView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mHandler = new Handler(Looper.getMainLooper());

        ZalteriaSDK.getContactsManager().registerContactChangedCallback(onContactsChangedListener);

        mContactImgLoader = new ContactImageLoader(getActivity(), 75) {
        };

        ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "voca");
        cacheParams.setMemCacheSizePercent(0.6f);
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(),
                cacheParams);

        // On small screens the overlay is marked as already shown, so showAlpha never opens it
        // there.
        if (!canShowAlphaView()) {
            mIsAlphaShown = true;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        String query = null;
        switch (id) {
            case LOADER_ID_ALL_CONTACTS:
                loader = new ContactCursorLoader(id, mActivity, mIsSimContact);
                break;
            case LOADER_ID_FREE_CONTACTS:
                loader = new ContactCursorLoader(id, mActivity, mIsSimContact);
                break;
            case LOADER_ID_INTERNATIONAL_CONTACTS:
                loader = new ContactCursorLoader(id, mActivity, mIsSimContact);
                break;
            case LOADER_ID_GROUP_CONTACTS:
                loader = new ContactCursorLoader(id, groupId, mActivity);
                break;
            case LOADER_ID_SEARCH_CONTACTS:
                // mSearchView must exist here; search loaders only start from the text watcher,
                // cancel or resetData, after the view is created.
                query = mSearchView.getText().toString();
                loader = new ContactCursorLoader(id, query, mActivity, mCurrentScreen, mIsSimContact);
                break;
        }
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            inflater.inflate(R.menu.menu_contact_detail, menu);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, which is why the lint warning is suppressed.
        View view = inflater.inflate(R.layout.contacts_screen, null);
        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mInviteBanner = (LinearLayout) view.findViewById(R.id.home_invite_banner);
        // The invite banner is shown only on the free and all screens.
        if (mCurrentScreen == CONTACT_SCREEN.FREE || mCurrentScreen == CONTACT_SCREEN.ALL) {
            mInviteBanner.setVisibility(View.VISIBLE);
        } else {
            mInviteBanner.setVisibility(View.GONE);
        }
        mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);
        mAlphaGridView = (ZalteriaAlphaGridView) view.findViewById(R.id.alpha_grid);
        mAlphaGridView.setOnItemClickListener(this);
        mAlphaLayout = (LinearLayout) view.findViewById(R.id.alpha_layout);
        mAlphaLayout.setVisibility(View.GONE);
        mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        mSearchLayout = (LinearLayout) view.findViewById(R.id.searchView);
        mZalteriaListView = (ZalteriaListView) view.findViewById(R.id.contact_screen_list);
        mSwipeRefreshLayout.setSwipeableChildren(R.id.contact_screen_list);
        // Asks the SDK to sync, then stops the spinner after a fixed 3000 ms, not when the sync
        // ends; new rows reach the list only through a reload, for example from the change
        // callback or broadcast.
        mSwipeRefreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ZalteriaSDK.getContactsManager().forceSyncContact();

                // A Handler built with no looper uses the current thread's looper, which is the UI
                // thread for this refresh callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        if (mContactAdapter != null) {
                            mContactAdapter.notifyDataSetChanged();
                        }
                    }
                }, 3000);
            }
        });

        mZalteriaListView.setSwipeMode(3);
        mZalteriaListView.setSwipeActionLeft(0);

        // In dual pane the width is only known after layout, so the offset is posted. Otherwise it
        // is the screen width in pixels minus the delete button width; for example 360 dp at
        // density 2 gives 720 px minus that width.
        if (mActivity instanceof MainMenuItemsActivity) {
            if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                view.post(new Runnable() {

                    @Override
                    public void run() {
                        mZalteriaListView.setOffsetLeft(view.getMeasuredWidth()
                                - VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
                    }
                });
            } else {
                mZalteriaListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp()) -
                        VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
            }
        } else {
            mZalteriaListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp()) -
                    VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
        }
        mZalteriaListView.setAnimationTime(200);

        // Tells the adapter when the list starts or stops moving. mContactAdapter is only created
        // in onViewCreated, but these callbacks come only once the list is scrolled.
        mZalteriaListView.setScrollStateListener(new ZalteriaListView.ScrollStateListener() {
            @Override
            public void scrollStateIdle() {
                mContactAdapter.listMovingStoped();
            }

            @Override
            public void scrollStateFling() {
                mContactAdapter.listMoving();
            }

            @Override
            public void scrollStateTouchScroll() {
                mContactAdapter.listMoving();
            }
        });

        mDictionaryIndexList = (FastSearchListView) view.findViewById(R.id.list_dictionary);

        mCreditBannerView = (RelativeLayout) view.findViewById(R.id.creditBannerView);
        // The banner container is visible, but its credit view stays hidden until
        // startCreditLowAnimation shows it.
        mCreditBannerView.setVisibility(View.VISIBLE);
        mCreditView = (LinearLayout) view.findViewById(R.id.home_credit_view);
        mCreditView.setVisibility(View.GONE);
        mCreditAddBtn = (ZalteriaButton) view.findViewById(R.id.btnAdd);
        mCreditAddBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCreditFragment();
            }
        });
        mGrayedOutView = view.findViewById(R.id.list_gray);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZalteriaSDK.getContactsManager().unregisterContactChangedCallback(onContactsChangedListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregister the local broadcast receivers.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VykeApplication.getInstance()).unregisterReceiver(
                mZalteriaNewContactReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mContactAdapter.swapCursor(null);
    }

    @Override
    public void onMove(int positionToMove) {
        mZalteriaListView.setSelection(positionToMove);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return false;
        }
        item.getOrder();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsViewPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsViewPaused = false;
        mCreditView.setVisibility(View.GONE);
        if (mIsFromCall && mCurrentScreen != CONTACT_SCREEN.GROUP) {
            mIsFromCall = false;
            if (AppState.getInstance().isCreditChanged()) {
                VykeUtils.refreshCreditBalance();
            } else {
                setUserCredit(AppState.getInstance().creditAmount,
                        AppState.getInstance().creditDisplay);
            }
        }

        // The conditions below are merged so that at most one reload runs. For example, two change
        // events while paused plus a group update still give one resetData.
        boolean doRefresh = false;

        if (mCurrentScreen == CONTACT_SCREEN.GROUP && needToUpdateForGroup) {
            doRefresh = true;
            needToUpdateForGroup = false;
        }

        if (mHasContactsChangedEvent) {
            doRefresh = true;
            mHasContactsChangedEvent = false;
        }

        // A non-SIM free screen reloads on every resume, whatever the flags say.
        if (doRefresh || (!mIsSimContact && mCurrentScreen == CONTACT_SCREEN.FREE)) {
            resetData();
        }
    }

    /**
     * restartLoader throws away the old loader and builds a new one, so the query runs again.
     * Non-empty search text wins over the screen's own list.
     */
    private void resetData() {
        if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getText())) {
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_CONTACTS, null, this);
        }
        else if (mCurrentScreen == CONTACT_SCREEN.ALL) {
            getLoaderManager().restartLoader(LOADER_ID_ALL_CONTACTS, null, this);
        }
        else if (mCurrentScreen == CONTACT_SCREEN.FREE) {
            getLoaderManager().restartLoader(LOADER_ID_FREE_CONTACTS, null, this);
        }
        else if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
            getLoaderManager().restartLoader(LOADER_ID_INTERNATIONAL_CONTACTS, null, this);
        }
        else if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            getLoaderManager().restartLoader(LOADER_ID_GROUP_CONTACTS, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reloads the group list: it restarts the loader if one exists, otherwise it starts one with
     * initLoader.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intentData) {

            // Refresh the group contacts list.

            androidx.loader.app.LoaderManager loaderManager = getLoaderManager();

            Loader<Cursor> loader = loaderManager.getLoader(LOADER_ID_GROUP_CONTACTS);

            if (loader != null) {
                loaderManager.restartLoader(LOADER_ID_GROUP_CONTACTS, null, SubContactFragment.this);
                return;
            }

            loaderManager.initLoader(LOADER_ID_GROUP_CONTACTS, null, SubContactFragment.this);
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mCurrentScreen == CONTACT_SCREEN.FREE || mCurrentScreen == CONTACT_SCREEN.ALL) {

            InviteHelper.addInviteBanner(mInviteBanner, this);

            // in dual pane mode reduce text size
            if (mActivity instanceof MainMenuItemsActivity
                    && ((MainMenuItemsActivity) mActivity).isDualPane()) {
                // The text view may be missing from the banner, so it is checked for null before
                // the smaller 16 sp size is set.
                ZalteriaTextView inviteText = (ZalteriaTextView) mInviteBanner.findViewById(
                        R.id.tv_invite_text);
                if (inviteText != null) {
                    inviteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }
            }
        }

        mContactAdapter = new ContactsListAdapter(mActivity, null, true, mCurrentScreen, this);
        mParentAdapter = new SimpleSectionedListAdapter(mActivity, mContactAdapter);
        mDictionaryIndexList
                .setAdapter(new DictionaryAdapter(mActivity, 0,
                        mParentAdapter));
        mDictionaryIndexList.setListSeectionListoner(this);
        mDictionaryIndexList.setVisibility(View.GONE);

        contactScreenGrouplayout = view.findViewById(R.id.contact_screen_grouplayout);

        initViewStub(view);

        // With four screen values, this footer is added only for the international screen, or when
        // no screen was given.
        if (mCurrentScreen != CONTACT_SCREEN.GROUP
                && mCurrentScreen != CONTACT_SCREEN.FREE
                && mCurrentScreen != CONTACT_SCREEN.ALL) {
            LayoutInflater mInflater =
                    (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = mInflater.inflate(R.layout.list_invite_more_footer, null, false);
            ZalteriaTextView footerInviteBtn = (ZalteriaTextView) footerView
                    .findViewById(R.id.footer_invite_to_application);

            // The footer text depends on whether the active profile is a SIM profile; the SIM text
            // has the app name formatted into it.
            if (ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile()) {
                String text = VykeUtils.getString(R.string.COMMON_Invite_contacts_to_app);
                footerInviteBtn.setText(String.format(text, VykeUtils.getAppName()));
            } else {
                footerInviteBtn.setText(VykeUtils.getString(R.string.COMMON_ShareMy_Number));
            }

            mZalteriaListView.addFooterView(footerView);

            footerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showInviteMoreDialog();
                }
            });
        }

        // Ignored while mCanDoActionOnFocus is false, during the 500 ms after the page becomes
        // visible, so focus changes made then do not toggle the cancel button or the index list.
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!mCanDoActionOnFocus) {
                    return;
                }

                // Gaining focus cancels the pending auto-hide and closes the alpha overlay; losing
                // focus brings the index list back.
                if (hasFocus) {
                    mHandler.removeCallbacks(RUNNABLE_TO_HIDE_ALPHA);
                    mCancelButton.setVisibility(View.VISIBLE);
                    mDictionaryIndexList.setVisibility(View.GONE);
                    if (mAlphaLayout.getVisibility() == View.VISIBLE) {
                        mAlphaLayout.setVisibility(View.GONE);
                    }
                } else {
                    mCancelButton.setVisibility(View.GONE);
                    mDictionaryIndexList.setVisibility(View.VISIBLE);
                }

            }

        });
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When before and count are both 0 no characters changed, for example setText("")
                // on an empty field, so no reload is started.
                if (count == 0 && before == 0) {
                    return;
                }
                androidx.loader.app.LoaderManager loaderManager = getLoaderManager();
                int loaderId = 0;
                // Empty text returns to the screen's own loader. Any text restarts the search
                // loader, which reads the current text; typing "ab" restarts it twice, with "a"
                // and then with "ab".
                if (TextUtils.isEmpty(s)) {
                    if (mCurrentScreen == CONTACT_SCREEN.ALL) {
                        loaderId = LOADER_ID_ALL_CONTACTS;
                    }
                    else if (mCurrentScreen == CONTACT_SCREEN.FREE) {
                        loaderId = LOADER_ID_FREE_CONTACTS;
                    }
                    else if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
                        loaderId = LOADER_ID_INTERNATIONAL_CONTACTS;
                    }
                    else if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
                        loaderId = LOADER_ID_GROUP_CONTACTS;
                    }
                    mGrayedOutView.setVisibility(View.GONE);
                } else {
                    mGrayedOutView.setVisibility(View.GONE);
                    loaderId = LOADER_ID_SEARCH_CONTACTS;
                }
                loaderManager.restartLoader(loaderId, null, SubContactFragment.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Keeps the soft keyboard hidden when the screen opens, so the search field does not open
        // it.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The group screen has no search bar. Its group layout is kept invisible, not gone, so it
        // still takes up space.
        if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            mSearchLayout.setVisibility(View.GONE);
            contactScreenGrouplayout.setVisibility(View.INVISIBLE);
            LinearLayout groupChat = (LinearLayout) view
                    .findViewById(R.id.contact_screen_groupchat);
            groupChat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            LinearLayout conferenceCall = (LinearLayout) view
                    .findViewById(R.id.contact_screen_conferencecall);
            conferenceCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
        // Clearing the text triggers the watcher, which restarts the screen's own loader. The
        // adapter chosen here depends on the previous cursor: more than 30 rows restores the
        // sectioned adapter and index list.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mZalteriaListView == null) {
                    return;
                }
                if (mSearchView != null) {
                    mSearchView.setText("");
                }
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();

                if (mViewStubText != null && mViewStubText.getVisibility() == View.VISIBLE) {
                    mViewStubText.setVisibility(View.GONE);
                }

                // This is the same more-than-30 threshold that onLoadFinished uses; a closed or
                // missing cursor falls back to the plain adapter.
                if (mContactCursor != null && !mContactCursor.isClosed()
                        && mContactCursor.getCount() > 30 && mParentAdapter != null) {
                    if (mDictionaryIndexList != null) {
                        mDictionaryIndexList.setVisibility(View.VISIBLE);
                    }
                    mZalteriaListView.setAdapter(mParentAdapter);
                } else {
                    if (mDictionaryIndexList != null) {
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }
                    if (mContactAdapter != null) {
                        mZalteriaListView.setAdapter(mContactAdapter);
                    }
                }
                mZalteriaListView.setVisibility(View.VISIBLE);
                mZalteriaListView.requestFocus();
                if (mGrayedOutView != null) {
                    mGrayedOutView.setVisibility(View.GONE);
                }
            }

        });

    }

    @Override
    public void openDeatilPage(Contact item) {
        if (mActivity instanceof MainMenuItemsActivity) {
            if (((MainMenuItemsActivity) mActivity).isDualPane()) {
                ((MainMenuItemsActivity) mActivity).showContactDetailsInDetailPane(item, true);
            } else {

                hideKeyBoard();
                Intent intent = new Intent(mActivity, AppState.getInstance().createScreenResolver()
                        .getScreen(13));
                intent.putExtras(ContactDetailFragment.getBundle(item.getContactId()));
                startActivity(intent);
            }
        } else {

            hideKeyBoard();
            Intent intent = new Intent(mActivity, AppState.getInstance().createScreenResolver()
                    .getScreen(13));
            intent.putExtras(ContactDetailFragment.getBundle(item.getContactId()));
            startActivity(intent);
        }
    }

    /**
     * Does nothing when the fragment is detached, being removed, or its views are not yet built.
     * Otherwise clearing the text triggers the watcher, which reloads the list when the field had
     * text.
     */
    public void resetSearch() {
        if (getActivity() == null || !isAdded() || isRemoving() || mCancelButton == null
                || mSearchView == null || mGrayedOutView == null) {
            return;
        }
        hideKeyBoard();
        mSearchView.setText("");
        mZalteriaListView.requestFocus();
        mGrayedOutView.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);

    }

    /**
     * Opens a chat on the first Zalteria identifier. Null contacts, null lists and contacts without a
     * Zalteria identifier do nothing.
     */
    @Override
    public void sendMessage(Contact contactData) {
        if (contactData == null) {
            return;
        }
        ContactsManager manager = ZalteriaSDK.getContactsManager();
        List<ContactIdentifier> list = manager.readIdentifiersOfContact(contactData);
        if (list == null) {
            return;
        }
        ContactIdentifier appIdentifier = null;
        for (ContactIdentifier identifier : list) {
            if (identifier.isZalteria()) {
                appIdentifier = identifier;
                break;
            }
        }
        if (appIdentifier != null) {
            VykeUtils.openChat(mActivity, contactData.getContactId(), contactData.getDisplayName(),
                    appIdentifier.getValue());
        }
    }

    @Override
    public void setUserCredit(final float actualAmount, final String displayAmount) {

        if (mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (actualAmount > 2) {
                        return;
                    }

                    if (!TextUtils.isEmpty(displayAmount)) {
                        VykeUtils.updateCreditDisplay(actualAmount, displayAmount);
                        startCreditLowAnimation();
                    }
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            mCanDoActionOnFocus = false;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (mZalteriaListView == null || mZalteriaListView == null)
                        return;
                    mCanDoActionOnFocus = true;
                    mZalteriaListView.requestFocus();
                    mSearchView.clearFocus();
                }
            }, 500);
        }
    }

    /**
     * Needs an attached activity, since the dialog is shown through its fragment manager.
     */
    public void showInviteMoreDialog() {
        if (mActivity == null) {
            return;
        }
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ShareContactDialogFragment shareContactDialogFragment = new ShareContactDialogFragment();
        shareContactDialogFragment.show(fm, ShareContactDialogFragment.class.getName());
    }

    /**
     * The banner text comes from AppState's errorMessage and statusMessage. The index list is
     * pushed down 125 dp so the banner does not cover it, and then the banner slides in.
     */
    private void startCreditLowAnimation() {

        String creditAmount = AppState.getInstance().errorMessage;
        String creditMessage = AppState.getInstance().statusMessage;
        ZalteriaTextView txtAmount = (ZalteriaTextView) mCreditBannerView.findViewById(
                R.id.tvAvailableAmount);
        ZalteriaTextView txtMessage = (ZalteriaTextView) mCreditBannerView.findViewById(
                R.id.credit_message);
        txtAmount.setText(creditAmount);
        txtMessage.setText(creditMessage);
        mCreditView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDictionaryIndexList
                .getLayoutParams();
        layoutParams.topMargin = (int) VykeUtils.dpToPx(125);
        mDictionaryIndexList.setLayoutParams(layoutParams);
        VykeUtils.slideInView(mCreditBannerView);
    }

    private void startCreditFragment() {
    }

    @Override
    public void updateList() {
        resetData();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
            Cursor cursor) {

        // If the view was never built, the cursor is not given to the adapter either.
        if (mZalteriaListView == null || mViewStubText == null) {
            return;
        }

        if (mViewStubProgress != null) {
            mViewStubProgress.setVisibility(View.GONE);
        }

        if (cursor != null && cursor.getCount() > 0) {

            mViewStubText.setVisibility(View.GONE);

            if (mCurrentScreen != CONTACT_SCREEN.GROUP) {
                mNeedToShowDictionary = false;

                // A section starts at each row whose upper-cased first letter differs from the
                // last letter recorded. This gives one section per letter only when the cursor is
                // ordered by name.
                mSections = new ArrayList<Section>();

                // Every continue path moves the cursor forward first, so the isAfterLast loop
                // always ends.
                cursor.moveToFirst();
                String oldAlpha = "";
                String alpha = null;
                boolean isAnyAddedToOtherBucket = false;
                final StringBuffer dictionaryAlpha = new StringBuffer();
                List<String> dictionaryIndex = DictionaryAdapter.getDictionaryIndex();
                while (!cursor.isAfterLast()) {
                    Contact item = null;

                    if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {

                        item = InnerAPI.getContactsManager().readIntlContactFromCursor(cursor);
                    } else {

                        item = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
                    }

                    // Rows that cannot be read, or that have no display name, are skipped without
                    // marking the # bucket.
                    if (item == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    String name = item.getDisplayName();

                    if (TextUtils.isEmpty(name)) {
                        cursor.moveToNext();
                        continue;
                    }
                    Character c = name.charAt(0);

                    // Names starting with a non-letter, such as "7even", only set the # flag; they
                    // get no section of their own.
                    if (!Character.isLetter(c)) {
                        cursor.moveToNext();
                        isAnyAddedToOtherBucket = true;// for group other
                        // bucket of # symbol
                        continue;
                    }
                    alpha = String.valueOf(c).toUpperCase();

                    // Letters missing from DictionaryAdapter's index also go to the # bucket.
                    // Example: "Anna", "alex", "Bob" give A at 0 and B at 2, because "alex"
                    // matches A regardless of case.
                    if (dictionaryIndex.contains(alpha)) {
                        if (alpha != null && !alpha.equalsIgnoreCase(oldAlpha)) {
                            mSections.add(new Section(cursor.getPosition(), alpha));
                            dictionaryAlpha.append(alpha);
                            oldAlpha = alpha;
                        }
                    } else {
                        cursor.moveToNext();
                        isAnyAddedToOtherBucket = true;// for group other
                        // bucket of # symbol
                        continue;
                    }
                    cursor.moveToNext();
                }
                // The # section always sits at position 0 and first in mSections, with # appended
                // last to the grid letters, so the earlier example with "7even" gives the grid
                // "AB#".
                if (isAnyAddedToOtherBucket) {
                    dictionaryAlpha.append("#");
                    mSections.add(0, new Section(0, "#"));
                }
                mAlphaGridView.setItems(dictionaryAlpha.toString());

                // showAlpha only controls the overlay; it returns true only on the load that
                // actually opened it, and in that case the index list stays hidden.
                boolean isAlphaShown = showAlpha(cursor.getCount());
                // Only more than 30 rows use the sectioned adapter. At exactly 30 showAlpha takes
                // its 30-or-more path, but the list still gets the plain adapter.
                if (cursor.getCount() > 30 && mParentAdapter != null) {
                    Section[] dummy = new Section[mSections.size()];
                    Section[] array = mSections.toArray(dummy);
                    if (array != null) {
                        mParentAdapter.setSections(array);
                        mZalteriaListView.setAdapter(mParentAdapter);

                        if (mDictionaryIndexList != null) {
                            mNeedToShowDictionary = true;
                            if (!isAlphaShown) {
                                mDictionaryIndexList.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (mContactAdapter == null) {
                            return;
                        }
                        mZalteriaListView.setAdapter(mContactAdapter);
                    }

                } else {
                    if (mContactAdapter == null) {
                        return;
                    }
                    mZalteriaListView.setAdapter(mContactAdapter);

                    if (mDictionaryIndexList != null) {
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }
                }

                // Only kept for non-empty, non-group loads; the cancel handler reads its count to
                // choose the adapter.
                mContactCursor = cursor;

            }

        } else {
            // On an empty or null result the group layout stays invisible and the index list is
            // hidden.
            if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
                if (contactScreenGrouplayout != null) {
                    contactScreenGrouplayout.setVisibility(View.INVISIBLE);
                }
            }

            if (mDictionaryIndexList != null) {
                mDictionaryIndexList.setVisibility(View.GONE);
            }
        }

        // The group screen sets and shows the add-contacts text on every load, whether or not rows
        // came back.
        if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
            mViewStubText.setText(VykeUtils.getString(R.string.CONTACTS_add_contacts_to_list));
            mViewStubText.setVisibility(View.VISIBLE);
        }

        // Every search load sets the no-results text and makes it visible.
        if (loader.getId() == LOADER_ID_SEARCH_CONTACTS) {
            mViewStubText.setVisibility(View.VISIBLE);
            mViewStubText.setText(VykeUtils.getString(R.string.CONTACTS_search_no_results));
        }

        // The cursor goes into the adapter after the adapter choice, including on the group screen
        // and for empty results.
        if (mContactAdapter != null) {
            mContactAdapter.swapCursor(cursor);

            // In dual pane the first row of every load is opened in the detail pane. The handler
            // post runs it after this callback, and the returned id is passed to the adapter.
            if (mActivity instanceof MainMenuItemsActivity
                    && ((MainMenuItemsActivity) mActivity).isDualPane()) {
                if (cursor != null && cursor.moveToFirst()) {

                    final Contact temp;

                    if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {

                        temp = InnerAPI.getContactsManager().readIntlContactFromCursor(cursor);
                    } else {

                        temp = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
                    }
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (temp != null) {
                                long contactId = ((MainMenuItemsActivity) mActivity)
                                        .showContactDetailsInDetailPane(temp, false);
                                mContactAdapter.setLastSelectedContactId(contactId);
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Under 30 rows it only marks the overlay as shown, so it will not open later either. At 30 or
     * more it opens once and schedules the auto-hide; later loads close it. Example: loads of 50
     * then 50 rows return true, then false.
     */
    private boolean showAlpha(int count) {

        if (count < 30) {
            mIsAlphaShown = true;
            return false;
        }

        if (!mIsAlphaShown) {

            mIsAlphaShown = true;
            mAlphaLayout.setVisibility(View.VISIBLE);

            mHandler.postDelayed(RUNNABLE_TO_HIDE_ALPHA, HIDE_APLHA_PROTECTION_TIME);

            return true;
        }

        mAlphaLayout.setVisibility(View.GONE);

        return false;
    }

    /**
     * False only during the 500 ms window after setUserVisibleHint(true); the search focus
     * listener ignores changes while it is false.
     */
    private boolean mCanDoActionOnFocus = true;

}
