/*
 * Binds a list of SDK messages to chat rows in a ListView. getView picks one of three layouts by
 * sender type, resets every part of the recycled row and writes the status line, then hands off to
 * setAttachemnetDetails, which shows the text, location, contact, audio, image or video parts and
 * wires their click and long-click listeners. Long-clicks open a popup menu for copy, share and
 * delete, and taps on attachments open a viewer or start a download. Received self-destructing
 * messages stay covered until pressed: pressing starts a one-second Timer countdown, viewing time
 * is kept in SelfDestructionDao and summed across presses, and releasing stores that time or
 * deletes the message once its validity has run out. The owning screen changes the list through
 * setMessages, addNewMessages, updateMessage and deleteMessage, which call notifyDataSetChanged to
 * redraw.
 */
package com.belbelio.android.ui.adapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.belbelio.android.storage.SelfDestructionDao;
import com.belbelio.android.ui.activity.MsgImageViewActivity;
import com.belbelio.android.ui.activity.ShowMapActivty;
import com.belbelio.android.ui.activity.VCFDetailActivity;
import com.belbelio.android.ui.fragments.MsgImageViewFragment;
import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.belbelio.android.ui.view.AudioConversationItem;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.VersionUtil;
import com.belbelio.android.util.SelfDestructManager;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.DateTextUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.VCardHelper;
import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaMessageBubbleImage;
import com.belbelio.android.widget.ZalteriaMessageBubbleLayout;
import com.belbelio.android.widget.ZalteriaSeekBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.AttachmentType;
import com.zalteria.sdk.android.ZKMessage.MessageState;
import com.zalteria.sdk.android.ZKMessage.SenderType;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter that shows the messages of a single conversation.
 * It is used for single chats as well as group chats. System messages (chat created / contact joined /
 * contact removed) are entries of this list too, so the list has three different item view types.
 */
public class NewConversationAdapter extends BaseAdapter implements AudioConversationItem.OnAudioViewListener {

	/**
	 * Backing list in row order; load-more pages are inserted at the front and new messages are
	 * appended at the end.
	 */
	private List<ZKMessage> mMessages;
	private Activity mActivity;

	/**
	 * Loads sender avatars into the contactImage of received rows.
	 */
	private ContactImageLoader mContactImgLoader;
	/**
	 * Loads bubble previews for location, image and video rows, and gives the fixed preview size
	 * applied when a row is inflated.
	 */
	private BaseImageCacher mBaseImageCacher;
	/**
	 * Used for the vendor and group checks in getView and passed to SelfDestructManager when
	 * deleting or scheduling deletion.
	 */
	private Chat mZkChat;

	/**
	 * Contacts read from the SDK, keyed by participant contact id. A null lookup result is stored
	 * too, so each id is read at most once while this adapter lives.
	 */
	@SuppressLint("UseSparseArrays")
    private HashMap<Long, Contact> mSelcetedZKConatct = new HashMap<Long, Contact>();
	/**
	 * Text appended after the state of a failed sent message in place of its time.
	 */
	private String mResendStatus = null;
	/**
	 * The single countdown running at a time; startCoundDown replaces it and stopCountDown cancels
	 * it and sets it to null.
	 */
	private Timer timer;
	/**
	 * Wall-clock milliseconds when the current press began, or 0 when no countdown runs.
	 * deleteMessageForSelfDestroy and SecureMessageCount measure new viewing time from it.
	 */
	private long mStartDestroyTime = 0;

	private static final String DOT_STRING = "\u2022";
	/**
	 * Sender numbers in first-seen order: key i holds the i-th distinct number, so the index
	 * returned by indexOfNumber equals the key. For senders A, B, A the result is A at 0 and B at
	 * 1, and that slot goes to the avatar loader in group chats.
	 */
	private SparseArray<String> mNumberArray = new SparseArray<String>();
	/**
	 * Ids reported through downloadingMessage. They only affect the progress bar of received image
	 * and video rows. Adding an id twice needs two stopDownloadingMessage calls to clear it.
	 */
	private ArrayList<Long> mDownloadingIds = new ArrayList<Long>();
	private SelfDestructionDao mTableDAO;
	/**
	 * Passed to AudioConversationItem.updateAudioView for every audio row.
	 */
	private boolean mIsVoiceMail = false;
	private OnClickActionListener mActionListener;
	/**
	 * One audio helper shared by all rows. It takes this adapter as its listener, and onDestroy
	 * closes its media player.
	 */
	private AudioConversationItem mAudioConversationItem;
	private LayoutInflater mLayoutInflater;
	/**
	 * Link colours are resolved once here rather than on every bind.
	 */
	private final int mLinkifySenderTextColor = VykeUtils.getColorById(R.color.linkify_msg_sender_text_color);
	private final int mLinkifyReceiverTextColor = VykeUtils.getColorById(R.color.linkify_msg_receiver_text_color);
	private Drawable mContactThemeIcon;
	/**
	 * Decoded lazily by getVendorAvatarBitmap and then reused for every vendor row.
	 */
	private Bitmap mVendorAvatarBitmap;

	/**
	 * The BaseImageCacher argument becomes the bubble preview loader and the ContactImageLoader
	 * becomes the avatar loader. The list starts empty until setMessages or addNewMessages fills
	 * it.
	 */
	public NewConversationAdapter(Activity activity, Chat chat, OnClickActionListener actionListener, BaseImageCacher contactImgLoader, ContactImageLoader loader){
		mMessages = new ArrayList<ZKMessage>();
		this.mActivity = activity;
		this.mZkChat = chat;
		mTableDAO = new SelfDestructionDao();
		mLayoutInflater = LayoutInflater.from(mActivity);
		mContactImgLoader = loader;
		mBaseImageCacher = contactImgLoader;
		mActionListener = actionListener;
		mAudioConversationItem = new AudioConversationItem(mActivity, this);
		mResendStatus = VykeUtils.getString(R.string.MESSAGESTATE_failed_tap_to_send_again);
		mContactThemeIcon = ThemeManager.getThemedDrawable(R.drawable.contact_default_thumbnail);
	}

