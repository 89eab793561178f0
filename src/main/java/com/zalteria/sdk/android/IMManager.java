package com.zalteria.sdk.android;

import android.content.Intent;
import android.database.Cursor;

import com.zalteria.sdk.android.chat.query.ChatQueryBuilder;
import com.zalteria.sdk.android.Callbacks.PartialCallback;
import com.zalteria.sdk.android.Callbacks.ResultCallback;
import com.zalteria.sdk.android.ZKMessage.SenderType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Chat API. Queries return Android cursors the caller closes, read methods turn cursor rows or ids
 * into Chat objects, and listeners attach either globally or per chat id.
 */
public interface IMManager {

	/**
	 * Blocking and UnBlocking sit between the two settled states, Blocked and UnBlocked.
	 */
	public enum BlockState {
		UnBlocked, Blocked, UnBlocking, Blocking
	}

	/**
	 * Delivered through the importChats ResultCallback.
	 */
	public enum ChatImportResult {
		ImportSuccess, NotValidFile, NotRelatedToPresentUser, NoChatsToImport, NotRelatedToPresentVendor, ImportFailed
	}

	/**
	 * Delivered through the PartialCallback passed to exportAllChats.
	 */
	public enum ChatExportResult {
		NoChatsToExport, ExportInProgress, ExportSuccess, InvalidPassword, InvalidDateRange, ExportFailed
	}

	/**
	 * Passed to exportAllChats as an EnumSet, so several content types can be combined in one
	 * export.
	 */
	public static enum ChatExportContentType {
		IncludeNothing, IncludeThumbnails, IncludeImages, IncludeAudios, IncludeVideos, IncludeContacts, IncludeFiles, IncludeAll
	}

	public static interface IMConnectionListener {

		/***
		 * @param isConnected
		 */
		public void onIMConnectionChanged(boolean isConnected);
	}

	public static interface BlockStateListener {
		public void onBlockStateChanged(String phoneNumber,boolean isBlocked);

		public void onBlockListChanged();
	}

	public static interface IMInitializationListener {
		public void onInitializationStarted();

		/***
		 * IM initialization listener.
		 * 
		 * @param percentage
		 *            from 0 to 100
		 */
		public void onInitializationProgress(int percentage);

		public void onFinished();
	}

	/**
	 * Registered per chat id. Remove it with unregisterChatChangedCallback, either by chat id
	 * alone or by chat id with the same listener.
	 */
	public interface ChatListener {
		public void onNewMessageAdded(ZKMessage zkMessage, boolean isNewUpdate);

		public void onMessageDataChanged(ZKMessage zkMessage);

		public void onMessageDeleted(long chatId);

		@Deprecated
		public void onChatDataChanged();

		public void onNewParticipantAdded(Participant zkParticipant);

		public void onChatDescriptionChanged(String description);

		public void onReceivedLastActiveStatus(String userId, String time);

		public void onComposingStateChanged(String userId, boolean isComposing);

		public void onChatNameUpdated(long chatId, String name);

		public void onChatAvatarUpdated();

	}

	public interface CompressionListener {
		/***
		 * 
		 * @param requestId
		 * @param compressedImagePath
		 */
		public void onCompressCompleted(int requestId, String compressedImagePath);

		/***
		 * 
		 * @param requestId
		 * @param errorType
		 * @param compressedImagePath
		 */
		public void onCompressFailed(int requestId, int errorType, String compressedImagePath);

	}

	/**
	 * Keyed by chat id like ChatListener; register and unregister with the same id.
	 */
	public interface ChatParticipantListener {
		public void onParticipantAdded(Participant zkParticipant);

		public void onParticipantRemoved(Participant zkParticipant);
	}

	public interface ChatsListListener {
		public void onChatsListChanged();
	}

	/**
	 * Chats are split into completed and pending for reinstallation, and the two count methods
	 * report the same groups as numbers.
	 */
	ArrayList<Chat> getReInstallationCompletedChats();

