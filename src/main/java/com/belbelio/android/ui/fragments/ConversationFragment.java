/*
 * Shows one chat's messages in a ListView with a message composer below, loading them in batches
 * from the Zalteria SDK chat object and keeping the list in step with SDK events. onAttach reads
 * the launch arguments and looks up the chat, onCreate sizes images and builds the two image
 * loaders, onCreateView inflates the list, typing footer and composer, and onViewCreated attaches
 * the adapter and loads the first batch. onActivityCreated then wires scroll paging and registers
 * the file-transfer and chat-change listeners, which onDestroy unregisters. Shared flags such as
 * mCanLoad, mIsIdle and mHasMoreMessages decide when older messages may be fetched and when the
 * adapter is refreshed.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.ConversationInfoActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.adapter.BaseImageCacher;
import com.belbelio.android.ui.adapter.NewConversationAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.RingtonePlayer;
import com.belbelio.android.util.SelfDestructManager;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaAttachmentUploadProgress;
import com.belbelio.android.widget.CustomDialog;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileChatSummary;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

/**
 * Acts as the callback target for the message adapter, the self-destruct manager and the composer
 * view, so those components reach back into this fragment for deletes, list access and closing.
 */
public class ConversationFragment extends BaseFragment implements NewConversationAdapter.OnClickActionListener, 
		SelfDestructManager.MessageChangeListener, CreateMsgView.ViewActionListener  {
    
    private static final String TAG = ConversationFragment.class.getSimpleName();
    
    /**
     * Argument keys written by the bundle factories below and read back in onAttach; the private
     * ones are only used inside this class.
     */
    private static final String INTENT_DATA_CHAT_ID = "INTENT_DATA_CHAT_ID";

    private static final String INTENT_DATA_OPEN_AUDIO = "INTENT_DATA_OPEN_AUDIO";
    
    private static final String INTENT_DATA_SEND_AND_CLOSE = "INTENT_DATA_SEND_AND_CLOSE";
    
    /**
     * Public so callers can build or read these flags outside the getChatBundle factory.
     */
    public static final String INTENT_DATA_IS_FOR_SMS = "INTENT_DATA_IS_FOR_SMS";
    
    public static final String INTENT_DATA_IS_FOR_VOICE_MAIL = "INTENT_DATA_IS_FOR_VOICE_MAIL";
    
    private static final String INTENT_DATA_PROFILE_NUMBER = "INTENT_DATA_PROFILE_NUMBER";
    
    /**
     * Request code for the conversation info screen; onActivityResult only looks at the result
     * code, not at this value.
     */
    private static final int MSG_INFO_REQUEST = 1;
    
    /**
     * Delay in milliseconds before the keypad opens in send-and-close mode, also reused as the
     * delay before scrolling after an outgoing attachment.
     */
    private static final int WAITING_TIME_TO_OPEN_KEYPAD = 300;
    
    /**
     * After each load, mCanLoad stays false for this many milliseconds, so scroll callbacks fired
     * while the list jumps do not start another load at once.
     */
    private static final int ENABLE_LOAD_MORE_TIME = 300;

    /**
     * When the first load returns no messages, a second load is tried after this many
     * milliseconds.
     */
    private static final int EMPTY_ELEMENT_LOAD_AGAIN_TIME = 2000;

    private ListView mListView;
    
    private NewConversationAdapter mAdapter;
    
    private ZalteriaAttachmentUploadProgress mAttachmentUploadProgress;
    
    private Chat mZkChat;
    
    /**
     * -1 marks "no chat id"; loadMessage returns without doing anything when the chat is missing
     * and the id is still -1.
     */
    private long mChatId = -1;
    
    private BaseImageCacher mBaseImageCacher;

    /**
     * True while the list is not being touched or flung; transfer callbacks and paging only
     * refresh the adapter when this is set.
     */
    private boolean mIsIdle = true;
    
    /**
     * Created and registered in onActivityCreated, unregistered and cleared in onDestroy; the null
     * check there avoids a second registration.
     */
    private OnAttachmentUpdateListener mAttachmentUpdateListener = null;
    
    /**
     * Registered for this chat's id in onActivityCreated and removed by id in onDestroy.
     */
    private ChatChangeListener mChangeListener;
    
    /**
     * Read from the arguments and consumed once in onResume, which opens the audio tab and then
     * clears it.
     */
    private boolean mNeedToOpenAudioView;
    
    /**
     * When set, checkAndClose finishes the activity and onResume opens the keypad after a delay.
     */
    private boolean mSendAndClose = false;
    
    private int mImageWidth;
    
    private int mImageHeight;
    
    /**
     * Gate for loading older messages from onScroll; loadMessage clears it and ENABLE_LOAD_MORE
     * sets it again later.
     */
    private boolean mCanLoad = false;
    
    private ContactImageLoader mContactImgLoader;
    
    private LinearLayout bottomView;
    
    private Handler mHandler;
    
    private LinearLayout mTypingEmptyContainer;
    
    private LinearLayout mTypingLayout;
    
    private TypingProgressBar mTypingProgressBar;
    
    private BezelImageView mContactImage;
    
    /**
     * Becomes false after a load returns an empty batch, which makes ENABLE_LOAD_MORE leave paging
     * off.
     */
    private boolean mHasMoreMessages = true;

    /**
     * Posts the delayed scroll used for outgoing messages that carry an attachment.
     */
    private Handler mScrollHandler = new Handler();

    private boolean mIsForSMS = false;
    
    private boolean mIsForVoiceMail = false;
    /**
     * Read from the "IS_FROM_NOTIFICATION" argument; when true, Up rebuilds the back stack instead
     * of navigating up in the current task.
     */
    private boolean isFromNotification = false;
    
    /**
     * Set by updateListOnResume and consumed by the next onResume, which then jumps to the end of
     * the list.
     */
    private boolean mCanUpdateListToEnd = false;
    
    private String mProfileNumber;
    
    /**
     * Last message of the most recent non-empty batch; onNewMessageAdded drops an incoming event
     * whose id matches it.
     */
    private ZKMessage mLastMessage;
    
    private CreateMsgView mCreateMsgView;

    
    /**
     * Packs the chat id and two flags for onAttach; the SMS and voicemail flags and profile number
     * are left out, so they read back as false and null.
     */
    public static Bundle getBundle(long chatId, boolean needToOpenAudioView, boolean sendAndClose) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, needToOpenAudioView);
        bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
        return bundle;
    }
    
    /**
     * Same as the three-argument variant with the audio flag fixed to false.
     */
    public static Bundle getBundle(long chatId, boolean sendAndClose) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, false);
        bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
        return bundle;
    }
    
    /**
     * Full variant used for SMS and voicemail chats, also carrying the profile number that
     * getProfile looks up.
     */
    public static Bundle getChatBundle(long chatId, boolean isForSMS, boolean isForVoiceMails, boolean sendAndClose, String profileNumber) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_DATA_OPEN_AUDIO, false);
        bundle.putBoolean(INTENT_DATA_SEND_AND_CLOSE, sendAndClose);
        bundle.putBoolean(INTENT_DATA_IS_FOR_SMS, isForSMS);
        bundle.putBoolean(INTENT_DATA_IS_FOR_VOICE_MAIL, isForVoiceMails);
        bundle.putString(INTENT_DATA_PROFILE_NUMBER, profileNumber);
        return bundle;
    }

    @Override
    public void checkAndClose() {
    	// Does nothing unless the fragment was opened in send-and-close mode; the keypad is hidden
    	// first so it does not stay up as the activity closes.
    	if (mSendAndClose && mActivity != null) {
    	    if (mCreateMsgView != null) {
    	        mCreateMsgView.hideKeypad();
    	    }
    		mActivity.finish();
    	}
    }

    @Override
    public void deleteMessage(ZKMessage oMsg) {
    	// Only asks for confirmation here; the actual removal happens in forceDelete when the user
    	// confirms.
    	showDialogForDeleteMessage(oMsg);
    }
    
    public void forceDelete(ZKMessage oMsg) {
    	// Fetches the chat again by id instead of using mZkChat, and wraps the single message in a
    	// list because deleteMessages takes a list.
    	Chat chat = ZalteriaSDK.getIMManager().getChatById(mChatId);
        ArrayList<ZKMessage> msgList = new ArrayList<ZKMessage>();
        msgList.add(oMsg);
        chat.deleteMessages(msgList);
    }
    
    @Override
    public ListView getListView() {
    	return mListView;
    }
    
    @Override
    public Profile getProfile() {
        // A null or empty number returns null without asking the profile manager.
        if (TextUtils.isEmpty(mProfileNumber)) {
            return null;
        }
        return ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(mProfileNumber);
    }
    
    @Override
    public boolean isForShare() {
    	return false;
    }
    
    @Override
    public boolean canEnableSendButton() {
    	return true;
    }
    
    @Override
    public void moveToListFocus() {
    	if (mListView != null) {
    		mListView.requestFocus();
    	}
    }
    
    @Override
    public void onDeletedOneMsg(long messageId) {
    	
    }
    
    @Override
    public ArrayList<Participant> getParticipants() {
    	return null;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a chat there is nothing to show, so the activity is closed and no listeners are
        // registered.
        if (mZkChat == null) {
            mActivity.finish();
            return;
        }

        mListView.setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Adapter work is paused during touch scrolls and flings; returning to idle
                // resumes it and refreshes so rows skipped during the scroll are drawn.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        mIsIdle = true;
                        mAdapter.setPauseWork(false);
                        mAdapter.notifyDataSetChanged();
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setPauseWork(true);
                        mIsIdle = false;
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        mAdapter.setPauseWork(true);
                        mIsIdle = false;
                        break;
                    default:
                        break;
                }
            }
            
            @Override
            public void onScroll(AbsListView listview, int visibleItem, int visibleCount, int totalItemCount) {
                if (mZkChat == null) {
                    return;
                }
                // Load older messages once the top of the list is reached
                if (visibleItem == 0 && mCanLoad && mIsIdle) {
                    loadMessage(false);
                }
            }
        });
        // Because the instance is retained, this method can run again on the same object; the null
        // checks keep each listener registered only once.
        if (mAttachmentUpdateListener == null) {
            mAttachmentUpdateListener = new OnAttachmentUpdateListener();
            ZalteriaSDK.getIMManager().registerFileTransferListener(mAttachmentUpdateListener);
        }
        if (mChangeListener == null) {
            mChangeListener = new ChatChangeListener();
            if (mZkChat == null) {
                mActivity.finish();
                return;
            }
            ZalteriaSDK.getIMManager().registerChatChangedCallback(mZkChat.getId(), mChangeListener);
        }
        // Paired with removeListener in onDestroy.
        SelfDestructManager.getInstance().addListener(this);
        // Runs after onCreateView has created mContactImage, which updateTypingImage needs.
        updateTypingImage();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaving the chat from the info screen closes this conversation; any other result
        // re-fetches the chat and refreshes the title.
        if (resultCode == ConversationInfoFragment.LEAVE_CHAT_RESULT_CODE) {
            mActivity.finish();
        } else {
        	if(mChatId >= 0){
    			mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
    		}
            updateName();
        }
        // onPause cleared the open-chat marker, so it is set again for this chat id.
        ZalteriaSDK.getIMManager().setCurrentOpenChat(mChatId);
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Bundle b = getArguments();
        if ( b != null) {
        	// getLong returns 0 when the key is missing, so a bundle without an id looks up chat 0
        	// rather than keeping -1.
        	mChatId = b.getLong(ConversationFragment.INTENT_DATA_CHAT_ID);
        	mNeedToOpenAudioView = b.getBoolean(ConversationFragment.INTENT_DATA_OPEN_AUDIO, false);
        	mSendAndClose = b.getBoolean(ConversationFragment.INTENT_DATA_SEND_AND_CLOSE,false);
            mIsForSMS = b.getBoolean(ConversationFragment.INTENT_DATA_IS_FOR_SMS, false);
            mIsForVoiceMail = b.getBoolean(ConversationFragment.INTENT_DATA_IS_FOR_VOICE_MAIL, false);
            mProfileNumber = b.getString(ConversationFragment.INTENT_DATA_PROFILE_NUMBER);
            isFromNotification=b.getBoolean("IS_FROM_NOTIFICATION",false);
            mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
            
        }
        // A missing chat closes the activity; otherwise the chat is initialised with a limit of 10
        // before the first load.
        if (mZkChat == null) {
        	mActivity.finish();
        }else{
        	mZkChat.initChatWithLimit(10);
        }
        // Handler for the delayed keypad, paging and retry runnables.
        mHandler = new Handler();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this object and its fields across activity re-creation, which is
        // why the listener setup checks for existing instances.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        DisplayMetrics outMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Image width is 75% of screen width and height is width divided by 1.618, e.g. 1080 px
        // gives 810 by 500 (810 / 1.618 = 500.6, truncated).
        mImageWidth = 75 * outMetrics.widthPixels / 100;
        mImageHeight = (int) (mImageWidth / 1.618f);
		mContactImgLoader = new ContactImageLoader(getActivity(), 75) {
        };
        // Both loaders below share these cache parameters, using the "chatimages" cache with 60%
        // of the memory cache share.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "chatimages");
        
        cacheParams.setMemCacheSizePercent(0.6f);
        mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        mBaseImageCacher = new BaseImageCacher(getActivity(), 75) {
        	
		};
        mBaseImageCacher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // An open vendor chat gets no menu, and neither does voicemail; every other chat gets the
        // info item with a tinted icon.
        if (mZkChat != null && mZkChat.isVendorChat() && mZkChat.getChatState() != Chat.ChatState.Left) {
            // Open vendor chats get no menu
        } else if (!mIsForVoiceMail) {
            inflater.inflate(R.menu.conversation_menu, menu);
            menu.findItem(R.id.conversation_info).setIcon(
                ThemeManager.getTintedDrawable(R.drawable.ic_dialog_info_menu, VykeUtils.getColorById(R.color.menu_icon_color)));
        }
    }

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	
        // Inflated without a parent; the typing row is placed in a separate container that becomes
        // the list footer.
        View root = inflater.inflate(R.layout.activity_conversation, null);
        mListView = (ListView)root.findViewById(R.id.listview_message_detail);
        bottomView = root.findViewById(R.id.bottom_msg_view);
        
        View emptyVertical = inflater.inflate(R.layout.empty_vertical_linearlayout, null); 
        mTypingEmptyContainer = (LinearLayout) emptyVertical.findViewById(R.id.empty_vertical);
        
        View typingview = inflater.inflate(R.layout.typing_status, null);
        mTypingLayout = (LinearLayout)typingview.findViewById(R.id.typingLayout);
        mTypingProgressBar = (TypingProgressBar)typingview.findViewById(R.id.typingProgress);
        mContactImage = (BezelImageView)typingview.findViewById(R.id.contactImage);
        mTypingEmptyContainer.addView(mTypingLayout);
        // The footer is added here, before onViewCreated sets the adapter, and starts hidden via
        // updateTypingProgress(false).
        mListView.addFooterView(mTypingEmptyContainer);
        
        updateTypingProgress(false); 
        
        mAttachmentUploadProgress = (ZalteriaAttachmentUploadProgress)root.findViewById(R.id.upload_progress);
        mAttachmentUploadProgress.setVisibility(View.GONE);
        // Voicemail chats hide the composer area.
        if (!mIsForVoiceMail) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setVisibility(View.GONE);
        }
        
        mCreateMsgView = new CreateMsgView(this, root, mActivity, mZkChat, mIsForSMS);
        mCreateMsgView.setOnTextEditorTouchChange(new CreateMsgView.OnTextEditorTouchChange() {
            @Override
            public void editorOnTouch() {
                if (mListView == null || null == mAdapter) {
                    return;
                }
                // If the user is at the last message or at the footer (e.g. 20 items with last
                // visible position 19 or 20), the list scrolls to the end after 300 ms so the
                // newest message stays in view when the editor is touched.
                int currentLastVisibleItem = mListView.getLastVisiblePosition();
                final int size = mAdapter.getCount();
                if(size -1 == currentLastVisibleItem || size == currentLastVisibleItem) {
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollToPosition(size);
                        }
                    }, 300);
                }
            }
        });
        return root;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations from onActivityCreated and clears the fields so a later setup
        // registers fresh listeners.
        if (mAttachmentUpdateListener != null) {
            ZalteriaSDK.getIMManager().unregisterFileTransferListener(mAttachmentUpdateListener);
            mAttachmentUpdateListener = null;
        }
        if (mChangeListener != null) {
            ZalteriaSDK.getIMManager().unregisterChatChangedCallback(mChatId);
            mChangeListener = null;
        }
        SelfDestructManager.getInstance().removeListener(this);
        if (mCreateMsgView == null) {
            return;
        }
        // The credit balance is only refreshed when the composer reports at least one outbound
        // message.
        if (mCreateMsgView.hasAnyOutboundMsgSent()) {
            VykeUtils.refreshCreditBalance();
        }
        mCreateMsgView.onDestroy();
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items

        int id = item.getItemId();

        if (id == android.R.id.home) {
        	Intent intent;
        	// Chooses the parent menu screen from the chat type (SMS, voicemail, or anything
        	// else), passing a fixed menu id and title for each.
        	if(mZkChat.getChatType() == Chat.ChatType.SMS){
				intent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(),
						27,
						VykeUtils.getString(R.string.COMMON_Sms));
			}else if (mZkChat.getChatType() == Chat.ChatType.VoiceMail) {
                intent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(),
                    28,
                    VykeUtils.getString(R.string.MENU_VoiceMail_text));
            }else{
        		intent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(),
                    5,
                    VykeUtils.getString(R.string.MENU_Chat_text));
        	}
            // When Up would leave the task, or the screen came from a notification, a new stack of
            // main activity then menu screen is started and this activity finished; otherwise Up
            // returns within the existing task.
            if ((NavUtils.shouldUpRecreateTask(requireActivity(), intent) || isFromNotification)) {
                Log.d(TAG, "onOptionsItemSelected: shouldUpRecreateTask"+mZkChat.getChatType());
                TaskStackBuilder.create(requireActivity())
                        .addNextIntent(new Intent(requireActivity(),MainActivityVyke.class))
                        .addNextIntent(intent)
                        .startActivities();
              requireActivity().finish();
                return true;
            } else {
                Log.d(TAG, "onOptionsItemSelected: shouldUpRecreateTask Nooooooo");
                NavUtils.navigateUpTo(requireActivity(), intent);
                return true;
            }
        } else if (id == R.id.conversation_info) {
            // In dual-pane layout the info screen opens in the detail pane; otherwise it opens as
            // an activity whose result comes back to onActivityResult.
            if ((mActivity instanceof MainMenuItemsActivity)
                    && ((MainMenuItemsActivity)mActivity).isDualPane()) {
                ((MainMenuItemsActivity)mActivity).showConversationInfoInDetailPane(mChatId);     
            } else {
                Intent intent = new Intent(getActivity(),ConversationInfoActivity.class);
                intent.putExtras(ConversationInfoFragment.getBundle(mChatId));
                startActivityForResult(intent, MSG_INFO_REQUEST);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }    
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the open-chat marker that onResume sets.
        ZalteriaSDK.getIMManager().setCurrentOpenChat(-1L);
        mCreateMsgView.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (mZkChat != null) {
        	// Re-fetches the chat on each resume; the result can be null, so the open-chat marker
        	// is only set for a found chat.
        	mZkChat = ZalteriaSDK.getIMManager().getChatById(mZkChat.getId());
        	
            Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
            if (mZkChat != null) {
                ZalteriaSDK.getIMManager().setCurrentOpenChat(mZkChat.getId());
            }
            // SMS and voicemail chats clear the active profile's notifications, passing whether it
            // is voicemail; other chats clear instant-message notifications.
            if (mIsForSMS || mIsForVoiceMail) {
                NotificationHelper.getInstance().clearProfileNotification(activeProfile.getProfileId(), mIsForVoiceMail);
            } else {
                NotificationHelper.getInstance().clearImNotifications();
            }
            // The audio tab opens only on the first resume after launch, since the flag is
            // cleared; later resumes show the default tab.
            if(mNeedToOpenAudioView) {
                mCreateMsgView.updateAudioTab();
                mNeedToOpenAudioView = false;
            } else {
                mCreateMsgView.updateDefaultTab();
                if (mSendAndClose) {
                    mHandler.postDelayed(OPEN_KEYPAD, WAITING_TIME_TO_OPEN_KEYPAD);
                }
            }
            updateName();

            // A chat reported closed hides the composer.
            if(InviteHelper.isChatClosed(mZkChat)){
                bottomView.setVisibility(View.GONE);
            }
            
            // Jumps to the end once after updateListOnResume asked for it, then clears the
            // request.
            if (mListView != null && mCanUpdateListToEnd) {
                int count = mAdapter.getCount();
                mListView.setSelection(count);
                mCanUpdateListToEnd = false;
            }
        }
        if (mCreateMsgView != null) {
            mCreateMsgView.onResume();
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the image loaders built in onCreate and the chat looked up in onAttach; the first
        // load follows immediately.
        mAdapter = new NewConversationAdapter(mActivity, mZkChat, this, mBaseImageCacher, mContactImgLoader);
        mAdapter.setImageSize(mImageWidth, mImageHeight);
        mAdapter.setVoiceMail(mIsForVoiceMail);
        mListView.setAdapter(mAdapter);
        loadMessage(true);
    }
        
    /**
     * Called with first=true from onViewCreated, and with false from onScroll paging and from the
     * empty-list retry.
     */
    private void loadMessage(boolean first) {
    	if (mZkChat == null) {
    		// With no chat object, an id of -1 stops here; any other id is looked up again and the
    		// activity closes if that still fails.
    		if (mChatId == -1L) {
    			return;
    		}else{
    			mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
    			if(mZkChat==null && mActivity!=null) { // Donot Go Further ...
    				mActivity.finish();
    				return;
    			}
    		}
    	}
        // Blocks further paging until ENABLE_LOAD_MORE runs after this load.
        mCanLoad = false;
        
        if(first){
        	mZkChat.initChatWithLimit(10);
        }
        ArrayList<ZKMessage> oMessages = mZkChat.loadMessage();

        ProfileChatSummary summary = new ProfileChatSummary();
        summary.setProfileId(ZalteriaSDK.getProfileManager().getActiveProfile().getProfileId());
        summary.setChatType(Chat.ChatType.SMS);
        summary.setLastMessages(oMessages);
        summary.setUnreadCount(oMessages.size());
        summary.setChatId(mZkChat.getId());
        // An empty first load schedules one retry in 2 s; the retry calls with first=false, so if
        // it is still empty it lands in the else branch and sets mHasMoreMessages to false.
        if (first && oMessages.size() == 0) {
        	mHandler.postDelayed(LOAD_INITIAL_EMPTY_MESSAGE, EMPTY_ELEMENT_LOAD_AGAIN_TIME);
        } else {
            if(oMessages.size() > 0) {
                // Records the newest message of this batch for the duplicate check in
                // onNewMessageAdded.
                mLastMessage = oMessages.get(oMessages.size()-1);
            }
        	mAdapter.setMessages(oMessages,true);
        	if (oMessages.size() == 0) {
        	    mHasMoreMessages = false;
        	} else {
        		// Selects the position equal to the batch size; on a first load of 10 messages
        		// that is position 10, just past the last message.
        		mListView.setSelection(oMessages.size());
        		mHasMoreMessages = true;
        	}
        	// Paging is re-enabled after the delay only if this batch had messages.
        	mHandler.postDelayed(ENABLE_LOAD_MORE, ENABLE_LOAD_MORE_TIME);
        }
    }
    
	private void showDialogForDeleteMessage(final ZKMessage oMsg) {
		// "Yes" runs forceDelete; "No" has no listener and just closes the dialog.
		DialogUtils.createStringDialogFull(mActivity,
				getResources().getString(R.string.APP_name),
				VykeUtils.getString(R.string.MESSAGES_delete_alert_msg),
				VykeUtils.getString(R.string.COMMON_yes),
				new CustomDialog.PositiveClickListener() {

					@Override
					public void onClick() {
						forceDelete(oMsg);

					}
				}, VykeUtils.getString(R.string.COMMON_no), null);
	}
	
	/**
	 * In dual-pane layout the title goes to the detail toolbar; in single-pane
	 * MainMenuItemsActivity nothing is set; any other host is cast to ConversationActivity.
	 */
	private void updateName() {
		if (mActivity instanceof MainMenuItemsActivity ) {
			if(((MainMenuItemsActivity)mActivity).isDualPane()) {
				((MainMenuItemsActivity)mActivity).setDetailToolbarTitle(VykeUtils.getChatDisplayName(mZkChat));
			}
		} else {
			((ConversationActivity)mActivity).setTile(VykeUtils.getChatDisplayName(mZkChat));
		}
	}
	
	
	private void updateTypingImage() {
		// Only one-to-one chats show a contact image in the typing row; the first participant is
		// taken as the other person, and a null contact is still passed to the loader.
		if (mZkChat != null && !mZkChat.isGroupChat()) {
			if (mContactImage != null) {
				Participant otherContact = mZkChat.getParticipants().get(0);
				Contact contact = null;
				if (otherContact != null) {
					contact = ZalteriaSDK.getContactsManager().readContactByContactId(otherContact.getContactId());
				} 
				mContactImgLoader.loadImage(contact, mContactImage, 0);
			}
		}
	}
	private void updateTypingProgress(boolean showTyping) {
		// Does nothing until all three typing views exist, so it is safe to call before
		// onCreateView.
		if (mTypingLayout != null && mTypingProgressBar != null && mContactImage!=null) {
			if (showTyping) {
				mTypingLayout.setVisibility(View.VISIBLE);
				mTypingProgressBar.setVisibility(View.VISIBLE);
				mContactImage.setVisibility(View.VISIBLE);
			} else {
				mTypingLayout.setVisibility(View.GONE);
				mTypingProgressBar.setVisibility(View.GONE);
				mContactImage.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void updateListOnResume() {
		// Only raises the flag; the jump to the end happens in the next onResume.
		mCanUpdateListToEnd = true;
	}
	
	@Override
	public void forceDeleteMessage(ZKMessage uMsg) {
		forceDelete(uMsg);
	}
	
	@Override
	public void updateView() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * SDK transfer callbacks; each one moves to the UI thread before touching views or the
	 * adapter.
	 */
	private class OnAttachmentUpdateListener implements FileTransferListener{

		@Override
		public void onFileTransferComplete(final FileTransfer operation) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only uploads hide the progress bar here; for both kinds the adapter stops
					// marking the message as downloading, and the list is redrawn only if it is
					// idle.
					if (operation.getTransferType() == FileTransfer.TransferType.UPLOAD) {
						mAttachmentUploadProgress.setVisibility(View.GONE);
					}
					
					mAdapter.stopDownloadingMessage(operation.getMsgId());
					
					if (mIsIdle) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onFileTransferFail(final FileTransfer operation,
				ZKFileTransferException exception) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// On failure the upload bar is hidden whatever the transfer type.
					mAttachmentUploadProgress.setVisibility(View.GONE);
					mAdapter.stopDownloadingMessage(operation.getMsgId());
					if (mIsIdle) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onFileTransferProgress(
				final FileTransfer operation) {
			// A size of zero or less is skipped, which also avoids dividing by zero; e.g. 512 of
			// 2048 bytes gives 25.
			long fileSize = operation.getFileSizeInBytes();
			if (fileSize <= 0) {
				return;
			}
			final long percentage = (operation.getTransferedBytes() * 100 / fileSize);
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (operation.getTransferType() == FileTransfer.TransferType.UPLOAD) {
						// The upload bar appears only once some progress is reported, then shows
						// the whole-number percentage.
						if (percentage > 0) {
							if (mAttachmentUploadProgress.getVisibility() == View.GONE) {
								mAttachmentUploadProgress.setVisibility(View.VISIBLE);
							}
							mAttachmentUploadProgress.setPercentageValue((int) percentage);
						}
					} else {
						// Download progress reaches the adapter only while the list is idle, so
						// updates during a scroll are skipped.
						if (mIsIdle) {
							mAdapter.onDownloadProgressUpdated(operation.getMsgId(), percentage);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}

		@Override
		public void onFileTransferStarted(final FileTransfer operation) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// An upload shows the bar; a download hides it; either way the message is
					// marked as transferring.
					if (operation.getTransferType() == FileTransfer.TransferType.UPLOAD) {
						if (mAttachmentUploadProgress.getVisibility() == View.GONE) {
							mAttachmentUploadProgress.setVisibility(View.VISIBLE);
						}
					} else {
						mAttachmentUploadProgress.setVisibility(View.GONE);
					}
					
					mAdapter.downloadingMessage(operation.getMsgId());
					
					if (mIsIdle) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		
	}
	
	/**
	 * Chat events for this chat id; several callbacks are left empty, and the rest hop to the UI
	 * thread.
	 */
	private class ChatChangeListener implements IMManager.ChatListener {

		@Override
		public void onChatAvatarUpdated() {
			
		}

		@Override
		public void onChatDataChanged() {
			
		}

		@Override
		public void onComposingStateChanged(final String contact, final boolean composing) {
			
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The typing indicator is only used for one-to-one chats.
					if ( mZkChat != null && !mZkChat.isGroupChat()) {
						updateTypingProgress(composing);
					}
				}
			});
		}

		@Override
		public void onChatDescriptionChanged(String description) {
			
		}

		@Override
		public void onChatNameUpdated(long chatId, final String name) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Re-fetches the chat and sets the title directly from the name delivered by
					// the callback.
					if(mChatId >= 0){
			  			mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
			  		}
					Activity activity = mActivity;
					if (activity instanceof MainMenuItemsActivity ) {
						if (((MainMenuItemsActivity)activity).isDualPane()) {
							((MainMenuItemsActivity)mActivity).setDetailToolbarTitle(name);
						}
					} else {
						((ConversationActivity)mActivity).setTile(name);
					}
				}
			});
		}

		@Override
		public void onMessageDataChanged(final ZKMessage zkMessage) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.updateMessage(zkMessage); 
				}
			});
		}
		
		/**
		 * Jumps to the given position and plays the incoming sound through RingtonePlayer.
		 */
		private void scrollTheList(int size) {
			mListView.setSelection(size);
			RingtonePlayer.getInstance().playIncomingSound();
		}

		@Override
		public void onMessageDeleted(final long msgHashId) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.deleteMessage(msgHashId);
				}
			});
		}
		
		@Override
		public void onReceivedLastActiveStatus(String phoneNumber, String lastActive) {
			
		}

		@Override
		public void onNewMessageAdded(final ZKMessage zkMessage, final boolean isIncoming) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				    // An event for the message already stored as the newest loaded one is ignored,
				    // comparing ids case-insensitively.
				    if (mLastMessage != null && zkMessage != null 
				            && (mLastMessage.getMessageId().equalsIgnoreCase(zkMessage.getMessageId()))) {
				        return;
				    }
					// The list counts as at the bottom when the new size is one or two more than
					// the last visible position; e.g. size 21 with last visible 19 gives 20 == 19
					// + 1, so it scrolls.
					int currentLastVisibleItem = mListView.getLastVisiblePosition();
					final int size = mAdapter.addNewMessages(zkMessage, isIncoming);
					boolean scrollTheList = false;
					int additionalHeaderCount = 1;
					if (size-1 == currentLastVisibleItem + additionalHeaderCount || 
							size == currentLastVisibleItem + additionalHeaderCount) {
						scrollTheList = true;
					}
					
					// Outgoing messages scroll the list; those with an attachment wait 300 ms
					// first.
					if (!isIncoming) {
						if (zkMessage.getAttachmentType() == ZKMessage.AttachmentType.NONE) {
							scrollTheList(size);
						} else {
							mScrollHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									scrollTheList(size);									
								}
							}, WAITING_TIME_TO_OPEN_KEYPAD);
						}
					} else if (isIncoming && scrollTheList) {
						mListView.setSelection(size);
					}
				}
			});

		}

		@Override
		public void onNewParticipantAdded(final Participant participant) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A new participant can change the display name, so the chat is re-fetched and
					// the title refreshed.
					if(mChatId >= 0){
			  			mZkChat = ZalteriaSDK.getIMManager().getChatById(mChatId);
			  		}
					updateName();
				}
			});
		}
		
	}
	
	/**
	 * Runs ENABLE_LOAD_MORE_TIME after a load and copies mHasMoreMessages into mCanLoad, so paging
	 * stops for good after an empty batch.
	 */
	private Runnable ENABLE_LOAD_MORE = new Runnable() {
		@Override
		public void run() {
			if (mHasMoreMessages) {
				mCanLoad = true;
			} else {
				mCanLoad = false;
			}
		}
	};
	
	private Runnable OPEN_KEYPAD = new Runnable() {
		@Override
		public void run() {
			// Posted from onResume only in send-and-close mode.
			mCreateMsgView.openKeyPad(mActivity);
		}
	};
	
	/**
	 * One-time retry posted by loadMessage when the first load was empty; it loads with
	 * first=false so it does not re-initialise the chat.
	 */
	private Runnable LOAD_INITIAL_EMPTY_MESSAGE = new Runnable() {
		@Override
		public void run() {
			loadMessage(false);
		}
	};
}