	/**
	 * With canArchieve true, adds the time since the current press began to the stored viewing
	 * time. For example, validity 10 s, 4000 ms stored and 3000 ms pressed gives 7000 < 10000, so
	 * 7000 is saved; at 10000 or more the message is deleted. With false it deletes at once.
	 * Callers must invoke this before stopCountDown resets mStartDestroyTime to 0.
	 */
	private void deleteMessageForSelfDestroy(ZKMessage message, boolean canArchieve){
		if(canArchieve){
			long viewTime = (System.currentTimeMillis() - mStartDestroyTime) + mTableDAO.getViewedTime(message.getId());

			if((message.getValidFor() * 1000) <= viewTime){
				SelfDestructManager.getInstance().deleteMessage(message,mZkChat);
			}
			else{
				mTableDAO.updateViewedTime(message.getId(), viewTime);
			}
		}
		else{
			SelfDestructManager.getInstance().deleteMessage(message,mZkChat);
		}
	}


	/**
	 * Set on the whole row only while the message is in the Failed state; getView clears it for
	 * other states.
	 */
	private class OnResendClickListener implements View.OnClickListener {

		private ZKMessage mZkMessage;

		public OnResendClickListener(ZKMessage zkMessage) {
			this.mZkMessage = zkMessage;
		}

		@Override
		public void onClick(View v) {
			mZkMessage.resend();
		}
	}

	/**
	 * Used to get the light bulb image as the vendor avatar
	 * @return light_bulb Bitmap image
	 */
	private Bitmap getVendorAvatarBitmap() {
		// Decodes the light bulb resource on first use and caches the Bitmap, so later vendor rows
		// skip the decode.
		if(mVendorAvatarBitmap == null)
			mVendorAvatarBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.light_bulb);