	ArrayList<Chat> getReInstallationPendingChats();

	int getTotalReInstallationCompletedChats();

	int getTotalReInstallationPendingChats();

	public void syncAllInitialArchive();

	/***
	 * Compresses the image at imagePath and reports to the listener.
	 * 
	 * @param compressionListener
	 * @param imagePath
	 * @param messageId
	 */
	public void compressImage(CompressionListener compressionListener, String imagePath, int messageId);

	/**
	 * queryChats(true) also returns archived chats.
	 */
	public Cursor queryChats();

	/***
	 * @param getAll
	 *            - Includes archived chats too.
	 */
	public Cursor queryChats(boolean getAll);

	public int getIMBadgeNumber();

	/**
	 * The boolean chooses whether only unmuted chats count toward the badge.
	 */
	public int getIMBadgeNumber(boolean includeUnmutedChatsOnly);

	/***
	 * Get badge based on Chat Type
	 * 
	 *
	 * @param chatType
	 * @param includeMutedOnly
	 * 
	 * @return
	 */
	public int getBadgeNumberForChatType(com.zalteria.sdk.android.Chat.ChatType chatType, boolean includeMutedOnly);

	public Chat readChatFromCursor(Cursor cursor);

	public Chat getChatById(long chatId);

	/**
	 * Pair with unregisterChatChangedCallback using the same chat id, and the same listener for
	 * the two-argument form.
	 */
	public void registerChatChangedCallback(long chatId, ChatListener chatListener);

	/**
	 * Pair with unregisterChatsListChangedCallback using the same listener instance.
	 */
	public void registerChatsListChangedCallback(ChatsListListener chatsListListener);

	public void unregisterChatsListChangedCallback(ChatsListListener chatsListListener);

	/***
	 * @param participant
	 * @param verifyNumberScanResult
	 * 
	 */
	public void verifyEncryptionSupportForParticipant(Participant participant,
			ResultCallback<Integer> verifyNumberScanResult);

	/**
	 * @param participants
	 * @see {@link Participant#getPhoneNumber()}
	 * @return
	 * 
	 */
	public long composeChatWithParticipants(ArrayList<Participant> participants);

	public long composeChatWithUser(String userId);

	public long composeChatWithParticipantId(String uniqueId);

	/***
	 * @param participants
	 *            -- list of participants.
	 * @return
	 */
	public long composeGroupChatWithParticipants(ArrayList<Participant> participants);

	/****
	 * 
	 * Half group chat
	 * 
	 * @param participants
	 * @return
	 */
	long composeHalfGroupChat(ArrayList<Participant> participants);

	public void unregisterChatChangedCallback(long chatId);

	public void unregisterChatChangedCallback(long chatId, ChatListener chatListener);

	/**
	 * Takes a chat id, like the other per-chat methods in this interface.
	 */
	public void setCurrentOpenChat(long chatId);

	/**
	 * @param phoneNumber
	 *            -- parameter phone number
	 */
	public boolean blockUserPhoneNumber(String phoneNumber);

	/**
	 * @param phoneNumber
	 *            -- parameter phone number
	 */
	public boolean unblockUserPhoneNumber(String phoneNumber);

	/**
	 * Returns a boolean, like blockUserPhoneNumber and unblockUserPhoneNumber.
	 */
	public boolean unblockAll();

	/**
	 * Same per-chat keying as ChatListener; pair each register with an unregister for that chat
	 * id.
	 */
	public void registerChatParticipantUpdateListener(long chatId, ChatParticipantListener participantListener);

	public void unregisterChatParticipantUpdateListener(long chatId);

	public void unregisterChatParticipantUpdateListener(long chatId, ChatParticipantListener participantListener);

	/**
	 * @param fileTransferListener
	 */
	public void registerFileTransferListener(FileTransferListener fileTransferListener);

	public void unregisterFileTransferListener(FileTransferListener fileTransferListener);

	public List<String> getBlockedPhoneNumbers();

