/*
 * Renders chat list rows from a cursor for one of three list types: chat, SMS or voicemail.
 * bindView reads a Chat for each row and picks a name and avatar by chat kind (vendor, one-to-one
 * or group). It swaps known attachment bodies for localized labels, shows an unread badge in place
 * of the time, and attaches open and delete handlers. Group names are cached per Chat, and the
 * vendor avatar is decoded and rounded on first use. In dual-pane mode mLastSelectedConversationId
 * marks the highlighted row. A row tap either shows the chat in the activity's detail pane or
 * opens it through InviteHelper. setIsDualPane must be called from outside, because the flag
 * starts false.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.DateTextUtils;
import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;
import java.util.List;

public class ConversationListAdapter extends ContactBaseAdapter{
	private OnAdapterActionListener mActionListener;
	private Bitmap mVendorAvatorBitmap;
	private Drawable mRoundDrawable;
	public static enum Type{
		Chat, SMS, VoiceMail
	}
	/**
	 * Fixed at construction. It decides the voicemail body text and the SMS and voicemail flags
	 * passed when a chat is opened.
	 */
	private Type mType;

	/**
	 * Each placeholder is an attachment type value followed by " Attachment", and the last message
	 * body is matched against it ignoring case.
	 */
	private static final String TYPE_PHOTO = ZKMessage.AttachmentType.IMAGE.getValue() + " Attachment";
	private static final String TYPE_AUDIO = ZKMessage.AttachmentType.AUDIO.getValue() + " Attachment";
	private static final String TYPE_VIDEO = ZKMessage.AttachmentType.VIDEO.getValue() + " Attachment";
	private static final String TYPE_LOCATION = ZKMessage.AttachmentType.LOCATION.getValue() + " Attachment";
	private static final String TYPE_CONTACT = ZKMessage.AttachmentType.CONTACT.getValue() + " Attachment";

	public interface OnAdapterActionListener {
		void chatDeletedByUser(final long chatID, final boolean isCurrShowing);
		@Deprecated
		void relloadList();
	}

	/**
	 * Keyed by Chat, so hits depend on Chat equality. Entries are only added here, so a group name
	 * is reused for as long as the adapter lives.
	 */
	private HashMap<Chat, String> mNameCache = new HashMap<>();

	static class ViewHolder {
		ZalteriaTextView chatName;
		ZalteriaTextView message;
		ZalteriaTextView chatTime;
		ZalteriaTextView unread;
		ImageView readOnly;
		BezelImageView roundImageView;
		LinearLayout deleteLayout;
		RelativeLayout parentLayout;
	}

	private boolean mIsDualPane = false;
	private long mLastSelectedConversationId = -1;

	/**
	 * Decoded once in the constructor and shared by every group row, without rounding.
	 */
	private final Bitmap mGroupBitmap;

	public ConversationListAdapter(Context context, Cursor cursor, boolean autoRequery, OnAdapterActionListener actionListener, ContactImageLoader imgLoader, Type type) {
		super(context, cursor, autoRequery, imgLoader);
		mActionListener = actionListener;
		mGroupBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_group_avatar);
		mRoundDrawable = ThemeManager.getBaseCircleDrawable();
		mType = type;
	}

	/**
	 * Decoded and rounded on the first vendor row only, and then reused.
	 */
	private Bitmap getVendorAvatarBitmap(){
		if(mVendorAvatorBitmap == null){
			mVendorAvatorBitmap = getRoundedBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_vendor_avatar));
		}
		return mVendorAvatorBitmap;
	}

	@Override
	public void bindView(final View view, Context context, final Cursor cursor) {
		final Chat chat = ZalteriaSDK.getIMManager().readChatFromCursor(cursor);
		ViewHolder holder = (ViewHolder) view.getTag();
		// Recycled rows start from a known state: no read-only marker, the badge hidden but
		// keeping its space, and the time shown.
		holder.readOnly.setVisibility(View.GONE);
		holder.unread.setVisibility(View.INVISIBLE);
		holder.chatTime.setVisibility(View.VISIBLE);
		int unreadMsgCount = chat.getBadge();

		if(!chat.isGroupChat()) {
			String displayName = chat.chatName();

			// Vendor chats take the first participant's display name, or the mobile number when
			// that name is empty. They always get the vendor avatar and the read-only marker.
			if (chat.isVendorChat()) {
				List<Participant> participants = chat.getParticipants();
				if (participants != null && participants.size() > 0) {
					Participant participant = participants.get(0);
					displayName = participant.getDisplayName();
					if(TextUtils.isEmpty(displayName))
						displayName = participant.getMobileNumber();
				}
				holder.roundImageView.setImageBitmap(getVendorAvatarBitmap());
				holder.readOnly.setVisibility(View.VISIBLE);
			} else {
				List<Participant> participants = chat.getParticipants();
				if (participants != null && participants.size() > 0) {
					Participant participant = participants.get(0);
					if (participant != null) {
						/* 默认优先级由高到低：备注名 -> 本地名 -> 手机号码 */
						if(!TextUtils.isEmpty(participant.getDisplayName())) {
							displayName = participant.getDisplayName();
							// When the participant's name is empty, the chat name is kept if it
							// has text. Only when both are empty does the row fall back to the
							// mobile number and to loadImage with -1 as the contact ID.
							loadImage(participant.getContactId(), holder.roundImageView, cursor.getPosition());
						}else {
							if(!TextUtils.isEmpty(displayName)) {
								loadImage(participant.getContactId(), holder.roundImageView, cursor.getPosition());
							} else {
								displayName = participant.getMobileNumber();
								loadImage(-1, holder.roundImageView, cursor.getPosition());
							}
						}
					}
				}
				// One-to-one chats are marked read-only only when inactive, while group chats
				// below are also marked after the user has left.
				if(chat.getChatState() == Chat.ChatState.Inactive) {
					holder.readOnly.setVisibility(View.VISIBLE);
				}
			}
			holder.chatName.setText(displayName);
		}
		else {
			holder.roundImageView.setImageBitmap(mGroupBitmap);
			// A missing or empty cached name counts as a miss, so the name is built with
			// getChatDisplayName and stored.
			String chatnameToSet = mNameCache.get(chat);
			if(TextUtils.isEmpty(chatnameToSet)){
				chatnameToSet = VykeUtils.getChatDisplayName(chat);
				mNameCache.put(chat, chatnameToSet);
			}
			holder.chatName.setText(chatnameToSet);
			if(chat.getChatState() == Chat.ChatState.Left || chat.getChatState() == Chat.ChatState.Inactive) {
				holder.readOnly.setVisibility(View.VISIBLE);
			}
		}

		String lastMsgBody;
		// Voicemail lists always show a fixed label in place of the real last body.
		if(mType == Type.VoiceMail){
			lastMsgBody = VykeUtils.getString(R.string.MENU_VoiceMail_text);
		}else {
			lastMsgBody = chat.getLastMsgBody();
			if(TYPE_PHOTO.equalsIgnoreCase(lastMsgBody)) {
				lastMsgBody = VykeUtils.getString(R.string.COMMON_attachment_photo);
			}else if(TYPE_AUDIO.equalsIgnoreCase(lastMsgBody)) {
				lastMsgBody = VykeUtils.getString(R.string.COMMON_attachment_audio);
			}else if(TYPE_VIDEO.equalsIgnoreCase(lastMsgBody)) {
				lastMsgBody = VykeUtils.getString(R.string.COMMON_attachment_video);
			}else if(TYPE_LOCATION.equalsIgnoreCase(lastMsgBody)) {
				lastMsgBody = VykeUtils.getString(R.string.COMMON_attachment_location);
			}else if(TYPE_CONTACT.equalsIgnoreCase(lastMsgBody)) {
				lastMsgBody = VykeUtils.getString(R.string.COMMON_attachment_contact);
			}
		}
		holder.message.setText(lastMsgBody);
		// With no last sender, the plain text set just above is replaced by a formatted span, or
		// by the voicemail label again. Otherwise the plain text stays.
		if(chat.getLastMsgSender() == null) {
			SpannableStringBuilder lastMsgSpanStr;
			if(mType == Type.VoiceMail){
				lastMsgSpanStr = SpannableStringBuilder.valueOf(VykeUtils.getString(R.string.MENU_VoiceMail_text));
			}else{
				lastMsgSpanStr = ChatMessageBuilder.formatMessageBody(lastMsgBody);
			}
			holder.message.setText(lastMsgSpanStr);
		}
		holder.chatTime.setText(DateTextUtils.formatMessageTime(mContext, chat.getLastMsgTS()));

		// Example: a badge of 3 shows "3" and hides the time. A badge of 0 leaves the badge hidden
		// and the time visible from the reset above.
		if(unreadMsgCount > 0) {
			holder.unread.setText(String.valueOf(unreadMsgCount));
			holder.unread.setVisibility(View.VISIBLE);
			holder.chatTime.setVisibility(View.INVISIBLE);
		}
		holder.parentLayout.setOnClickListener(new OnMsgItemClickListener(chat));
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ID is read before deleteChat so the listener can be told whether the deleted
				// chat was the selected one.
				final long deletedChatId = chat.getId();
				chat.deleteChat();
				mActionListener.chatDeletedByUser(deletedChatId, deletedChatId == mLastSelectedConversationId);
			}
		});
		if(mIsDualPane) {
			holder.parentLayout.setSelected(mLastSelectedConversationId == chat.getId());
		} else {
			holder.parentLayout.setSelected(false);
		}
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}
	
	/**
	 * Returns a square of side min(width, height) containing a circle filled with the dark
	 * background colour. The whole source is then scaled into that circle. Example: a 200x100
	 * source gives a 100x100 output, and its width is squeezed by half.
	 */
	public Bitmap getRoundedBitmap(Bitmap bitmap){
		
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		
		//Create the bitmap to draw devoid of background colour.
		Bitmap outputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outputBitmap);
		
		//Circular clip path.
		Path path = new Path();
		// The radius is half the side, so the circle touches all four edges of the square.
		path.addCircle(size / 2f,
                size / 2f,
                Math.min((float) size,
                        (float) size) / 2f,
                Path.Direction.CW);
		
		//Draw rounded corner bitmap
		Paint paint = new Paint();
		paint.setColor(VykeUtils.getColorById(R.color.dark_bg_color));
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		
		// The filled circle is drawn before clipping, so transparent parts of the source show the
		// background colour instead of nothing.
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		// Clipping before drawBitmap keeps the scaled source inside the circle.
		canvas.clipPath(path);
		canvas.drawBitmap(bitmap, 
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, size, size), 
                paint); 
		return outputBitmap;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		ViewHolder holder = new ViewHolder();

		// Inflated with a null parent, unlike ContactAdapter, which passes its parent group.
		View view = LayoutInflater.from(context).inflate(R.layout.chat_list_row, null);

		holder.chatName = (ZalteriaTextView) view.findViewById(R.id.chat_name);
		holder.message = (ZalteriaTextView) view.findViewById(R.id.chat_message);
		holder.chatTime = (ZalteriaTextView) view.findViewById(R.id.chat_time);
		holder.unread = (ZalteriaTextView) view.findViewById(R.id.unread);
		holder.readOnly = (ImageView) view.findViewById(R.id.readonly);
		// The unread badge is drawn on the theme's base circle drawable, which is loaded once in
		// the constructor.
		VykeUtils.setBackgroundCompat(holder.unread, mRoundDrawable);
		holder.roundImageView = (BezelImageView) view.findViewById(R.id.contactImage);
		holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_btn_container);
		holder.parentLayout = (RelativeLayout) view.findViewById(R.id.front);
		view.setTag(holder);

		return view;
	}

	public void setIsDualPane(boolean isDualPane){
		this.mIsDualPane = isDualPane;
	}

	/**
	 * Redraws only when the ID changes, in the same way as
	 * ContactsListAdapter.setLastSelectedContactId.
	 */
	public void setLastSelectedConversationId(long chatID) {
		final long originConversationId = mLastSelectedConversationId;
		mLastSelectedConversationId = chatID;

		if(mLastSelectedConversationId != originConversationId) notifyDataSetChanged();
	}

	public class OnMsgItemClickListener implements View.OnClickListener {
		private Chat mZkChat;

		public OnMsgItemClickListener(Chat chat){
			this.mZkChat = chat;
		}

		@Override
		public void onClick(View v) {
			// In dual-pane mode with a host that is not a MainMenuItemsActivity, a tap neither
			// opens the chat nor changes the selection.
			if(mIsDualPane) {
				if (mContext instanceof MainMenuItemsActivity) {
					((MainMenuItemsActivity)mContext).showChatConversationInDetailPane(mZkChat.getId(), mType == Type.SMS, mType == Type.VoiceMail, false, true);
					mLastSelectedConversationId = mZkChat.getId();
					notifyDataSetChanged();
				}
			}
			else InviteHelper.openChat(mContext, mZkChat.getId(), mType == Type.SMS, mType == Type.VoiceMail, false);
		}
	}

}
