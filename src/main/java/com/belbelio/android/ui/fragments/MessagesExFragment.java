/*
 * Shows the user's chats in a swipeable list. A background loader asks the IM manager for a chat
 * cursor, and onLoadFinished swaps that cursor into the conversation adapter and closes the
 * replaced one. When the host is a dual-pane main activity, it also opens the first chat, or an
 * empty screen, in the detail pane. The list reloads in four cases: on a resume that follows a
 * pause, on adapter reload or delete events, and when the SDK reports a chat-list change through a
 * callback registered in onResume and removed in onPause. A button on the empty view starts
 * contact selection, but only once contacts permission is held.
 */
package com.belbelio.android.ui.fragments;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.MsgContactSelectionActivity;
import com.belbelio.android.ui.adapter.ConversationListAdapter;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaListView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.ZalteriaSDK;

/**
 * Serves as its own loader callbacks, as the adapter's listener for reload and delete events, and
 * as the permission-result listener registered in onAttach.
 */
public class MessagesExFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ConversationListAdapter.OnAdapterActionListener,
        BaseFragment.OnPermissionRequestCallbackListener {

    private static final String TAG = MessagesExFragment.class.getName();

    private ConversationListAdapter mListAdapter;
    private boolean mIsAdpaterAlreadySet = false;
    private ZalteriaListView mZalteriaListView;
    private TextView mViewStubProgress;
    private TextView mViewStubText;

    /**
     * Non-null only between onResume and onPause. onPause checks it before unregistering and then
     * clears it, so each resume registers a fresh instance.
     */
    private OnChatListChangeListener mOnChatListChangeListener;
    private ContactImageLoader mContactImgLoader;

    private RelativeLayout mCreditBannerView;
    private LinearLayout mCreditView;
    private ZalteriaButton mCreditAddBtn;
    /**
     * Set in onPause and cleared in onResume. The loader is restarted only on resumes that follow
     * a pause, not on the first resume, where initLoader has already started a load.
     */
    private boolean mWasFragmentPaused;

    /**
     * Carries the flag from chatDeletedByUser into the next dual-pane detail-pane update in
     * onLoadFinished, which resets it to false after using it once.
     */
    private boolean mForceShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // thumbnails work
        mContactImgLoader = new ContactImageLoader(getActivity(), 75){ };

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
        cacheParams.setMemCacheSizePercent(0.6f);
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only id used. restartLoader reuses it, so every reload replaces the
        // same MessageChatsLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Routes permission results from BaseFragment to onRequestedPermissionsResult below.
        setPermissionListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored because one loader kind serves every request.
        return new MessageChatsLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_new_msg, null);
        // mLayoutInflater and mNetWorkLinerLayout are inherited from BaseFragment and are set here
        // before the list is built.
        mNetWorkLinerLayout = (LinearLayout) view.findViewById(R.id.alternate_view_group);

        mCreditBannerView = (RelativeLayout) view.findViewById(R.id.creditBannerView);
        // The banner stays visible while the credit view inside it starts hidden; onResume hides
        // it again on every resume.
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

        initList(view);

        return view;
    }

    private void initList(final View view){
        mZalteriaListView = (ZalteriaListView) view.findViewById(R.id.recentcall_listView);
        initViewStub(view);
        // The adapter starts with a null cursor, so rows appear only after onLoadFinished swaps in
        // the loader's cursor.
        mListAdapter = new ConversationListAdapter(getActivity(), null, false, this, mContactImgLoader, ConversationListAdapter.Type.Chat);

        mZalteriaListView.setSwipeMode(3);
        mZalteriaListView.setSwipeActionLeft(0);
        // The swipe left offset is the available width minus the delete-button width dimension. In
        // dual pane it uses the root view's measured width; otherwise it uses the screen width
        // converted from dp to pixels. For example, 360dp at density 2 gives 720px, and a 96px
        // delete width gives an offset of 624.
        if(mActivity instanceof MainMenuItemsActivity) {
            boolean ispresent = ((MainMenuItemsActivity) mActivity).isDualPane();
            if (ispresent) {
                // Width is only known once the view has been measured
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mZalteriaListView.setOffsetLeft(view.getMeasuredWidth() - VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
                    }
                });
            } else {
                mZalteriaListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp()) - VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
            }
        } else {
            mZalteriaListView.setOffsetLeft(VykeUtils.dpToPx(VykeUtils.getScreenWidthDp()) - VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width));
        }
        mZalteriaListView.setAnimationTime(200L);

        mZalteriaListView.setAdapter(mListAdapter);
        if(mActivity instanceof MainMenuItemsActivity) {
            mListAdapter.setIsDualPane(((MainMenuItemsActivity) mActivity).isDualPane());
        }

        mZalteriaListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Only a fling pauses the adapter's work; both idle and touch scrolling resume it.
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mListAdapter.setPauseWork(false);
                        break;
                    // 当用户手指在屏幕上拖动
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mListAdapter.setPauseWork(false);
                        break;
                    // 由于用户的操作, 屏幕产生惯性滑动
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mListAdapter.setPauseWork(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }
    private void initViewStub(View view){
        //Init ViewStub
        ViewStub mContactListViewStub = (ViewStub) view.findViewById(android.R.id.empty);
        View inflatedView = mContactListViewStub.inflate();
        mViewStubProgress = (TextView)inflatedView.findViewById(R.id.listview_viewstub_progress);
        mViewStubText = (TextView)inflatedView.findViewById(R.id.listview_viewstub_text);
        mViewStubText.setText(VykeUtils.getString(R.string.CHAT_empty_text));
        mZalteriaListView.setEmptyView(mContactListViewStub);
        // With the progress text hidden, an empty list shows just the empty-chat text and the
        // new-message button.
        mViewStubProgress.setVisibility(View.GONE);
        Button msgButton = (Button) view.findViewById(R.id.create_new_message);
        msgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check for contact rationale + permission
                if (!PermissionUtils.requestContactsPermission(getActivity(), PermissionUtils.REQUEST_CODE_501)) {
                    return;
                }

                // In dual pane, selection opens inside the main activity's detail pane. In single
                // pane, or with any other host activity, MsgContactSelectionActivity is started
                // instead.
                if(mActivity instanceof MainMenuItemsActivity) {
                    boolean ispresent = ((MainMenuItemsActivity) mActivity).isDualPane();
                    if (ispresent) {
                        ((MainMenuItemsActivity) mActivity).showMsgContactSelectionInDualPane();
                    } else {
                        Intent intent = new Intent(getActivity(), MsgContactSelectionActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), MsgContactSelectionActivity.class);
                    startActivity(intent);
                }

            }
        });
        msgButton.setVisibility(View.VISIBLE);
    }
    /**
     * Discards the current load and queries again. The new cursor reaches onLoadFinished, which
     * swaps it into the adapter.
     */
    private void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the list stops reading data the loader is releasing.
        mListAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The menu path opens the selection activity directly, skipping the permission check
            // and the dual-pane branch used by the empty-view button.
            case R.id.create_new_message:

                Intent intent = new Intent(getActivity(), MsgContactSelectionActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOnChatListChangeListener != null) {
            // Removed while paused so chat-list changes do not reload a hidden list. The restart
            // on the next resume picks up anything missed.
            ZalteriaSDK.getIMManager().unregisterChatsListChangedCallback(mOnChatListChangeListener);
            mOnChatListChangeListener = null;
        }
        mWasFragmentPaused = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRequestedPermissionsResult(final int requestCode,
                                             @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Only code 501 is handled: if contacts permission is now held, a contact sync is forced.
        // Other codes are ignored.
        if (requestCode == PermissionUtils.REQUEST_CODE_501) {
            // Check contact permission
            if (PermissionUtils.hasContactsPermission(getActivity())) {
                // If contacts permission was granted, sync contact
                ZalteriaSDK.getContactsManager().forceSyncContact();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWasFragmentPaused) {
            mWasFragmentPaused = false;

            restartLoader();
        }

        mCreditView.setVisibility(View.GONE);
        // A new listener is registered on every resume, paired with the unregister in onPause.
        mOnChatListChangeListener = new OnChatListChangeListener();
        ZalteriaSDK.getIMManager().registerChatsListChangedCallback(mOnChatListChangeListener);
    }

    @Override
    public void relloadList() {
        restartLoader();
    }

    @Override
    public void chatDeletedByUser(long chatId, boolean forceShow) {
        // Stored before restarting so the dual-pane update after this reload can pass it to the
        // detail pane.
        mForceShow = forceShow;
        restartLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // A null cursor leaves the list and the detail pane as they were.
        if (cursor != null) {
            setAdapter(mListAdapter);
            // swapCursor returns the previous cursor without closing it. It is closed here unless
            // it is the same object just swapped in, which would close the live data.
            Cursor oldCursor = mListAdapter.swapCursor(cursor);
            if (oldCursor != null && oldCursor != cursor) {
                oldCursor.close();
            }
            if(mActivity instanceof MainMenuItemsActivity ) {
                boolean ispresent = (((MainMenuItemsActivity) mActivity).isDualPane());
                if (ispresent) {
                    // The chat is read now, while the cursor sits on its first row. The post
                    // defers the activity call until after this callback returns, and the returned
                    // id marks that row as selected.
                    if (cursor.moveToFirst()) {
                        final Chat chat = ZalteriaSDK.getIMManager().readChatFromCursor(cursor);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                long chatId = ((MainMenuItemsActivity) mActivity).showChatConversationInDetailPane(chat.getId(), false, false, false, mForceShow);
                                mForceShow = false;
                                mListAdapter.setLastSelectedConversationId(chatId);
                            }
                        });
                    }
                }
                // This check sits outside the dual-pane branch, so an empty cursor asks for the
                // empty detail screen whenever the host is MainMenuItemsActivity.
                if(cursor.getCount()==0){
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ((MainMenuItemsActivity) mActivity).showEmptyScreenInDetailPane();
                        }
                    });
                }
            }
            mListAdapter.notifyDataSetChanged();
        }
    }

    private void startCreditFragment(){
    }

    private void setAdapter(ListAdapter adapter) {
        if (mIsAdpaterAlreadySet) {
            mIsAdpaterAlreadySet = true;
            mZalteriaListView.setAdapter(adapter);
        }
    }

    private void updateMessageList() {
        // Any swiped-open rows are closed before reloading, since their positions may not match
        // the new cursor. IM notifications are cleared afterwards.
        mZalteriaListView.closeOpenItems();
        restartLoader();
        NotificationHelper.getInstance().clearImNotifications();
    }

    /**
     * Being a static nested class, the loader holds no reference to the fragment; it keeps only
     * the context passed in.
     */
    private static class MessageChatsLoader extends AsyncTaskLoader<Cursor> {

        public MessageChatsLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // Forces a load on every start instead of delivering earlier results, so each start or
            // restart runs a fresh query.
            forceLoad();
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on a background thread; the returned cursor is delivered to onLoadFinished on
            // the main thread.
            return ZalteriaSDK.getIMManager().queryChats();
        }
    }

    private class OnChatListChangeListener implements IMManager.ChatsListListener {

        @Override
        public void onChatsListChanged() {
            // The list work touches views, so it is moved to the UI thread whichever thread the IM
            // manager calls back on.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMessageList();
                }
            });
        }
    }
}