	/**
	 * The one-argument form takes no boJType; the overloads below pass boJType through to select
	 * the badge information.
	 */
	public ChatSummary readBadgeInfoFromIntent(Intent intent);

	public ChatSummary readBadgeInfoFromIntent(Intent intent, int boJType);

	public ChatSummary readBadgeInfo(int boJType);

	/***
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public boolean isPhoneNumberBlocked(String phoneNumber);

	/***
	 * Get chat last message sent type Only
	 * 
	 * @param getAll
	 *            - Includes archived chats too.
	 * 
	 * @return
	 */
	public Cursor queryChatsWithLastMessageSenderType(SenderType senderType, boolean getAll);

	/***
	 * Get chat last message sent type Only
	 * 
	 * @return
	 */
	public Cursor queryChatsWithLastMessageSenderType(SenderType senderType);

	/***
	 * Import messages from a chats file.
	 * 
	 * @param filePath
	 * @param password
	 * @param importChatResultCallback
	 */
	public void importChats(String filePath, String password, ResultCallback<ChatImportResult> importChatResultCallback);

	/********
	 * Export all chats
	 * 
	 * @param filePath
	 * @param includeAttachments
	 * @param exportChatResultCallback
	 */
	public void exportAllChats(String filePath, EnumSet<ChatExportContentType> includeAttachments,
			PartialCallback<String, ChatExportResult> exportChatResultCallback);

	/***
	 * Export chats from startDate
	 * 
	 * @param filePath
	 * @param includeAttachments
	 * @param startDate
	 * @param exportChatResultCallback
	 */
	public void exportAllChats(String filePath, EnumSet<ChatExportContentType> includeAttachments,
			long startDate, PartialCallback<String, ChatExportResult> exportChatResultCallback);

	/***
	 * * Export chats from startDate to endDate
	 * 
	 * @param filePath
	 * @param includeAttachments
	 * @param startDate
	 * @param endDate
	 */
	public void exportAllChats(String filePath, EnumSet<ChatExportContentType> includeAttachments,
			long startDate, long endDate, PartialCallback<String, ChatExportResult> exportChatResultCallback);

	/***
	 * Zalteria Error Code to readable Error codes.
	 */
	public int convertErrorCode(long errorCode);

	/**
	 * Each register method here has an unregister counterpart. Call it with the same instance so
	 * the listener is not kept after its owner ends.
	 */
	public void registerAvatarUpdatedListener(StatusListener statusListener);

	public void unregisterAvatarUpdatedListener(StatusListener statusListener);

	/**
	 * Takes the same FileTransferListener type as registerFileTransferListener, but avatar
	 * transfers register separately.
	 */
	public void registerAvatarTransferListener(FileTransferListener fileTransferListener);

	public void unregisterAvatarTransferListener(FileTransferListener fileTransferListener);

	/****
	 * 
	 * @param initializationListener
	 */
	public void registerIMInitializationListener(IMInitializationListener initializationListener);

	/****
	 * @param initializationListener
	 */
	public void unregisterIMInitializationListener(IMInitializationListener initializationListener);

	/***
	 * Register IM Status
	 * 
	 * @param imConnectionListener
	 */
	public void registerIMConnectionChangedCallback(IMConnectionListener imConnectionListener);

	/***
	 * Unregister IM Status
	 * 
	 * @param imConnectionListener
	 */
	public void unregisterIMConnectionChangedCallback(IMConnectionListener imConnectionListener);

	/***
	 * 
	 * @return - ChatQuery Object
	 */
	public ChatQueryBuilder getZKChatQuery();

	/***
	 * Register Blocked Listener
	 * 
	 * @param blockStateListener
	 */
	public void registerBlockStateListener(BlockStateListener blockStateListener);

	/***
	 * Un-register Blocked Listener
	 * 
	 * @param blockStateListener
	 */
	public void unregisterBlockStateListener(BlockStateListener blockStateListener);

	/***
	 * Get IM connection state
	 * 
	 * @return
	 */
	public boolean hasIMConnection();

}