		return mVendorAvatarBitmap;
	}

	/**
	 * Linear search by value. Returns -1 when the number, including a null number, is not yet
	 * registered.
	 */
	private int indexOfNumber(String number) {
		for (int i = 0; i < mNumberArray.size(); i++) {
			if (TextUtils.equals(mNumberArray.valueAt(i), number)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens or downloads the attachment of one message. It is attached only while the message is
	 * not Failed.
	 */
	private class MediaAttachmentClickListener implements View.OnClickListener {

		private ZKMessage mZKMessage;

		public MediaAttachmentClickListener(ZKMessage zkMessage) {
			this.mZKMessage = zkMessage;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onClick(View v) {
			// Location needs no download; the map screen gets only the coordinates.
			if(AttachmentType.LOCATION == mZKMessage.getAttachmentType()){
				Intent intent = new Intent(mActivity, ShowMapActivty.class);
				intent.putExtras(ShowMapActivty.getBundle(mZKMessage.getLatitude(),mZKMessage.getLongitude()));
				mActivity.startActivity(intent);
			}
			else{
				// isDownLoaded may itself start a download for contact and audio messages before
				// this branch runs.
				if(isDownLoaded(mZKMessage)){
					if( AttachmentType.IMAGE ==mZKMessage.getAttachmentType() || AttachmentType.VIDEO ==mZKMessage.getAttachmentType()){
						openMedia(v,mZKMessage);
					}
					else{
						String localURL = mZKMessage.getAttachment();
						viewMedia(localURL, mZKMessage.getAttachmentType());
					}

				}
				else{
					// Only starts the download. The row shows the file only after it is rebound
					// with a non-null attachment path.
					mZKMessage.downloadAttachment();
				}
			}	
		}
	}


	/**
	 * A message counts as downloaded exactly when its attachment path is non-null. For contact and
	 * audio messages a missing path also starts the download, so merely binding such a row in
	 * getView triggers it.
	 */
	private boolean isDownLoaded(ZKMessage zkMsg){
		if(null !=zkMsg.getAttachment()){
			return true;
		}
		else{
			if(AttachmentType.CONTACT == zkMsg.getAttachmentType() ||
					AttachmentType.AUDIO == zkMsg.getAttachmentType()){
				zkMsg.downloadAttachment(); 
			}
		}

		return false;
	}

	/**
	 * Opens the full-screen image or video viewer for this message and chat. From Jelly Bean on it
	 * scales the new screen up from the tapped view's bounds, since makeScaleUpAnimation needs
	 * that API level.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void openMedia(View v,ZKMessage zkMessage){
		Intent intent = new Intent(mActivity, MsgImageViewActivity.class);
		intent.putExtras(MsgImageViewFragment.getBundle(zkMessage.getId(), mZkChat.getId()));

		if(VersionUtil.hasJellyBean()){
			ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
			mActivity.startActivity(intent,options.toBundle());
		}
		else{
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Fills the content part of a non-system row. It binds text and caption, applies the
	 * self-destruct style, then shows only the part matching the attachment type. getView must
	 * first reset visibilities, because the branches below make parts visible but rarely hide
	 * them. Several branches return early, so later steps do not run for those types.
	 */
	@SuppressLint("DefaultLocale")
	private void setAttachemnetDetails(View view,final ZKMessage zkMessage, final ViewHolder mViewHolder, final String body, int position) {
		if(!TextUtils.isEmpty(body)){
			mViewHolder.messageTextView.setText(body);
			Linkify.addLinks(mViewHolder.messageTextView, Linkify.ALL);
			// Starts as the sender colour and is then chosen by sender type below.
			int textColor = mLinkifySenderTextColor;
			//Sent and received messages use different hyperlink colours.
			if (zkMessage.getSenderType() == SenderType.Self) {
				textColor = mLinkifySenderTextColor;
			} else {
				textColor = mLinkifyReceiverTextColor;
			}
			mViewHolder.messageTextView.setLinkTextColor(textColor);

			// Only send and receive layouts have a caption view; it mirrors the body so captioned
			// media show the same linked text.
			if(mViewHolder.caption !=null){
				mViewHolder.caption.setText(body);
				Linkify.addLinks(mViewHolder.caption, Linkify.ALL);
				mViewHolder.caption.setLinkTextColor(textColor);
				mViewHolder.caption.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			}

			mViewHolder.messageTextView.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
		} else if(mViewHolder.caption !=null){
			mViewHolder.caption.setText(null);
		}
		
		// A positive validity marks a self-destructing message and switches the bubble to that
		// style.
		if(zkMessage.getValidFor() > 0 ){
			mViewHolder.messageBubble.setSnapChatStyle(true);
			// Only received messages with no attachment or with image or video content (not
			// location, file, contact or audio) are covered or scheduled here.
			if(zkMessage.getSenderType() == SenderType.Others && zkMessage.getAttachmentType() != AttachmentType.LOCATION && 
					zkMessage.getAttachmentType() != AttachmentType.FILE && 
					zkMessage.getAttachmentType() != AttachmentType.CONTACT  && zkMessage.getAttachmentType() != AttachmentType.AUDIO){
				// Unread and not yet scheduled means the message is still covered and waits for a
				// press.
				if(zkMessage.getReadBeginTimestamp() <=0 &&
						!SelfDestructManager.getInstance().isScheduled(zkMessage.getId())){
					// Only the receive layout has the cover view; without it binding continues as
					// for a normal message.
					if(null != mViewHolder.snapChatMsgLayout){
						mViewHolder.messageBubble.setVisibility(View.VISIBLE);
						//In case if the message contains snapChat message layout, update text message layout's visibility to GONE
						mViewHolder.textMsgLayout.setVisibility(View.GONE); 
						mViewHolder.snapChatMsgLayout.setVisibility(View.VISIBLE);
						mViewHolder.snapChatMsgLayout.setOnTouchListener(new SelfDestTouchListener(zkMessage, mViewHolder));
						// Returns before any content is bound, so text and media stay hidden until
						// SelfDestTouchListener reveals them.
						return;
					}
				}
				else{
					// Reading already began or deletion is scheduled, so deletion is handed to
					// SelfDestructManager and the content is shown normally.
					SelfDestructManager.getInstance().scheduleDeletion(zkMessage,mZkChat);
				}	
			}
		}
		else{
			// Resets the style a recycled row may carry from a self-destructing message.
			mViewHolder.messageBubble.setSnapChatStyle(false);
		}
		
		
		// Text parts become visible here only when there is a body; getView has already hidden
		// them.
		if(!TextUtils.isEmpty(body)){
			mViewHolder.textMsgLayout.setVisibility(View.VISIBLE);
			mViewHolder.messageTextView.setVisibility(View.VISIBLE);
		}
		else{
			mViewHolder.messageTextView.setVisibility(View.GONE);
		}

		// A plain text message. Listeners left on the image parts and bubble from an earlier
		// binding are cleared, then only the long-click menu is attached.
		if(zkMessage.getAttachmentType() == AttachmentType.NONE){
			mViewHolder.messageBubble.setVisibility(View.VISIBLE);
			mViewHolder.time.setVisibility(View.VISIBLE);
			mViewHolder.parentImageLayout.setOnLongClickListener(null);
			mViewHolder.mediaButton.setOnLongClickListener(null);
			mViewHolder.messageBubble.setOnClickListener(null);
			mViewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			return;
		}

		else if(zkMessage.getAttachmentType() == AttachmentType.LOCATION){
			// Location rows show a static preview image and caption, and tapping opens the map
			// unless sending failed.
			mViewHolder.parentImageLayout.setVisibility(View.VISIBLE);
			mViewHolder.previewImage.setMessageSenderType(zkMessage.getSenderType());
			mViewHolder.parentImageLayout.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			mViewHolder.mediaButton.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			mViewHolder.previewImage.setSnapChatStyle(zkMessage.getValidFor() > 0 ? true : false);
			// Failed messages get no open listener, so a tap falls through to the row's resend
			// listener set in getView.
			if(zkMessage.getState() != MessageState.Failed){
				mViewHolder.parentImageLayout.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
				mViewHolder.mediaButton.setOnClickListener(new MediaAttachmentClickListener(zkMessage));  
			}
			else{
				mViewHolder.parentImageLayout.setOnClickListener(null);
				mViewHolder.mediaButton.setOnClickListener(null);
			}

			String attachmentPreview = zkMessage.getAttachmentPreview();
			mBaseImageCacher.loadBubbleImage(attachmentPreview, mViewHolder.previewImage, false);
			updateCaptionView(body,mViewHolder);
			return;
		}

		// Contact, audio, image and video parts all sit inside the attachment layout.
		mViewHolder.attachmentLayout.setVisibility(View.VISIBLE);
		// Contact rows show the vCard's formatted name once the file is local, and an empty name
		// before that.
		if(zkMessage.getAttachmentType() == AttachmentType.CONTACT){
			mViewHolder.time.setVisibility(View.VISIBLE);
			mViewHolder.messageBubble.setVisibility(View.VISIBLE);
			mViewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			mViewHolder.textMsgLayout.setVisibility(View.VISIBLE);
			mViewHolder.parentVCFLayout.setVisibility(View.VISIBLE);
			mViewHolder.vcfName.setText("");
			// Before the download, isDownLoaded starts it; the name fills in on a later bind.
			if(isDownLoaded(zkMessage)){
				mViewHolder.vcfName.setText(VCardHelper.readFormattedName(zkMessage.getAttachment()));
			}
			else{
				mViewHolder.vcfName.setText("");
			}

			if(zkMessage.getState() != MessageState.Failed){
				mViewHolder.messageBubble.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
			}
			else{
				mViewHolder.messageBubble.setOnClickListener(null);
			}
		}
		else if(zkMessage.getAttachmentType() == AttachmentType.AUDIO){
			// The bubble has no click listener here because playback is driven by the play button
			// wired by the audio helper.
			mViewHolder.messageBubble.setVisibility(View.VISIBLE);
			mViewHolder.messageBubble.setOnClickListener(null);
			mViewHolder.messageBubble.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			mViewHolder.time.setVisibility(View.VISIBLE);
			mViewHolder.textMsgLayout.setVisibility(View.VISIBLE);
			mViewHolder.parentAudioLayout.setVisibility(View.VISIBLE);
			mViewHolder.playButtonLayout.setVisibility(View.VISIBLE);
			// The downloaded flag and position tell the audio helper whether it can play now and
			// which row it is updating.
			if(isDownLoaded(zkMessage)){
				mAudioConversationItem.updateAudioView(zkMessage, mViewHolder.playButton, mViewHolder.seekBar, mViewHolder.audioTime, true,position,mIsVoiceMail);
			}
			else{
				mAudioConversationItem.updateAudioView(zkMessage, mViewHolder.playButton, mViewHolder.seekBar, mViewHolder.audioTime, false,position,mIsVoiceMail);
			}
		}
		else if(zkMessage.getAttachmentType() == AttachmentType.IMAGE || zkMessage.getAttachmentType() == AttachmentType.VIDEO){
			// Shows either the caption layout or the separate media time line, depending on the
			// body.
			updateCaptionView(body,mViewHolder);
			mViewHolder.parentImageLayout.setVisibility(View.VISIBLE);
			mViewHolder.previewImage.setMessageSenderType(zkMessage.getSenderType());
			mViewHolder.parentImageLayout.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			mViewHolder.mediaButton.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			mViewHolder.previewImage.setSnapChatStyle(zkMessage.getValidFor() > 0 ? true : false);
			// Downloaded images show the local file itself; downloaded videos still show the
			// preview thumbnail with a video button on top.
			if(isDownLoaded(zkMessage)){

				if(zkMessage.getAttachmentType() == AttachmentType.VIDEO){
					mViewHolder.mediaButton.setVisibility(View.VISIBLE);
					mViewHolder.mediaButton.setImageResource(R.drawable.video_download);
					String attachmentPreview = zkMessage.getAttachmentPreview();
					mBaseImageCacher.loadBubbleImage(attachmentPreview, mViewHolder.previewImage, false);
				}
				else{
					mViewHolder.mediaButton.setVisibility(View.GONE);
					String attachmentPreview = zkMessage.getAttachment();
					mBaseImageCacher.loadBubbleImage(attachmentPreview, mViewHolder.previewImage, false);
				}
			}
			else{ 
				// Not downloaded: a download button over the preview. An empty preview loads
				// nothing.
				mViewHolder.mediaButton.setVisibility(View.VISIBLE);
				mViewHolder.mediaButton.setImageResource(R.drawable.attachment_download);
				String attachmentPreview = zkMessage.getAttachmentPreview();
				if(!TextUtils.isEmpty(attachmentPreview)){
					mBaseImageCacher.loadBubbleImage(attachmentPreview, mViewHolder.previewImage, true);
				}
			}

			if(zkMessage.getState() != MessageState.Failed){
				mViewHolder.parentImageLayout.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
				mViewHolder.mediaButton.setOnClickListener(new MediaAttachmentClickListener(zkMessage));
			}
			else{
				mViewHolder.parentImageLayout.setOnClickListener(null);
				mViewHolder.mediaButton.setOnClickListener(null);
			}


			// The bar shows while the SDK reports AttachmentLoading, or for a received message
			// whose id is in mDownloadingIds. For example, a received message with a listed id in
			// state Delivered shows it, while a sent message with a listed id and no loading state
			// hides it.
			if(zkMessage.getState() != MessageState.AttachmentLoading && 
					(!mDownloadingIds.contains(zkMessage.getId()) || SenderType.Others != zkMessage.getSenderType())){
				mViewHolder.progressBar.setVisibility(View.GONE);
			}
			else{
				mViewHolder.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Views of one row, looked up once at inflate time and kept in the row's tag. failedImage
	 * exists only in the send layout, the self-destruct views only in the receive layout, and the
	 * caption views in both, so these stay null elsewhere and are null-checked.
	 */
	public static  class ViewHolder {
		BezelImageView contactImage;
		ZalteriaTextView time, messageTextView;
		public ZalteriaTextView audioTime;
		ZalteriaMessageBubbleLayout messageBubble;
		LinearLayout attachmentLayout, textMsgLayout;
		RelativeLayout parentAudioLayout;
		public ImageButton playButton;
		LinearLayout playButtonLayout;
		public ZalteriaSeekBar seekBar;
		LinearLayout parentVCFLayout;
		ZalteriaTextView vcfName;
		ImageView attachmentContactImg;
		RelativeLayout parentImageLayout;
		ZalteriaMessageBubbleImage previewImage;
		ImageButton mediaButton;
		ProgressBar progressBar;
		ZalteriaTextView mediaTime;
		ImageView failedImage;
		LinearLayout snapChatMsgLayout;
		ZalteriaTextView selfDestructionTime;
		LinearLayout captionLayout;
		ZalteriaTextView caption;
		ZalteriaTextView captionTimeStatus;
	}

	/**
	 * Appends a message and returns the new count. If the list holds exactly one message with the
	 * same id and shouldSend is false, that entry is replaced through updateMessage instead of
	 * being appended. A null message changes nothing and does not notify.
	 */
	public int addNewMessages(ZKMessage zkMessage, boolean shouldSend) {
		if (null != zkMessage) {

			/*
			 * If the only message in the list is this same message,
			 * update it instead of adding it a second time.
			 */
			if (mMessages.size() == 1 && !shouldSend) {
				ZKMessage mZKMessage = mMessages.get(0);
				if (null != mZKMessage) {
					if (zkMessage.getId() == mZKMessage.getId()) {
						updateMessage(zkMessage);
						return mMessages.size();
					}
				}
			}
			mMessages.add(zkMessage);
			notifyDataSetChanged();
		}
		return mMessages.size();
	}

	/**
	 * Uses the legacy text clipboard below Honeycomb and ClipData from then on. Any exception
	 * returns false without the toast.
	 */
	public boolean copyToClipboard(String text) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied", text);
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(mActivity, "Copied to Clipboard!",
					Toast.LENGTH_SHORT).show();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes only the first message with this id and notifies even when none matched.
	 */
	public void deleteMessage(long messageId) {
		ListIterator<ZKMessage> listIter = mMessages.listIterator();
		while (listIter.hasNext()) {
			ZKMessage message = listIter.next();
			if(message.getId() == messageId) {
				listIter.remove();
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Marks a message as downloading for the progress bar check in setAttachemnetDetails. Call
	 * notifyDataSetChanged or rebind to show the change.
	 */
	public void downloadingMessage(long msgId){
		mDownloadingIds.add(msgId);
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	/**
	 * The id is the position, so ids shift whenever messages are inserted at the front or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The sender type ordinal selects the layout, so a recycled row always has the layout of its
	 * type and the holder fields match.
	 */
	@Override
	public int getItemViewType(int position) {
		return mMessages.get(position).getSenderType().ordinal();
	}

	/**
	 * Must cover every SenderType ordinal that getItemViewType can return.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Inflates a row for a new view or reuses the tagged holder, resets all parts, builds the
	 * status line and binds content through setAttachemnetDetails. System rows get only their
	 * formatted body.
	 */
	@Override
	public View getView(int position, View v, final ViewGroup parent) {
		ViewHolder mViewHolder = null;
		final ZKMessage zkMessage = mMessages.get(position);
		// Lookups happen only for new rows; recycled rows reuse the holder from the tag.
		if (v == null) {
			mViewHolder = new ViewHolder();
			if (zkMessage.getSenderType() == SenderType.Self) {
				v = mLayoutInflater.inflate(R.layout.chat_item_send, null);
				mViewHolder.failedImage = (ImageView)v.findViewById(R.id.failed_message);
				mViewHolder.captionLayout = (LinearLayout)v.findViewById(R.id.caption_layout);
				mViewHolder.caption = (ZalteriaTextView)v.findViewById(R.id.caption);
				mViewHolder.captionTimeStatus = (ZalteriaTextView)v.findViewById(R.id.caption_time_status);
			} 
			else if(zkMessage.getSenderType() == SenderType.Others) {
				v = mLayoutInflater.inflate(R.layout.chat_item_receive, null);
				mViewHolder.snapChatMsgLayout = (LinearLayout)v.findViewById(R.id.snap_chat_msg_layout);
				mViewHolder.selfDestructionTime = (ZalteriaTextView)v.findViewById(R.id.self_destruction_time);
				mViewHolder.captionLayout = (LinearLayout)v.findViewById(R.id.caption_layout);
				mViewHolder.caption = (ZalteriaTextView)v.findViewById(R.id.caption);
				mViewHolder.captionTimeStatus = (ZalteriaTextView)v.findViewById(R.id.caption_time_status);
			}
			else{
				v = mLayoutInflater.inflate(R.layout.chat_item_system, null);
			}

			// Views shared by all three layouts.
			mViewHolder.time = (ZalteriaTextView)v.findViewById(R.id.time_status);
			mViewHolder.messageTextView = (ZalteriaTextView)v.findViewById(R.id.message);
			mViewHolder.messageBubble = (ZalteriaMessageBubbleLayout)v.findViewById(R.id.mainLayout);
			mViewHolder.contactImage = (BezelImageView)v.findViewById(R.id.contactImage);
			// Only received rows show an avatar; the choice is fixed at inflate time because the
			// type never changes for a recycled row.
			if (zkMessage.getSenderType() == SenderType.Others) {
				mViewHolder.contactImage.setVisibility(View.VISIBLE);
			} 
			else {
				mViewHolder.contactImage.setVisibility(View.GONE);
			}
			mViewHolder.attachmentLayout = (LinearLayout)v.findViewById(R.id.attachment_layout);
			mViewHolder.textMsgLayout = (LinearLayout)v.findViewById(R.id.text_msg_layout);
			mViewHolder.parentAudioLayout = (RelativeLayout)v.findViewById( R.id.audio_waveform);
			mViewHolder.playButtonLayout = (LinearLayout)v.findViewById(R.id.audio_play_button_layout);
			mViewHolder.seekBar = (ZalteriaSeekBar)v.findViewById( R.id.audio_seek_bar);
			// The thumb is set each time a row is inflated.
			Drawable shape = VykeUtils.getResources().getDrawable(R.drawable.audio_progress_thumb);
			mViewHolder.seekBar.setThumb(shape);
			mViewHolder.audioTime = (ZalteriaTextView)v.findViewById(R.id.audio_time);
			mViewHolder.playButton = (ImageButton)v.findViewById( R.id.play_button);
			mViewHolder.parentVCFLayout = (LinearLayout)v.findViewById(R.id.contact_layout);
			mViewHolder.vcfName = (ZalteriaTextView)v.findViewById(R.id.vcf_contact_name);
			mViewHolder.attachmentContactImg = (ImageView)v.findViewById( R.id.msg_contact_attachment_img);
			mViewHolder.parentImageLayout = (RelativeLayout)v.findViewById(R.id.image_parent_layout);
			mViewHolder.progressBar = (ProgressBar)v.findViewById( R.id.progress);
			mViewHolder.mediaButton = (ImageButton)v.findViewById( R.id.middle_image_button);
			mViewHolder.previewImage = (ZalteriaMessageBubbleImage)v.findViewById( R.id.preview_image);
			// The preview size is applied once when the row is inflated, and a recycled row keeps
			// it.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)mBaseImageCacher.getImageWidth(),(int)mBaseImageCacher.getImageHeight());
			mViewHolder.previewImage.setLayoutParams(layoutParams);
			mViewHolder.mediaTime = (ZalteriaTextView)v.findViewById(R.id.media_time_status);
			mViewHolder.messageBubble.setMessageSenderType(zkMessage.getSenderType());
			
			// Stores the holder so later calls with this convert view skip the lookups.
			v.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) v.getTag();
		}

		// Default status line is the formatted creation time; the sender-specific branches below
		// prefix it or replace it.
		String formatedText = DateTextUtils.formatMessageTime(mActivity,zkMessage.getCreationTimestamp());
		String body  = zkMessage.getBody();
		// Every optional part is hidden first because a recycled row still shows the previous
		// message's parts. setAttachemnetDetails then turns on only what applies.
		mViewHolder.messageBubble.setVisibility(View.GONE);
		mViewHolder.attachmentLayout.setVisibility(View.GONE);
		mViewHolder.textMsgLayout.setVisibility(View.GONE);
		mViewHolder.parentAudioLayout.setVisibility(View.GONE);
		mViewHolder.playButtonLayout.setVisibility(View.GONE);
		mViewHolder.parentVCFLayout.setVisibility(View.GONE);
		mViewHolder.parentImageLayout.setVisibility(View.GONE);
		mViewHolder.time.setVisibility(View.GONE);
		mViewHolder.mediaButton.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the failed icon's space reserved in the send layout.
		if(null != mViewHolder.failedImage){
			mViewHolder.failedImage.setVisibility(View.INVISIBLE);
		}

		if(null !=mViewHolder.snapChatMsgLayout){
			mViewHolder.snapChatMsgLayout.setVisibility(View.GONE);
		}

		if(null !=mViewHolder.selfDestructionTime){
			mViewHolder.selfDestructionTime.setVisibility(View.GONE);
		}

		if(null !=mViewHolder.captionLayout){
			mViewHolder.captionLayout.setVisibility(View.GONE);
		}


		// System rows show the body formatted by ChatMessageBuilder and get no status line or
		// listeners.
		if (zkMessage.getSenderType() == SenderType.System) {
			if(!TextUtils.isEmpty(body)){
				SpannableStringBuilder tempSpannableStringBuilder = ChatMessageBuilder.formatMessageBody(body);
				mViewHolder.messageTextView.setText(tempSpannableStringBuilder);
			}
			mViewHolder.textMsgLayout.setVisibility(View.VISIBLE);
			mViewHolder.messageTextView.setVisibility(View.VISIBLE);
		} 
		else {
			if (zkMessage.getSenderType() == SenderType.Self) {
				String state = ChatMessageBuilder.getStateText(zkMessage
						.getState());
				// A failed sent message reads as state, dot and the resend prompt instead of the
				// time; otherwise it reads as state, dot and time.
				if (zkMessage.getState() == MessageState.Failed) {
					mViewHolder.failedImage.setVisibility(View.VISIBLE);
					formatedText = state
							+ " " + DOT_STRING + " "
							+ mResendStatus;
				} else {
					formatedText = state + " " + DOT_STRING
							+ " " + formatedText;
				}
			} 
			else if (zkMessage.getSenderType() == SenderType.Others) {
				// Vendor messages show a static light bulb image as the contact image.
				boolean isVendorContact = false;
				// Vendor chats use the static bulb image, and the avatar loader is skipped for
				// them below.
				if (mZkChat != null && mZkChat.isVendorChat()) {
					isVendorContact = true;
					Bitmap vendorAvatarBitmap = getVendorAvatarBitmap();
					mViewHolder.contactImage.setImageBitmap(vendorAvatarBitmap);
				}

				Participant zkParticipant = zkMessage.getSender();
				if (null != zkParticipant) {
					String participantNumber = zkParticipant.getMobileNumber();
					// Registers new sender numbers so each group sender keeps the same slot for
					// avatar loading.
					if(indexOfNumber(participantNumber) < 0) {
						mNumberArray.put(mNumberArray.size(), participantNumber);
					}

					// Falls back to the mobile number when the participant has no display name.
					if (zkParticipant.getDisplayName() == null) {
						formatedText = participantNumber + " "
								+ DOT_STRING + " " + formatedText;
					} else {
						formatedText = zkParticipant.getDisplayName() + " "
								+ DOT_STRING + " " + formatedText;
					}

					Contact zkContact = null;
					// Reads the contact once per contact id and serves later rows from the cache.
					if (!mSelcetedZKConatct.containsKey(zkParticipant.getContactId())) {
						zkContact = ZalteriaSDK.getContactsManager().readContactByContactId(zkParticipant.getContactId());
						mSelcetedZKConatct.put(zkParticipant.getContactId(), zkContact);
					} 
					else {
						zkContact = mSelcetedZKConatct.get(zkParticipant.getContactId());
					}

					// Group chats pass the sender's slot to the avatar loader; single chats always
					// pass 0.
					if(isVendorContact != true) {
						if(mZkChat.isGroupChat()) {
							mContactImgLoader.loadImage(zkContact, mViewHolder.contactImage,indexOfNumber(participantNumber));	
						}
						else {
							mContactImgLoader.loadImage(zkContact, mViewHolder.contactImage, 0);  
						}
					}
				}
				else {
					// With no sender, the loader gets a null contact.
					if(isVendorContact != true)
						mContactImgLoader.loadImage(null, mViewHolder.contactImage, 0);
				}
			} 

			// The same status line goes to every time view because which one is visible depends on
			// the attachment and caption.
			mViewHolder.time.setText(formatedText);
			mViewHolder.mediaTime.setText(formatedText);
			if(null != mViewHolder.captionTimeStatus){
				mViewHolder.captionTimeStatus.setText(formatedText);
			}

			// A long press anywhere on the row opens the message menu.
			v.setOnLongClickListener(new OnMsgLongItemClickListener(zkMessage));
			setAttachemnetDetails(v,zkMessage,mViewHolder,body,position);

			if (zkMessage.getState() == MessageState.Failed) {
				// The failed-message click listener is set here and cleared for other messages
				// bound to the same recycled view.
				v.setOnClickListener(new OnResendClickListener(zkMessage));
			} else {
				v.setOnClickListener(null);
			}
		}

		return v;
	}


	/**
	 * Sends the text, the local image, or both through a chooser. An image without a local file
	 * returns before any chooser opens. Shared image files are passed as file URIs with the read
	 * permission flag.
	 */
	private void shareText(ZKMessage zkMessage) {
		if(zkMessage.getAttachmentType() == AttachmentType.IMAGE && null == zkMessage.getAttachment()){
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		if(!TextUtils.isEmpty(zkMessage.getBody())){
			if(zkMessage.getAttachmentType() == AttachmentType.NONE){
				intent.putExtra(Intent.EXTRA_TEXT, zkMessage.getBody());
				intent.setType("text/plain");
			}
			else if(zkMessage.getAttachmentType() == AttachmentType.IMAGE){
				Uri imageUri = Uri.fromFile(new File(zkMessage.getAttachment()));
				intent.putExtra(Intent.EXTRA_TEXT, zkMessage.getBody());
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				intent.setType("image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		else{
			if(zkMessage.getAttachmentType() == AttachmentType.IMAGE){
				Uri imageUri = Uri.fromFile(new File(zkMessage.getAttachment()));
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				intent.setType("image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}

		mActivity.startActivity(Intent.createChooser(intent, "Share using"));
	}

	/**
	 * Builds the long-press menu by attachment type. Text gets Copy and Share, an image gets Share
	 * plus Copy Text when captioned, and all other types get only Delete.
	 */
	public  void showMenu(View v, final ZKMessage zkMessage) {
		PopupMenu popupMenu = new PopupMenu(mActivity, v);
		switch (zkMessage.getAttachmentType()) {
		case NONE:
			popupMenu.getMenu().add(1, Menu.FIRST, 1, "Copy");
			popupMenu.getMenu().add(1, Menu.FIRST + 1, 2, "Share");
			break;

		case IMAGE:
			if(!TextUtils.isEmpty(zkMessage.getBody())){
				popupMenu.getMenu().add(1, Menu.FIRST, 1, "Copy Text");
			}
			popupMenu.getMenu().add(1, Menu.FIRST + 1, 2, "Share");

			break;

		case VIDEO:
			break;

		default:
			break;
		}
		// Delete is added for every type and is handed to the owning screen through
		// mActionListener.
		popupMenu.getMenu().add(1, Menu.FIRST + 3, 5, "Delete");
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public  boolean onMenuItemClick(MenuItem item) {
				// Ids map to actions: FIRST copies the body, FIRST + 1 shares, FIRST + 3 deletes.
				// Unknown ids return false.
				switch (item.getItemId()) {
				case Menu.FIRST:
					copyToClipboard(zkMessage.getBody());
					return true;

				case Menu.FIRST + 1:
					shareText(zkMessage);
					return true;

				case Menu.FIRST + 3:
					mActionListener.deleteMessage(zkMessage);
					return true;

				}

				return false;
			}
		});

		popupMenu.show();
	}


	/**
	 * Returns true so the long press is consumed and no click fires after the menu opens.
	 */
	public class OnMsgLongItemClickListener implements View.OnLongClickListener {

		private ZKMessage mZkMessage;

		public OnMsgLongItemClickListener(ZKMessage mZkMessage){
			this.mZkMessage = mZkMessage;
		}

		@Override
		public boolean onLongClick(View v) {
			showMenu(v,mZkMessage);
			return true;
		}
	}

	/**
	 * Must be called by the owner when the screen is destroyed so the audio player is released.
	 */
	public void onDestroy() {
		mAudioConversationItem.closeMediaPlayer();
	}

	/**
	 * Contacts open the in-app vCard screen with a slide-in animation. Images, audio and video
	 * open in an external viewer by MIME type. Any other type does nothing.
	 */
	private void viewMedia(String localString, AttachmentType attachmentType) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		String type = null;
		if(attachmentType == AttachmentType.IMAGE ){
			type = "image/*";
		}
		else if(attachmentType == AttachmentType.CONTACT){
			Intent intentVCFDetail = new Intent(mActivity, VCFDetailActivity.class);
			intentVCFDetail.putExtras(VCFDetailFragment.getBundle(localString));
			mActivity.startActivity(intentVCFDetail); 
			mActivity.overridePendingTransition(R.anim.bottom_in, R.anim.stay_in);
			return ;
		}
		else if(attachmentType == AttachmentType.AUDIO){
			type = "audio/*";
		}
		else if(attachmentType == AttachmentType.VIDEO){
			type = "video/*";
		}
		// The viewer starts only if the file exists and some activity can handle the intent, which
		// avoids ActivityNotFoundException.
		if(!TextUtils.isEmpty(type)){
			File fileOpen = new File(localString);
			if(fileOpen.exists()){
				intent.setDataAndType(Uri.fromFile(fileOpen),type);
				if(mActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0){
					mActivity.startActivity(intent);
				}
			}
		}
	}

	public void onDownloadProgressUpdated(long messageId, long progress) {

	}

	/**
	 * With isLoadMore the older page is inserted before the current messages; otherwise the list
	 * is replaced. A null list leaves the data unchanged but still notifies.
	 */
	public void setMessages(ArrayList<ZKMessage> msgList, boolean isLoadMore) {
		if (null != msgList) {
			if (isLoadMore) {
				this.mMessages.addAll(0, msgList);
			} else {
				mMessages.clear();
				mMessages.addAll(msgList);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Only forwards the size to the bubble loader.
	 */
	public void setImageSize(int width, int height){
		mBaseImageCacher.setImageSize(width, height);
	}

	/**
	 * Pauses or resumes both image loaders together.
	 */
	public void setPauseWork(boolean shouldPause){
		mBaseImageCacher.setPauseWork(shouldPause);
		mContactImgLoader.setPauseWork(shouldPause);
	}

	public void setVoiceMail(boolean isVoiceMail){
		this.mIsVoiceMail = isVoiceMail;
	}


	/**
	 * One tick of a self-destruct countdown, run on the Timer's background thread once a second.
	 * UI changes are posted to the activity's UI thread.
	 */
	private class SecureMessageCount extends TimerTask {

		private ZKMessage zkMessage = null;
		private long mViewdTime = 0;
		private long mTotalTime = 0;
		private ZalteriaTextView mSelfDestroyTimeView;
		private final long mStartTime;
		private final Timer mTimer;

		public SecureMessageCount(ZKMessage zkMessage,ZalteriaTextView timeView) {
			// Snapshot of the viewed time stored before this countdown started. New viewing time
			// is added from mStartDestroyTime, captured here.
			this.zkMessage = zkMessage;
			mStartTime = mStartDestroyTime;
			// Captures the timer current at construction so the UI-thread check can tell whether a
			// newer countdown has replaced it.
			mTimer = timer;
			mViewdTime = mTableDAO.getViewedTime(zkMessage.getId());
			// Validity is in seconds; the countdown works in milliseconds.
			mTotalTime = zkMessage.getValidFor() * 1000;
			mSelfDestroyTimeView = timeView;
		}

		@Override
		public void run() {
			long endTime = System.currentTimeMillis();
			long diff = endTime - mStartTime;
			// For a 10 s validity with 2300 ms already stored and 700 ms since the press,
			// remaining is 10000 - 3000 = 7000, shown as 7s.
			final long remaingTime = mTotalTime - (diff + mViewdTime);
			// Time is up: the message is deleted from this background thread and the task cancels
			// itself.
			if(remaingTime <=0){
				deleteMessageForSelfDestroy(zkMessage,false);
				cancel();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Stops the countdown only if it is still the one this task belongs to, so
						// a countdown started by a newer press survives.
						if(timer == mTimer){
							stopCountDown();
						}
					}
				});
			}
			else{
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSelfDestroyTimeView.setText((remaingTime/1000) + "s");
					}
				});
			}
		}

	}

	/**
	 * Starts the countdown for one press, stopping any earlier one first. With 10 s validity and
	 * 2300 ms stored it shows 7s, then waits 700 ms so later ticks land on whole seconds of
	 * remaining time.
	 */
	private void startCoundDown(ZKMessage zkmessage, ViewHolder viewHlder){
		stopCountDown();
		long timeWasViewd = mTableDAO.getViewedTime(zkmessage.getId());
		long totalTime = zkmessage.getValidFor() * 1000;
		long remaining = (totalTime - timeWasViewd)/1000;
		long initalTime = 0;
		// The first delay aligns ticks with whole seconds; with nothing stored the first tick runs
		// at once.
		if(timeWasViewd !=0){
			initalTime =  1000 - (timeWasViewd%1000);
		}
		if(null !=viewHlder.selfDestructionTime){
			viewHlder.selfDestructionTime.setVisibility(View.VISIBLE);
			viewHlder.selfDestructionTime.setText(remaining + "s");
		}
		// Must be set before SecureMessageCount is built, since its constructor copies this start
		// time.
		mStartDestroyTime =  System.currentTimeMillis();
		this.timer=new Timer();
		SecureMessageCount messageCount = new SecureMessageCount(zkmessage,viewHlder.selfDestructionTime);
		timer.schedule(messageCount, initalTime, 1000);
	}

	/**
	 * Also resets the press start so deleteMessageForSelfDestroy is not called with a stale start
	 * time.
	 */
	private void stopCountDown(){
		if(null !=timer){
			timer.cancel();
			timer= null;
		}
		mStartDestroyTime = 0;
	}

	/**
	 * Handles presses on the cover of a received self-destructing message. Text is revealed while
	 * pressed and hidden again on release; images and videos open the viewer on press. Returning
	 * true keeps the rest of the gesture coming to this listener.
	 */
	private class SelfDestTouchListener implements View.OnTouchListener {

		private ZKMessage mZkMessage;
		private ViewHolder mViewHolder;

		public SelfDestTouchListener(ZKMessage zkMessage, ViewHolder viewHolder){
			this.mZkMessage = zkMessage;
			this.mViewHolder = viewHolder;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Release ends viewing; cancel also ends it for text, because the text is visible only
			// while pressed.
			if(event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_CANCEL && mZkMessage.getAttachmentType() == AttachmentType.NONE)){
				if(mZkMessage.getAttachmentType() == AttachmentType.NONE){
					mViewHolder.snapChatMsgLayout.setVisibility(View.VISIBLE);
					mViewHolder.selfDestructionTime.setVisibility(View.GONE);
					mViewHolder.textMsgLayout.setVisibility(View.GONE);
					mViewHolder.messageTextView.setVisibility(View.GONE);
					mViewHolder.time.setVisibility(View.GONE);
					// Saves the viewing time, or deletes the message, before stopCountDown clears
					// the press start it relies on.
					deleteMessageForSelfDestroy(mZkMessage,true);
					stopCountDown();
				}
				else{
					// For media, release is announced with a local broadcast instead of being
					// handled here.
					sendBroadCastForDetailView();
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Text is shown only while the finger is down, and the countdown runs during that
				// time.
				if(mZkMessage.getAttachmentType() == AttachmentType.NONE){
					mViewHolder.snapChatMsgLayout.setVisibility(View.INVISIBLE);
					mViewHolder.textMsgLayout.setVisibility(View.VISIBLE);
					mViewHolder.messageTextView.setVisibility(View.VISIBLE);
					mViewHolder.time.setVisibility(View.VISIBLE);
					startCoundDown(mZkMessage,mViewHolder);
				}
				else if(mZkMessage.getAttachmentType() == AttachmentType.VIDEO || mZkMessage.getAttachmentType() == AttachmentType.IMAGE){
					// Images and videos open the full-screen viewer as soon as the press begins.
					openMedia(v, mZkMessage);
				}
			}
			return true;
		}
	}

	/**
	 * Local broadcast, seen only by receivers registered for this action name inside the app.
	 */
	private void sendBroadCastForDetailView(){
		Intent intent = new Intent("List_Touch_UP");
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
	}

	/**
	 * A non-empty body shows the caption layout, which carries its own time line, and hides the
	 * standalone media time; an empty body does the reverse. Layouts without a caption just toggle
	 * the media time.
	 */
	private void updateCaptionView(String body, ViewHolder viewHlder){
		if(!TextUtils.isEmpty(body)){
			viewHlder.mediaTime.setVisibility(View.GONE);
			if(null !=viewHlder.captionLayout){
				viewHlder.captionLayout.setVisibility(View.VISIBLE);
			}
		}
		else{
			viewHlder.mediaTime.setVisibility(View.VISIBLE);
			if(null !=viewHlder.captionLayout){
				viewHlder.captionLayout.setVisibility(View.GONE);
			}
		}

	}


	/**
	 * Listener callback for the audio helper. It returns the holder of the row at a position, or
	 * null when the list view or row is missing.
	 */
	@Override
	public ViewHolder getViewAtPosition(int position){
		ListView listView = mActionListener.getListView();
		if(listView == null)
			return null;

		View listItem = getViewByPosition(position, listView);
		if(listItem == null)
			return null;

		//Explanation as below
		//getChildAt(index) on the ListView will give you the View for that position 
		//if it is visible (which it will be if you use setSelection to position the 
		//list at that position or if the user has to scroll to see it). But the list 
		//view only stores visible views, so getChildAt(index) will return null if the 
		//position is not currently visible.
		return (ViewHolder) listItem.getTag();
	}
	
	/**
	 * For a visible position this returns the on-screen child. For any other position it builds a
	 * fresh row through getView with no convert view, which is not attached to the list, so
	 * changes to it are not shown.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * Supplied by the owning screen: menu deletion, forced deletion requested by the audio helper,
	 * and access to the list view for row lookups.
	 */
	public interface OnClickActionListener{
		public void deleteMessage(ZKMessage message);
		public void forceDeleteMessage(ZKMessage message);
		public ListView getListView();
	}

	/**
	 * Listener callback from the audio helper. It forwards to forceDeleteMessage on the UI thread,
	 * whatever thread calls it.
	 */
	@Override
	public void deleteMessage(final ZKMessage zkMessage) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActionListener.forceDeleteMessage(zkMessage);
			}
		});
	}

	/**
	 * The long argument is boxed, so this removes one matching id rather than an index.
	 */
	public void stopDownloadingMessage(long zkMessageId) {
		mDownloadingIds.remove(zkMessageId);
		
	}

	/**
	 * Replaces the first message with the same id in place, keeping its row position; nothing is
	 * added when no id matches, but the list still notifies.
	 */
	public void updateMessage(ZKMessage message) {
		ListIterator<ZKMessage> listIter = mMessages.listIterator();
		while (listIter.hasNext()) {
			ZKMessage tmpMessage = listIter.next();
			if(tmpMessage.getId() == message.getId()) {
				listIter.set(message);
				break;
			}
		}
		notifyDataSetChanged();
	}
}
