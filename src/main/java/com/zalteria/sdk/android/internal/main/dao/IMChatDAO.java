/*
 * Stores and reads chat rows in the Chat table of the IM database, and nearly every query and
 * update is limited to the user that UserDao reports as active through a user_id filter. Rows are
 * written through ZKIMDataManager. They are read back into ZKChatImpl objects by
 * readChatFromCursor, or into BriefChatInfo records by innerReadBriefInfoFromCursor, and both read
 * columns by position using index constants from IMChatDAOHelper. The state, chatType and
 * fetchingState columns hold enum ordinals, so the order of those enums is part of the stored
 * format. The static ALTER TABLE helpers upgrade older schemas. The last-message and participant
 * methods keep derived columns such as lastSender, lastMsgBody, badge and participants in step
 * with data held by IMMessageDAO and IMParticipantInfoDAO.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Chat.ChatFetchingState;
import com.zalteria.sdk.android.Chat.ChatState;
import com.zalteria.sdk.android.Chat.ChatType;
import com.zalteria.sdk.android.ChatSummary;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ProfileChatSummary;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.AttachmentType;
import com.zalteria.sdk.android.ZKMessage.MessageState;
import com.zalteria.sdk.android.ZKMessage.SenderType;
import com.zalteria.sdk.android.internal.common.util.Utility;
import com.zalteria.sdk.android.internal.im.IMParticipantInfoDAO;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.query.ZKChatOrderByImpl;
import com.zalteria.sdk.android.internal.main.query.ZKChatQueryImpl;
import com.zalteria.sdk.android.chat.query.ChatCriteria;

import java.util.ArrayList;
import java.util.List;

public class IMChatDAO extends IMChatDAOHelper{

	private static final String TAG =  "[SDK_IM] -"+IMChatDAO.class.getSimpleName();
	private static final boolean DBG = false;
	/**
	 * Queries that select every column are decoded by position through the helper's FIELD_*_INDEX
	 * constants, so those indexes must agree with this column order. On upgraded databases they
	 * must also agree with the order in which the ALTER TABLE helpers below append their columns.
	 * Timestamps such as lastMsgTS, activated_time and chatConfigUpdatedTS are stored in TEXT
	 * columns and parsed back with Long.parseLong by the readers.
	 */
	private static final String SQL_CREATE_CHAT_TABLE = "CREATE TABLE IF NOT EXISTS Chat ( _id INTEGER PRIMARY KEY AUTOINCREMENT, chatID TEXT, participants TEXT, name TEXT, state INTEGER, isUnread INTEGER, badge INTEGER, lastMsg INTEGER, lastSender TEXT, lastMsgBody TEXT, lastMsgTS TEXT, isGroupChat INTEGER, isDisabled INTEGER, chatType INTEGER, profileID TEXT, chatConfigUpdatedTS TEXT, chatAvatarURL TEXT, chatThumbnailURL TEXT, chatDescription TEXT, fetchingState INTEGER, countOfMsgsToBeFetched INTEGER, chatArchiveID TEXT, isPrivateChat INTEGER, user_id INTEGER, created_time TEXT, activated_time TEXT, user TEXT, CONSTRAINT Message FOREIGN KEY (_id) REFERENCES Message (_id) ON DELETE SET NULL )";

	/**
	 * Created lazily by getInstance and shared by every caller. The synchronized methods below
	 * lock on this single object, which serializes the check-then-insert sequences in createChat
	 * and createChatWithUserJID.
	 */
	public static IMChatDAO mInstance;
	private IMChatDAO() {}

	public static IMChatDAO getInstance() {
		if(mInstance == null) {
			mInstance = new IMChatDAO();
		}
		return mInstance;
	}

	/**
	 * Returned to whatever opens the database. Because of IF NOT EXISTS it leaves an existing
	 * table untouched, so older tables only gain new columns through the add* helpers below.
	 */
	public static String createChatTable() {
		return SQL_CREATE_CHAT_TABLE;
	}

	/**
	 * The schema helpers come in pairs, one for SQLCipher handles and one for plain Android SQLite
	 * handles. Each swallows the SQLiteException that SQLite raises when the column already
	 * exists, so calling it again is harmless.
	 */
	public static void addChatUser(net.sqlcipher.database.SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD user TEXT");
		} catch(net.sqlcipher.database.SQLiteException e) {}
	}

	public static void addChatUser(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD user TEXT");
		} catch(SQLiteException e) {}
	}

	public static void addIsPrivateChatField(net.sqlcipher.database.SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD isPrivateChat INTEGER");
		} catch(net.sqlcipher.database.SQLiteException e) {}
	}

	public static void addIsPrivateChatField(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD isPrivateChat INTEGER");
		} catch(SQLiteException e) {}
	}

	/**
	 * After adding the column, every existing row is stamped with the given user id so that
	 * pre-existing chats pass the user_id = ? filters used everywhere else. If the ALTER fails
	 * because the column already exists, the exception skips the update, so rows are not restamped
	 * on a second run.
	 */
	public static void addUserId(net.sqlcipher.database.SQLiteDatabase db, long userId) {
		try {
			db.execSQL("ALTER TABLE Chat ADD user_id INTEGER");
			ContentValues cv = new ContentValues();
			cv.put("user_id", userId);
			db.update(TABLE_IM_CHAT_DAO, cv, null, null);
		} catch(net.sqlcipher.database.SQLiteException e) {}
	}

	public static void addUserId(SQLiteDatabase db, long userId) {
		try {
			db.execSQL("ALTER TABLE Chat ADD user_id INTEGER");
			ContentValues cv = new ContentValues();
			cv.put("user_id", userId);
			db.update(TABLE_IM_CHAT_DAO, cv, null, null);
		} catch(SQLiteException e) {}
	}

	/**
	 * Both columns are added inside one try. If chatType already exists, the exception also skips
	 * the profileID statement. The same holds for the other multi-column helpers.
	 */
	public static void addProfileIdAndChatType(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD chatType INTEGER");
			db.execSQL("ALTER TABLE Chat ADD profileID TEXT");
		} catch(SQLiteException e) {}
	}

	public static void addAvatarRelatedFields(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD chatConfigUpdatedTS TEXT");
			db.execSQL("ALTER TABLE Chat ADD chatAvatarURL TEXT");
			db.execSQL("ALTER TABLE Chat ADD chatThumbnailURL TEXT");
			db.execSQL("ALTER TABLE Chat ADD chatDescription TEXT");
		} catch(SQLiteException e) {}
	}

	public static void addFetchStateField(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD fetchingState INTEGER");
			db.execSQL("ALTER TABLE Chat ADD countOfMsgsToBeFetched INTEGER");
		} catch(SQLiteException e) {}
	}

	public static void addChatArchiveIdField(net.sqlcipher.database.SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD chatArchiveID TEXT");
		} catch(net.sqlcipher.database.SQLiteException e) {}
	}

	public static void addChatArchiveIdField(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD chatArchiveID TEXT");
		} catch(SQLiteException e) {}
	}

	public static void addJoinedAndActivatedField(net.sqlcipher.database.SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD created_time TEXT");
			db.execSQL("ALTER TABLE Chat ADD activated_time TEXT");
		} catch(net.sqlcipher.database.SQLiteException e) {}
	}

	public static void addJoinedAndActivatedField(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Chat ADD created_time TEXT");
			db.execSQL("ALTER TABLE Chat ADD activated_time TEXT");
		} catch(SQLiteException e) {}
	}

	/**
	 * Resets the fetching state of all chats of the active user to "ready".
	 * @param db
	 */
	public static void updateAllChatStateToReady(SQLiteDatabase db) {
		// As in most methods here, a value of -1 from getActiveUserId means there is no active
		// user, and the method stops without touching the database.
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		if(UserPkID == -1) {
			return;
		}
		ContentValues values = new ContentValues();
			values.put("fetchingState", ChatFetchingState.Ready.ordinal());
		// Writes through the handle passed in rather than through ZKIMDataManager. Only rows of
		// the active user are reset, whatever fetching state they had.
		db.update(TABLE_IM_CHAT_DAO, values, "user_id = ?", new String[]{String.valueOf(UserPkID)});
	}

	/**
	 * Convenience form for IM chats. It passes an empty profileID, which is the value that the IM
	 * lookups getChatId(String) and readChatBriefInfo(chatID, userJID) match on.
	 */
	public long createChat(String participants, String chatID, String name, boolean isGroupChat, ChatState chatState) {
		return createChat(participants, chatID, name, isGroupChat, chatState, ChatType.IM, "");
	}

	/**
	 * Defaults the fetching state to Ready. In the full overload this leaves
	 * countOfMsgsToBeFetched at 0, because only Loading and Initialized start with a fetch count.
	 */
	public long createChat(String participants, String chatID, String name, boolean isGroupChat, ChatState chatState, ChatType chatType, String profileID) {
		return createChat(participants, chatID, name, isGroupChat, chatState, chatType, profileID, ChatFetchingState.Ready);
	}

	/**
	 * Creates a one-to-one IM row keyed by the peer's JID in the user column, with no chatID. If a
	 * non-inactive IM row with that JID exists, the method returns that row's _id instead of
	 * inserting, so repeated calls do not duplicate the chat. It returns -1 when there is no
	 * active user or the insert fails. chatState is a raw ordinal value.
	 */
	public synchronized long createChatWithUserJID(String participants, String user, String name, int chatState) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		if(UserPkID == -1) {
			return -1;
		}
		long pk = -1;
		if(isChatExitsWithUserJID(user, ChatType.IM)) {
			pk = getIdUsingUserJID(user, "");
		} else {
			ContentValues values = new ContentValues();
			values.put("user", user);
			values.put("isGroupChat", 0);
			values.put("isDisabled", 0);
			values.put("lastSender", "");
			values.put("name", name);
			values.put("participants", participants);
			values.put("state", chatState);
			// A timestamp of 0 places a new chat after chats with real timestamps in the lastMsgTS
			// DESC listings until a message updates it.
			values.put("lastMsgTS", 0);
			values.put("chatType", ChatType.IM.ordinal());
			values.put("profileID", "");
			values.put("fetchingState", ChatFetchingState.Ready.ordinal());
			values.put("countOfMsgsToBeFetched", 0);
			values.put("isPrivateChat", 0);
			values.put("user_id", UserPkID);
			try {
				// Any exception from the insert is swallowed and leaves pk at -1, so callers must
				// treat -1 as failure.
				pk= ZKIMDataManager.getInstance().insert(TABLE_IM_CHAT_DAO, null, values);
			} catch (Exception e) {
			}
		}

		return pk;
	}

	/**
	 * Resolves a chat to one row without duplicating active chats. An existing non-inactive row
	 * with the same chatID, profileID and type is returned as is. For a one-to-one chat, an
	 * Inactive row is revived to Created and reused. Otherwise a new row is inserted. For example,
	 * a group chat whose only row is Inactive gets a second, fresh row. The result is the _id, or
	 * -1 if there is no active user or the insert fails.
	 */
	public synchronized long createChat(String participants, String chatID, String name, boolean isGroupChat, ChatState chatState, ChatType chatType, String profileID, ChatFetchingState chatFetchState) {

		long pk = -1;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return pk;
			}

			// This check excludes Inactive rows, so a match here is a chat that is already live
			// for this profile and type.
			if(isChatAlreadExits(chatID, profileID, chatType)) {
				// getIdUsingChatId matches chatID, profileID and non-inactive state but not
				// chatType, so it returns the first such row of any type.
				pk = getIdUsingChatId(chatID, profileID);
			} else {
				// The first check found no live row. Any row this second check finds with the same
				// chatID, profileID and type is therefore one in the Inactive state.
				if(!isGroupChat && isChatAlreadyExitsIncludingInActive(chatID, profileID, chatType)){
					markChatAsActive(chatID, profileID, chatType);
					pk = getIdUsingChatId(chatID, profileID);
				} else {
					int countOfMessagesToBeFetched = 0;
					// Only the initial states Loading and Initialized get a starting fetch count.
					// Group chats keep 0 even in those states.
					if(chatFetchState == ChatFetchingState.Loading || chatFetchState == ChatFetchingState.Initialized) {
						if(!isGroupChat) {
							// one-to-one chats start with the configured archive fetch count
							countOfMessagesToBeFetched = ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(isGroupChat);
						}
					}
					// Enums are converted to ordinals here, and the int overload stores them
					// unchanged.
					pk = createChat(participants, chatID, name, isGroupChat, chatState.ordinal(), chatType.ordinal(), profileID, chatFetchState.ordinal(), countOfMessagesToBeFetched);
				}
			}

		return pk;
	}

	/**
	 * Low-level insert with no duplicate check; callers that must not duplicate chats go through
	 * the enum overload above. The badge column is left unset, and lastMsgTS starts at 0. It
	 * returns the new _id, or -1 when there is no user or the insert throws.
	 */
	public synchronized long createChat(String participants, String chatID, String name, boolean isGroupChat, int chatState, int chatType, String profileID, int chatFetchState, int countOfMessagesToBeFetched) {

		long pk  = -1;
		long UserPkID = 0;

			UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return pk;
			}
			ContentValues values = new ContentValues();
			values.put("chatID", chatID);
			values.put("isGroupChat", isGroupChat?1:0);
			values.put("isDisabled", 0);
			values.put("lastSender", "");
			values.put("name", name);
			values.put("participants", participants);
			values.put("state", chatState);
			values.put("lastMsgTS", 0);
			values.put("chatType", chatType);
			values.put("profileID", profileID);
			values.put("fetchingState", chatFetchState);
			values.put("countOfMsgsToBeFetched", countOfMessagesToBeFetched);
			values.put("isPrivateChat", 0);
			values.put("user_id", UserPkID);
			try {
				pk= ZKIMDataManager.getInstance().insert(TABLE_IM_CHAT_DAO, null, values);
			} catch (Exception e) {
			}

		return pk;
	}

	/**
	 * Matches chatID for the active user in any profile, type or state, including Inactive. If
	 * several rows share the chatID, only the first one the cursor returns is used.
	 */
	public ZKChatImpl getChat(String chatID) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
			ZKChatImpl chat = null;
			String[] whereArgs = {chatID, String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "chatID = ? AND user_id = ?", whereArgs, null, null, null);

			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				chat = readChatFromCursor(cursor);
			}
			closeCursor(cursor);

		return chat;
	}

	/**
	 * Loads the full chat by primary key. It returns null when there is no active user or when the
	 * row belongs to another user.
	 */
	public ZKChatImpl getChatById(long pkId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
			ZKChatImpl chat = null;
			String[] whereArgs = {String.valueOf(pkId), String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "_id = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				chat = readChatFromCursor(cursor);
			}
			closeCursor(cursor);

		return chat;
	}

	/**
	 * Fills only the id, chatID, JID, state and fetch fields of a ZKChatImpl, for callers that
	 * track archive fetching and do not need the contact lookup that readChatFromCursor performs.
	 */
	public ZKChatImpl getChatWithFetchingStateAndFetchedCount(String chatID) {
		ZKChatImpl chat = null;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return chat;
			}
			// A null column list selects every column. This is required because the FIELD_*_INDEX
			// constants are positions in the full row.
			String columns[] = null;
			String[] whereArgs = {chatID, String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				chat = new ZKChatImpl();
				chat.setId(cursor.getInt(FIELD_IM_CHAT_PK_ID_INDEX));
				chat.setChatId(cursor.getString(FIELD_IM_CHAT_CHATID_INDEX));
				chat.setUserJid(cursor.getString(FIELD_IM_CHAT_USER_INDEX));
				chat.setChatState(getChatState(cursor.getInt(FIELD_IM_CHAT_STATE_INDEX)));
				int fetchingStateValue = cursor.getInt(FIELD_IM_CHAT_FETCHING_STATE_INDEX);
				int fetchedCount = cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
				// A negative stored value is clamped to the first enum constant so values()[...]
				// does not throw for it. A value above the last ordinal would still throw
				// ArrayIndexOutOfBoundsException.
				if(fetchingStateValue < 0) {
					fetchingStateValue = 0;
				}
				chat.setChatFetchingState(ChatFetchingState.values()[fetchingStateValue]);
				chat.setMessagedFetchedCount(fetchedCount);
			}
			closeCursor(cursor);

		return chat;
	}

	/**
	 * Decodes values that callers write as ChatState ordinals, so the case numbers stay correct
	 * only while ChatState keeps this order. Any value outside 0 to 6, such as the -1 returned for
	 * a missing row, becomes Creating.
	 */
	public static ChatState getChatState(int state) {
		switch(state) {
			case 0:
				return ChatState.Creating;
			case 1:
				return ChatState.Created;
			case 2:
				return ChatState.Deleting;
			case 3:
				return ChatState.Leaving;
			case 4:
				return ChatState.Left;
			case 5:
				return ChatState.Inactive;
			case 6:
				return ChatState.ReadOnly;
			default:
				return ChatState.Creating;
		}
	}

	/**
	 * A negative value maps to the first ChatType constant. A value at or beyond the number of
	 * constants throws.
	 */
	public static ChatType getChatType(int type) {
		int chatType = type;
		if(type < 0) {
			chatType = 0;
		}
		return ChatType.values()[chatType];
	}

	/**
	 * Returns Initialized both when there is no active user and when no row has this chatID, so
	 * the result alone cannot tell a missing chat from one that has not started fetching.
	 */
	public ChatFetchingState getChatWithFetchingState(String chatID) {
		ChatFetchingState fetchingState = ChatFetchingState.Initialized;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return fetchingState;
			}
			String[] columns = {"fetchingState"};
			String[] whereArgs = {chatID, String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int columnValue = cursor.getInt(0);
				if(columnValue < 0) {
					columnValue = 0;
				}
				fetchingState = ChatFetchingState.values()[columnValue];
			}
			closeCursor(cursor);

		return fetchingState;
	}

	/**
	 * Compares fetchingState numerically against the Ready ordinal. Every state declared before
	 * Ready in ChatFetchingState therefore counts as not finished, and the newest such chat by
	 * lastMsgTS is returned, limited to one row.
	 */
	public ZKChatImpl getChatWhichHasNotCompletedReInstallation() {
		ZKChatImpl chat = null;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return chat;
			}
			String[] columns = null;
			String[] whereArgs = {String.valueOf(UserPkID), String.valueOf(ChatFetchingState.Ready.ordinal())};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "user_id = ? AND (fetchingState < ? )", whereArgs, null, null, "lastMsgTS DESC", "1");
			if(cursor == null) {
				return chat;
			}
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				chat = readChatFromCursor(cursor);
			}
			closeCursor(cursor);

		return chat;
	}

	/**
	 * Returns false only for an empty chatID or no active user. A missing row leaves state at -1,
	 * which is not the Inactive ordinal, so the method reports true for a chat that does not
	 * exist.
	 */
	public boolean isActiveChat(String chatID, String profileId,
			ChatType chatType) {
		boolean isActiveChat = false;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return isActiveChat;
			}
			if(TextUtils.isEmpty(chatID)) {
				return isActiveChat;
			}
			String[] columns = {"state"};
			String[] whereArgs = {chatID, profileId, String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?", whereArgs, null, null, null);
			int state = -1;
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				state = cursor.getInt(0);
			}
			closeCursor(cursor);

			if(state != ChatState.Inactive.ordinal()) {
				isActiveChat = true;
			}

		return isActiveChat;
	}

	/**
	 * Returns null when there is no active user and an empty list when the query fails. These are
	 * two different signals that callers must handle. Private chats are excluded by
	 * queryChatsByState.
	 */
	public ArrayList<BriefChatInfo> readDeletingChatsBriefInfo() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
			Cursor cursor = queryChatsByState(ChatState.Deleting);
			if(cursor == null) {
				return new ArrayList<BriefChatInfo>(0);
			}
			ArrayList<BriefChatInfo> resultList = new ArrayList<BriefChatInfo>(cursor.getCount());
			// A fresh cursor starts before the first row, so moveToNext visits every row, in
			// lastMsgTS DESC order.
			while(cursor.moveToNext()) {
				BriefChatInfo chatInfo = innerReadBriefInfoFromCursor(cursor);
				resultList.add(chatInfo);
			}
			cursor.close();

		return resultList;
	}

	/**
	 * Unlike the state-based list above, this query does not exclude private chats or filter on
	 * profileID.
	 */
	public ArrayList<BriefChatInfo> getCreatedGroupChatsBriefInfo() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
			String[] selectionArgs = {"" + ChatState.Created.ordinal(), "1", String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "state = ? AND isGroupChat = ? AND user_id = ?", selectionArgs, null, null, "lastMsgTS DESC");
			if(cursor == null) {
				return new ArrayList<BriefChatInfo>(0);
			}
			ArrayList<BriefChatInfo> resultList = new ArrayList<BriefChatInfo>(cursor.getCount());
			while(cursor.moveToNext()) {
				BriefChatInfo chatInfo = innerReadBriefInfoFromCursor(cursor);
				resultList.add(chatInfo);
			}
			cursor.close();

		return resultList;
	}

	public ArrayList<String> getAllLeavingChat() {
		return getAllChatIdsByState(ChatState.Leaving);
	}

	public ArrayList<String> getAllDeletingChat() {
		return getAllChatIdsByState(ChatState.Deleting);
	}

	/**
	 * Returns null when there is no active user, and otherwise a possibly empty list of chatIDs
	 * ordered newest first.
	 */
	private ArrayList<String> getAllChatIdsByState(ChatState chatState) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
			String[] selectionArgs = {""+chatState.ordinal(), String.valueOf(UserPkID)};
			String groupBy = null;
	        String having = null;
	        String orderBy = "lastMsgTS DESC";
	        String[] columns = {"chatID"};

	        // The isPrivateChat IS NULL arm keeps rows created before the isPrivateChat column
	        // existed, whose value is NULL, from being dropped. In SQLite, == is the same as =.
	        String selection = "state == ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";
	        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, selection, selectionArgs, groupBy, having, orderBy);
	        ArrayList<String> allChats = new ArrayList<String>();

	        if(cursor != null) {
	        	if(cursor.getCount() > 0) {
	        		for (int i = 0; i < cursor.getCount(); i++) {
			            cursor.moveToPosition(i);
			            allChats.add(cursor.getString(0));
	        		}
	        	}
	        }

	        closeCursor(cursor);

       return allChats;
	}

	/**
	 * Returns null both when there is no active user and when no row has this _id.
	 */
	public ChatType getChatTypeById(long chatPkId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}

			ChatType chatType = null;
			String[] selectionArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
			String[] columns = {"chatType"};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "_id = ? AND user_id = ?", selectionArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int chatTypeValue = cursor.getInt(0);
				chatType = getChatType(chatTypeValue);
			}
			closeCursor(cursor);

		return chatType;
	}

	/**
	 * For IM chats the passed profileId is ignored, and the lookup delegates to getChatId(String),
	 * which matches only an empty profileID. Neither path filters on state, so an Inactive row is
	 * also found, unlike getIdUsingChatId.
	 */
	public long getChatId(String chatID, String profileId, ChatType chatType) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return -1;
			}
			long pk = -1;
			if(TextUtils.isEmpty(chatID)) {
				return pk;
			}
			if(chatType == ChatType.IM) {
				return getChatId(chatID);
			}
			String[] columns = {"_id"};
			String[] whereArgs = {chatID, profileId, String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				pk = cursor.getLong(0);
			}
			closeCursor(cursor);

		return pk;
	}

	/**
	 * Matches chatID with an empty profileID in any chat type and any state. It returns -1 when
	 * nothing matches.
	 */
	public long getChatId(String chatID) {
		long pk = -1;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return pk;
			}
			if(TextUtils.isEmpty(chatID)) {
				return pk;
			}
			String[] whereArgs = {chatID, "", String.valueOf(UserPkID)};
			String[] columns = {"_id"};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND profileID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor == null || cursor.getCount() == 0) {
			} else {
				cursor.moveToFirst();
				pk = cursor.getLong(0);
			}
			closeCursor(cursor);

		return pk;
	}

	/**
	 * Null or empty profileId is normalized to the empty string, which is how IM rows are stored,
	 * so callers can pass null for IM chats. Inactive rows are skipped.
	 */
	public long getIdUsingChatId(String chatID, String profileId) {
		long PrimaryIdOfChat = -1;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return PrimaryIdOfChat;
			}
			if(TextUtils.isEmpty(chatID)) {
				return PrimaryIdOfChat;
			}

			if(TextUtils.isEmpty(profileId)) {
				profileId = "";
			}
			String[] columns = {"_id"};
			String[] whereArgs = {chatID, ""+ChatState.Inactive.ordinal(), profileId, String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND state != ? AND profileID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor == null || cursor.getCount() == 0) {
			} else {
				cursor.moveToFirst();
				PrimaryIdOfChat = cursor.getInt(0);
			}
			closeCursor(cursor);

		return PrimaryIdOfChat;
	}

	/**
	 * The JID counterpart of getIdUsingChatId, used for rows created by createChatWithUserJID that
	 * may have no chatID yet.
	 */
	public long getIdUsingUserJID(String user, String profileId) {
		long PrimaryIdOfChat = -1;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return PrimaryIdOfChat;
			}
			if(TextUtils.isEmpty(user)) {
				return PrimaryIdOfChat;
			}

			if(TextUtils.isEmpty(profileId)) {
				profileId = "";
			}
			String[] columns = {"_id"};
			String[] whereArgs = {user, ""+ChatState.Inactive.ordinal(), profileId, String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "user = ? AND state != ? AND profileID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor == null || cursor.getCount() == 0) {
			} else {
				cursor.moveToFirst();
				PrimaryIdOfChat = cursor.getInt(0);
			}
			closeCursor(cursor);

		return PrimaryIdOfChat;
	}

	/**
	 * Matches chatID alone within the active user, with no profile, type or state filter. Any
	 * exception while reading the row leaves the result at -1.
	 */
	public long getPkByChatId(String chatID) {
		long PrimaryIdOfChat = -1;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return PrimaryIdOfChat;
			}
			if(TextUtils.isEmpty(chatID)) {
				return PrimaryIdOfChat;
			}
			String[] columns = {"_id"};
			String[] whereArgs = {chatID, String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor == null || cursor.getCount() == 0) {
			} else {
				try {
					cursor.moveToFirst();
					PrimaryIdOfChat = cursor.getLong(0);
				} catch(Exception e) {

				}
			}
			closeCursor(cursor);

		return PrimaryIdOfChat;
	}

	/**
	 * Returns the chatID of the active user's Chat row with this _id, or null if there is none.
	 */
	public String getChatIdByPK(long pkId) {
		long UserPkID = UserDao.getInstance().getActiveUserId();
		if(UserPkID == -1) {
			return null;
		}
		String chatID = null;
		String[] columns = {"chatID"};
		String[] whereArgs = {String.valueOf(pkId), String.valueOf(UserPkID)};
		Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "_id = ? AND user_id = ?", whereArgs, null, null, null);
		// moveToFirst returns false on an empty cursor, which replaces the separate getCount check
		// used elsewhere.
		if(cursor != null && cursor.moveToFirst()) {
			chatID = cursor.getString(0);
		}
		closeCursor(cursor);
		return chatID;
	}

	/**
	 * Counts rows in every state, including Inactive, so a chat that was deactivated is still
	 * reported as available.
	 */
	public boolean isChatAvailable(String chatID) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return false;
			}
			if(TextUtils.isEmpty(chatID)) {
				return false;
			}
			String[] columns = {"_id"};
			String[] whereArgs = {chatID, String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);
			boolean bRet = false;
			if(cursor != null && cursor.getCount() > 0) {
				bRet = true;
			}
			closeCursor(cursor);

		return bRet;
	}

	/**
	 * Filters on type and excludes Inactive rows, but matches any profileID.
	 */
	public boolean isChatExits(String chatID, ChatType chatType) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return false;
			}
				String[] whereArgs = {chatID, ""+ChatState.Inactive.ordinal(), String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "chatID = ? AND state != ? AND chatType = ? AND user_id = ?", whereArgs, null, null, null);

				int rowCount = 0;
				if(cursor != null) {
					rowCount =  cursor.getCount();
					cursor.close();
				}

				boolean isExits = false;
				if(rowCount > 0) {
					isExits = true;
				}

				return isExits;
	}

	/**
	 * Checks by JID in the user column, excluding Inactive rows. createChatWithUserJID relies on
	 * it to decide between reuse and insert.
	 */
	public boolean isChatExitsWithUserJID(String user, ChatType chatType) {

		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return false;
			}
				String[] whereArgs = {user, ""+ChatState.Inactive.ordinal(), String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "user = ? AND state != ? AND chatType = ? AND user_id = ?", whereArgs, null, null, null);

				int rowCount = 0;
				if(cursor != null) {
					rowCount =  cursor.getCount();
					cursor.close();
				}

				boolean isExits = false;
				if(rowCount > 0) {
					isExits = true;
				}

				return isExits;
	}

	/**
	 * This is the strictest existence check: chatID, profileID, type, active user, and any state
	 * except Inactive.
	 */
	public boolean isChatAlreadExits(String chatID, String profileID, ChatType chatType) {

				Cursor cursor = null;
				long UserPkID = 0;
				UserPkID = UserDao.getInstance().getActiveUserId();
					if(UserPkID == -1) {
						return false;
					}

					String[] whereArgs = {chatID, ""+ChatState.Inactive.ordinal(), profileID, String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
					cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "chatID = ? AND state != ? AND profileID = ? AND chatType = ? AND user_id = ?", whereArgs, null, null, null);

					int rowCount = 0;
					if(cursor != null) {
						rowCount =  cursor.getCount();
						cursor.close();
					}

					boolean isExits = false;
					if(rowCount > 0) {
						isExits = true;
					}

				return isExits;
	}

	/**
	 * Same match as isChatAlreadExits but without the state filter, so it also sees Inactive rows.
	 * createChat uses this difference to detect chats it can revive.
	 */
	private boolean isChatAlreadyExitsIncludingInActive(String chatID, String profileID, ChatType chatType) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return false;
			}
			String[] whereArgs = {chatID, profileID, String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?", whereArgs, null, null, null);

			int rowCount = 0;
			if(cursor != null) {
				rowCount =  cursor.getCount();
				cursor.close();
			}

			boolean isExits = false;
			if(rowCount > 0) {
				isExits = true;
			}

		return isExits;
	}

	/**
	 * Completes a pending transition for a chat. A Leaving chat becomes Left, and a Deleting chat
	 * is removed along with its messages. The state is read from the first row with this chatID in
	 * any profile, while the primary key comes from getIdUsingChatId with the given profileId. If
	 * that lookup finds nothing, it yields -1, and the update or delete then matches no chat row.
	 */
	public void checkAndUpdateChatState(String chatId, String profileId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
			int state = getCurrentStateOfChat(chatId);
			if(state == -1) {
				return;
			}
			ChatState chatState = getChatState(state);
			if(chatState == ChatState.Leaving) {
				long chatPkId = getIdUsingChatId(chatId, profileId);
				updateChatState(chatPkId, ChatState.Left);
			} else if(chatState == ChatState.Deleting) {
				long chatPkId = getIdUsingChatId(chatId, profileId);
				deleteChat(chatPkId);
			}
	}

	/**
	 * Returns the raw stored state, or -1 when there is no user or no row. String.valueOf turns a
	 * null chatID into the text "null" rather than binding null.
	 */
	public int getCurrentStateOfChat(String chatID) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return -1;
			}
			int state = -1;
			String[] whereArgs = {String.valueOf(chatID), String.valueOf(UserPkID)};
			String[] columns = {"state"};
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				state = cursor.getInt(0);
			}
			closeCursor(cursor);

		return state;
	}

	/**
	 * Messages of the chat are deleted before the chat row. The return value is the number of chat
	 * rows removed: 0 when there is no user or no matching row.
	 */
	public int deleteChat(long pkId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}

				String[] whereArgs = {String.valueOf(pkId), String.valueOf(UserPkID)};
				// delete all messages under this chat
				IMMessageDAO.getInstance().deleteMessageByChatId(pkId);

				return ZKIMDataManager.getInstance().delete(TABLE_IM_CHAT_DAO, "_id = ? AND user_id = ?", whereArgs);
	}

	/**
	 * The chat rows of the active user are removed first, then IMMessageDAO.deleteAllMessage runs.
	 * How far that call reaches is decided inside IMMessageDAO.
	 */
	public void deleteAllChat() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
			String[] whereArgs = {String.valueOf(UserPkID)};
			ZKIMDataManager.getInstance().delete(TABLE_IM_CHAT_DAO, "user_id = ?", whereArgs);
			// delete all messages
			IMMessageDAO.getInstance().deleteAllMessage();
	}

	/**
	 * Sets Created on every matching row whatever its current state. createChat uses it to revive
	 * an Inactive one-to-one chat.
	 */
	public void markChatAsActive(String chatId, String profileId, ChatType chatType) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
			String[] whereArgs = {chatId, profileId, String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
			ContentValues values = new ContentValues();
			values.put("state", ChatState.Created.ordinal());
			ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?",
					whereArgs);
	}

	/**
	 * Once flagged, the chat drops out of every listing here that filters on isPrivateChat, but it
	 * still appears in lookups by id or chatID.
	 */
	public void markChatAsPrivate(String chatId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
				String[] whereArgs = {chatId, String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("isPrivateChat", 1);
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values,
					"chatID = ? AND user_id = ?",
					whereArgs);

	}

	/**
	 * Proceeds only if an IM row with an empty profileID exists for this chatID; otherwise it
	 * returns 0. The update then matches the chatID in any profile, sets state Left, and moves
	 * fetching to ConfigurationFetched. The participants cache is cleared so cached membership is
	 * rebuilt after the change.
	 */
	public int markChatAsLeft(String chatId) {
		if(TextUtils.isEmpty(chatId)) {
			return 0;
		}
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
			BriefChatInfo info = readChatBriefInfo(chatId, "", ChatType.IM);
			if(info == null) {
				return 0;
			}
			ContentValues values = new ContentValues();
			values.put("state",  ChatState.Left.ordinal());
			values.put("fetchingState", ChatFetchingState.ConfigurationFetched.ordinal());
			String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
			int count = ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?",
					whereArgs);
			ZKChatImpl.clearParticipantsCache();

		return count;
	}

	/**
	 * @param chatPKId
	 * @param chatState
	 * @return 1 if the state is successfully update.
	 */
	public int updateChatState(long chatPKId, ChatState chatState) {
		// Returns the number of rows changed: 1 for a matching primary key of the active user,
		// otherwise 0.
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
			String whereArgs[] = { String.valueOf(chatPKId), String.valueOf(UserPkID)};
			ContentValues cv = new ContentValues();
			cv.put("state", chatState.ordinal());
			return ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, cv,
					"_id = ? AND user_id = ?",
					whereArgs);

	}

	/**
	 * @param chatId
	 * @param chatState
	 * @return 1 if the state is successfully update.
	 */
	public int updateChatState(String chatId, ChatState chatState) {
		// Matches by chatID, so every row of the active user with that chatID is changed, whatever
		// its profile or type.
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
			String whereArgs[] = { String.valueOf(chatId), String.valueOf(UserPkID)};
			ContentValues cv = new ContentValues();
			cv.put("state", chatState.ordinal());
			return ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, cv,
					"chatID = ? AND user_id = ?",
					whereArgs);

	}

	/**
	 * Converts the active, non-private chats with an empty profileID and non-empty participants
	 * into ZKChatImpl objects, newest first. It returns an empty list, never null, when there is
	 * no user or no cursor.
	 */
	public ArrayList<Chat> getAllActiveChats(boolean isGroupChat) {

		ArrayList<Chat> chats = new ArrayList<Chat>();
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return chats;
			}

			Cursor tempCursor = getAllChats(true, isGroupChat);

			if(tempCursor == null) {
				return chats;
			}

			for (int i = 0; i < tempCursor.getCount(); i++) {
				tempCursor.moveToPosition(i);
				chats.add(readChatFromCursor(tempCursor));
			}
			closeCursor(tempCursor);


		return chats;
	}

	/**
	 * Unlike the lookup methods, this does not stop on a -1 user id; the filter then becomes
	 * user_id = -1. The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllChats() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		// participants != '' also drops rows whose participants are NULL, because NULL != ''
		// evaluates to NULL, not true.
		String[] selectionArgs = {""+ChatState.Deleting.ordinal(), ""+ChatState.Inactive.ordinal(), "", String.valueOf(UserPkID)};
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null,
				"state != ? AND state != ? AND participants != ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?", selectionArgs,
				null, null, "lastMsgTS DESC");
	}

	/**
	 * Passing false returns the Inactive chats instead. Passing true additionally restricts the
	 * result to an empty profileID, which the no-argument version does not.
	 */
	public Cursor getAllChats(boolean active) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		if(!active) {
			return getAllInactiveChats();
		}
		String[] selectionArgs = {""+ChatState.Deleting.ordinal(), ""+ChatState.Inactive.ordinal(), "", "", String.valueOf(UserPkID)};
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null,
				"state != ? AND state != ? AND profileID == ? AND participants != ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?", selectionArgs,
				null, null, "lastMsgTS DESC");
	}

	/**
	 * Same as the one-flag version, with isGroupChat bound as "1" or "0" to match how createChat
	 * stores the flag.
	 */
	public Cursor getAllChats(boolean active, boolean isGroupChat) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		if(!active) {
			return getAllInactiveChats(isGroupChat);
		}
		String[] selectionArgs = {""+ChatState.Deleting.ordinal(), ""+ChatState.Inactive.ordinal(), "", "",
				isGroupChat ? "1" : "0", String.valueOf(UserPkID)};
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null,
				"state != ? AND state != ? AND profileID == ? AND participants != ? AND isGroupChat = ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?", selectionArgs,
				null, null, "lastMsgTS DESC");
	}

	/**
	 * Returns Inactive, non-private rows of any profile, and does not filter on participants.
	 */
	public Cursor getAllInactiveChats() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		String[] selectionArgs = {""+ChatState.Deleting.ordinal(), ""+ChatState.Inactive.ordinal(), String.valueOf(UserPkID)};
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null,
				"state != ? AND state == ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?", selectionArgs,
				null, null, "lastMsgTS DESC");
	}

	public Cursor getAllInactiveChats(boolean isGroupChat) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		String[] selectionArgs = {""+ChatState.Deleting.ordinal(), ""+ChatState.Inactive.ordinal(), isGroupChat ? "1" : "0",
				String.valueOf(UserPkID)};
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null,
				"state != ? AND state == ? AND isGroupChat = ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?", selectionArgs,
				null, null, "lastMsgTS DESC");
	}

	/**
	 * Builds a raw SELECT from the query object. The criteria texts are pasted in verbatim, so
	 * each ChatCriteria.toString must already be valid SQL over Chat columns. The same default
	 * filters used by getAllChats(true) are always appended, and ORDER BY and LIMIT follow when
	 * the query object supplies them. It returns an empty list, never null.
	 */
	public ArrayList<Chat> getChats(ZKChatQueryImpl zkChatQuery) {
		ArrayList<Chat> chats = new ArrayList<Chat>();
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return chats;
			}
			// the query's own criteria are combined with the default chat filters
			StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM Chat");
			ChatCriteria where = zkChatQuery.getWhere();
			if(where != null) {
				// The AND and OR lists are used only when a main where clause exists. For where W,
				// and [A] and or [B], the text becomes WHERE ((W) AND (A) OR (B)) AND (
				// ...defaults... ). Since SQL binds AND tighter than OR, this means (W AND A) OR
				// B, still combined with the defaults.
				query.append(" WHERE ((");
				query.append(zkChatQuery.getWhere().toString());
				query.append(")");
				for (int i = 0; i < zkChatQuery.getAnd().size(); i++) {
					ChatCriteria criteria = zkChatQuery.getAnd().get(i);
					if(criteria != null) {
						query.append(" AND (");
						query.append(criteria.toString());
						query.append(")");
					}
				}
				for (int i = 0; i < zkChatQuery.getOr().size(); i++) {
					ChatCriteria criteria = zkChatQuery.getOr().get(i);
					if(criteria != null) {
						query.append(" OR (");
						query.append(criteria.toString());
						query.append(")");
					}
				}
				query.append(") AND ( ");
			} else {
				query.append(" WHERE ( ");
			}
			// Enum ordinals and the numeric user id are concatenated directly instead of being
			// bound, because rawQuery receives null arguments.
			query.append("state != " + ChatState.Deleting.ordinal() + " AND ");
			query.append("state != " + ChatState.Inactive.ordinal() + " AND ");
			query.append("profileID == '' AND ");
			query.append("participants != '' AND (");
			query.append("isPrivateChat = 0 OR isPrivateChat is null) AND ");
			query.append("user_id = " + UserPkID + ")");
			if(zkChatQuery.getOrderBy() != null) {
				ZKChatOrderByImpl orderBy = (ZKChatOrderByImpl) zkChatQuery.getOrderBy();
				// Ascending columns come before descending ones. For ascending [name] and
				// descending [lastMsgTS], the result is ORDER BY name ASC , lastMsgTS DESC.
				// hasAscending supplies the comma before the first descending column.
				if(orderBy.getAscendingColumns().size() > 0 || orderBy.getDescendingColumns().size() > 0) {
					query.append(" ORDER BY ");
				}
				boolean hasAscending = false;
				for (int i = 0; i < orderBy.getAscendingColumns().size(); i++) {
					if(i > 0) {
						query.append(" , ");
					}
					query.append(orderBy.getAscendingColumns().get(i) + " ASC");
					hasAscending = true;
				}
				for (int i = 0; i < orderBy.getDescendingColumns().size(); i++) {
					if(i > 0 || hasAscending) {
						query.append(" , ");
					}
					query.append(orderBy.getDescendingColumns().get(i) + " DESC");
				}
			}
			// SQLite's LIMIT offset,count form is used. For offset 20 and limit 10, the text is
			// LIMIT 20,10. An offset without a positive limit is ignored, and the query then
			// returns all rows.
			if(zkChatQuery.getLimit() > 0) {
				if(zkChatQuery.getOffset() > 0) {
					query.append(" LIMIT " + zkChatQuery.getOffset() + "," + zkChatQuery.getLimit());
				} else {
					query.append(" LIMIT " + zkChatQuery.getLimit());
				}
			}
			Cursor cursor = ZKIMDataManager.getInstance().rawQuery(query.toString(), null);
			if(cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					chats.add(readChatFromCursor(cursor));
				}
			}
			closeCursor(cursor);

		return chats;
	}

	/**
	 * A negative limit means no limit. A limit of 0 is passed through as "0", and SQLite then
	 * returns no rows. Inactive and private chats of any profile are included, and only Deleting
	 * chats are excluded.
	 */
	public Cursor getLimitedChats(int limit) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		String selectionArgs[] = {""+ChatState.Deleting.ordinal(), String.valueOf(UserPkID)};
		if (limit<0) {
			return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "state != ? AND user_id = ?", selectionArgs, null, null, "lastMsgTS DESC");
		}
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "state != ? AND user_id = ?", selectionArgs, null, null, "lastMsgTS DESC", ""+limit);
	}

	/**
	 * Filters by an explicit profile and chat type. Otherwise it applies the same filters as
	 * getAllChats(true).
	 */
	public Cursor getAllChats(ChatType chatType, String profileId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		String[] selectionArgs = {String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(ChatState.Inactive.ordinal()), profileId,
		                            String.valueOf(chatType.ordinal()), "", String.valueOf(UserPkID)};
        return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null,
        		"state != ? AND state != ? AND profileID == ? AND chatType == ? AND participants != ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?", selectionArgs,
                null, null, "lastMsgTS DESC");
	}

	/**
	 * Returns the chats whose last message sender matches the given sender type,
	 * excluding deleting, inactive, leaving and left chats.
	 */
	public Cursor getChatsWithLastMessageSenderType(SenderType senderType) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		// The user's own number is compared with a leading "+", the same form the participant code
		// normalizes numbers to. A lastSender stored without the "+" would not match.
		String selfPhoneNumber = "+"+ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
		String[] selectionArgs = null;
		String queryStr = null;
		// Self means lastSender equals the user's own number. Others means a non-empty sender that
		// is not the user's own number. Any other sender type selects an empty lastSender, which
		// the last-message updaters write for System messages and for chats without messages.
		if(senderType == SenderType.Self) {
			selectionArgs = new String[]{String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(ChatState.Inactive.ordinal()), String.valueOf(ChatState.Leaving.ordinal()), String.valueOf(ChatState.Left.ordinal()), "", String.valueOf(UserPkID), selfPhoneNumber, String.valueOf(UserPkID)};
			// user_id = ? appears twice, bound to the same value. The selectionArgs arrays must
			// line up one-to-one with the ? marks: 8 for Self and Others, 7 for the last branch.
			queryStr = "state != ? AND state != ?"+"AND state != ?"+"AND state != ? AND participants != ? AND user_id = ?"+ " AND lastSender == ? AND user_id = ?";
		} else if( senderType == SenderType.Others) {
			selectionArgs = new String[]{String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(ChatState.Inactive.ordinal()), String.valueOf(ChatState.Leaving.ordinal()), String.valueOf(ChatState.Left.ordinal()), "", String.valueOf(UserPkID), selfPhoneNumber, String.valueOf(UserPkID)};
			queryStr = "state != ? AND state != ?"+"AND state != ?"+"AND state != ? AND participants != ? AND user_id = ?"+" AND lastSender != ? AND lastSender != '' AND user_id = ?";
		} else {
			selectionArgs = new String[]{String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(ChatState.Inactive.ordinal()), String.valueOf(ChatState.Leaving.ordinal()), String.valueOf(ChatState.Left.ordinal()), "", String.valueOf(UserPkID), String.valueOf(UserPkID)};
			queryStr = "state != ? AND state != ?"+"AND state != ?"+"AND state != ? AND participants != ? AND user_id = ?"+ " AND lastSender = '' AND user_id = ?";
		}
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, queryStr, selectionArgs,
                null, null, "lastMsgTS DESC");
	}

	/**
	 * Returns the chats whose last message sender matches the given sender type,
	 * including leaving and left chats.
	 */
	public Cursor getChatsWithLastMessageSenderTypeIncludeLeftChats(SenderType senderType) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
		String selfPhoneNumber = "+"+ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
		String[] selectionArgs = null;
		String queryStr = null;
		// Uses the same three sender branches as above, but only Deleting and Inactive states are
		// excluded, so Leaving and Left chats are returned too.
		if(senderType == SenderType.Self) {
			selectionArgs = new String[]{String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(ChatState.Inactive.ordinal()), "", String.valueOf(UserPkID), selfPhoneNumber, String.valueOf(UserPkID)};
			queryStr = "state != ? AND state != ? AND participants != ? AND user_id = ?"+ " AND lastSender == ? AND user_id = ?";
		} else if( senderType == SenderType.Others) {
			selectionArgs = new String[]{String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(ChatState.Inactive.ordinal()), "", String.valueOf(UserPkID), selfPhoneNumber, String.valueOf(UserPkID)};
			queryStr = "state != ? AND state != ? AND participants != ? AND user_id = ?"+" AND lastSender != ? AND lastSender != '' AND user_id = ?";
		} else {
			selectionArgs = new String[]{String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(ChatState.Inactive.ordinal()), "", String.valueOf(UserPkID), String.valueOf(UserPkID)};
			queryStr = "state != ? AND state != ? AND participants != ? AND user_id = ?"+ " AND lastSender = '' AND user_id = ?";
		}
		return ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, queryStr, selectionArgs,
                null, null, "lastMsgTS DESC");
	}

	/**
	 * Returns false both for a one-to-one chat and for a missing row. Any stored value above 0
	 * counts as a group.
	 */
	public boolean isGroupChat(long chatPkId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return false;
			}
				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				String[] columns = {"isGroupChat"};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "_id = ? AND user_id = ?", whereArgs, null, null,
					null);
				int isGroupChat = 0;
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					isGroupChat = cursor.getInt(0);
				}

				closeCursor(cursor);

				return isGroupChat > 0;

	}

	/**
	 * Distinguishes two cases: null means no row or no user, and "" means the row exists but has
	 * no participants. updateNameAndParticipants, addHalfGroupParticipant and removeParticipant
	 * branch on this difference.
	 */
	public String getParticipantsUsingChatId(String chatId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
					String[] columns = {"participants"};
					String[] whereArgs = {chatId, String.valueOf(UserPkID)};
					Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs,
							null, null, null);
					String participants = null;
					if(cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						participants = cursor.getString(0);
						if(participants == null || participants.isEmpty()) {
							participants = "";
						}
					}
					closeCursor(cursor);

				return participants;

	}

	/**
	 * Returns "" when no row matches, but can return null when the row's participants column is
	 * NULL. This is the reverse of getParticipantsUsingChatId.
	 */
	public String getParticipantsByChatId(String chatId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
				String[] columns = {"participants"};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);

				String participants = "";

				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					participants = cursor.getString(0);
				}
				closeCursor(cursor);

				return participants;

	}

	/**
	 * Looks up participants by the peer JID stored in the user column, with the same "" and null
	 * behavior as getParticipantsByChatId.
	 */
	public String getParticipantsByUserJId(String userJId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] whereArgs = {userJId, String.valueOf(UserPkID)};
				String[] columns = {"participants"};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "user = ? AND user_id = ?", whereArgs, null, null, null);

				String participants = "";

				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					participants = cursor.getString(0);
				}
				closeCursor(cursor);

				return participants;
	}

	/**
	 * Returns "" for a missing row and null for a row whose URL was never set.
	 */
	public String getServerAvatarUrl(String chatId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
				String[] columns = {"chatAvatarURL"};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);

				String avatarUrl = "";

				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					avatarUrl = cursor.getString(0);
				}
				closeCursor(cursor);

				return avatarUrl;
	}

	public String getDescriptionByChatId(String chatId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
				String[] columns = {"chatDescription"};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);

				String chatdescription = "";

				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					chatdescription = cursor.getString(0);
				}
				closeCursor(cursor);

				return chatdescription;
	}

	public String getServerAvatarThumbnailUrl(String chatId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
				String[] columns = {"chatThumbnailURL"};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND user_id = ?", whereArgs, null, null, null);

				String thumbnailAvatarUrl = "";

				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					thumbnailAvatarUrl = cursor.getString(0);
				}
				closeCursor(cursor);

		return thumbnailAvatarUrl;
	}

	/**
	 * chatArchiveID is a TEXT column, so DESC orders the values as strings. SQLite sorts NULLs
	 * last in DESC order, so null is returned only when no row has an archive id or no row exists.
	 */
	public String getLatestArchivedId() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] columns = {"chatArchiveID"};
				String[] whereArgs = {String.valueOf(UserPkID)};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "user_id = ?", whereArgs, null, null, "chatArchiveID DESC");
				if(cursor == null) {
					return null;
				}
				String latestArchievId = null;
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					latestArchievId = cursor.getString(0);
				}
				cursor.close();

				return latestArchievId;

	}

	/**
	 * Updates the last message fields of a half group chat with the given message and sender.
	 */
	public void updateLastMessageForHalfGroup(long chatPkId, ZKMessage lastMessage, String lastSenderNumber) {
		// Unlike updateLastMessageInChat, this writes only sender, body and message id. lastMsgTS
		// and badge are left unchanged, and a null message clears sender and body but keeps the
		// previous lastMsg id.
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				ContentValues categoryValues = new ContentValues();
				if(lastMessage != null) {
					categoryValues.put("lastSender", lastSenderNumber);
					// A message with a positive validity period stores the fixed text "Secure
					// Message" instead of its body. An attachment with an empty body is stored as
					// the capitalized attachment type value followed by " Attachment".
					if(lastMessage.getValidFor() > 0) {
						categoryValues.put("lastMsgBody", "Secure Message");
					} else {
						categoryValues.put("lastMsgBody", lastMessage.getBody());
						if(lastMessage.getAttachmentType() != AttachmentType.NONE && TextUtils.isEmpty(lastMessage.getBody())) {
							categoryValues.put("lastMsgBody", Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+" Attachment");
						}
					}
					categoryValues.put("lastMsg", lastMessage.getId());
				} else {
					categoryValues.put("lastSender", "");
					categoryValues.put("lastMsgBody", "");
				}

				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, categoryValues,
						"_id = ? AND user_id = ?", whereArgs);
	}

	/**
	 * Used for new or updated messages, where isDeletedOp is false, so badge and fetch-count
	 * bookkeeping runs.
	 */
	public void updateLastMessageInChat(long chatPkId, boolean isCurrentChat, boolean canIncrementBadgeCount) {
		updateLastMessageInChat(chatPkId, false, isCurrentChat, canIncrementBadgeCount);
	}

	/**
	 * Updates the last message fields of a chat from its latest stored message and,
	 * unless the call follows a deletion, the badge and the count of messages to be fetched.
	 * @param chatPkId
	 * @param isDeletedOp
	 * @param isCurrentChat
	 * @param canIncrementBadgeCount
	 */
	public void updateLastMessageInChat(long chatPkId, boolean isDeletedOp, boolean isCurrentChat, boolean canIncrementBadgeCount) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				// isDeletedOp is forwarded, so IMMessageDAO decides which messages count as the
				// latest after a deletion.
				ZKMessageImpl lastMessage = IMMessageDAO.getInstance().getLastMessageByChatId(chatPkId, isDeletedOp);

				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				ContentValues categoryValues = new ContentValues();
				// A message that is itself being deleted is treated as no message, and the chat's
				// sender and body are cleared.
				if(lastMessage != null && lastMessage.getState() == MessageState.Deleting) {
					lastMessage = null;
				}
				if(lastMessage != null) {

					// System messages leave lastSender empty, which places the chat in the
					// "neither Self nor Others" branch of getChatsWithLastMessageSenderType.
					if(lastMessage.getSenderType() == SenderType.System) {
						categoryValues.put("lastSender", "");
					} else {
						if(lastMessage.getSender()!= null && lastMessage.getSender().getMobileNumber() !=null) {
							categoryValues.put("lastSender", lastMessage.getSender().getMobileNumber());
						} else {
							categoryValues.put("lastSender", "");
						}
					}

					categoryValues.put("lastMsgTS",lastMessage.getCreationTimestamp());
					// Badge and fetch-count changes happen only on the non-delete path, so
					// removing a message never increments the badge or consumes a fetch slot.
					if(!isDeletedOp) {
						ZKChatImpl chat = getChatById(chatPkId);
						// The badge rises only when all of these hold: fetching is Ready; the chat
						// is one-to-one or a group the user has not left or is leaving; the chat
						// is not currently open; the message is from others; and the caller allows
						// it. The single & evaluates both operands but gives the same result as &&
						// here.
						if(chat.getChatFetchingStateLocal() == ChatFetchingState.Ready &&
								(!chat.isGroupChat() || (chat.getChatState() != ChatState.Left && chat.getChatState() != ChatState.Leaving )) && !isCurrentChat & lastMessage.getSenderType() == SenderType.Others && canIncrementBadgeCount) {
							// Read-then-write increment: a stored badge of 3 becomes 4.
							int badgeCount = getBadgeByChatId(chatPkId);
							badgeCount++;
							categoryValues.put("badge", badgeCount);
						}
						// Each incoming message consumes one pending fetch slot. A count of 5
						// becomes 4, and a count of 0 is left untouched.
						int countOfMsgsToBeFetched = chat.getMessagedFetchedCount();
						if(countOfMsgsToBeFetched > 0) {
							categoryValues.put("countOfMsgsToBeFetched", (countOfMsgsToBeFetched-1));
						}
					}
					if(lastMessage.getValidFor() > 0) {
						categoryValues.put("lastMsgBody", "Secure Message");
					} else {
						categoryValues.put("lastMsgBody", lastMessage.getBody());
						if(lastMessage.getAttachmentType() != AttachmentType.NONE && TextUtils.isEmpty(lastMessage.getBody())) {
							categoryValues.put("lastMsgBody", Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+" Attachment");
						}
					}
					categoryValues.put("lastMsg", lastMessage.getId());
				} else {
					categoryValues.put("lastSender", "");
					categoryValues.put("lastMsgBody", "");
				}


				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, categoryValues,
						"_id = ? AND user_id = ?", whereArgs);

	}

	/**
	 * Updates the last message fields, the badge and the count of messages to be fetched
	 * of a chat after a new message arrived.
	 * @param isNewChat
	 * @param chatPkId
	 * @param isCurrentChat
	 * @param canIncrementBadgeCount
	 * @param briefChatInfo
	 */
	public void updateLastMessageOnNewMessage(boolean isNewChat, long chatPkId, boolean isCurrentChat, boolean canIncrementBadgeCount, BriefChatInfo briefChatInfo) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				// A null snapshot ends the call before any read or write.
				if(briefChatInfo == null) {
					return;
				}
				ZKMessageImpl lastMessage = IMMessageDAO.getInstance().getLastMessageByChatId(chatPkId, false);

				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				ContentValues categoryValues = new ContentValues();
				if(lastMessage != null && lastMessage.getState() == MessageState.Deleting) {
					lastMessage = null;
				}
				if(lastMessage != null) {

					if(lastMessage.getSenderType() == SenderType.System) {
						categoryValues.put("lastSender", "");
					} else {
						if(lastMessage.getSender()!= null && lastMessage.getSender().getMobileNumber() !=null) {
							categoryValues.put("lastSender", lastMessage.getSender().getMobileNumber());
						} else {
							categoryValues.put("lastSender", "");
						}
					}

					categoryValues.put("lastMsgTS",lastMessage.getCreationTimestamp());
					// Uses the caller's BriefChatInfo snapshot instead of re-reading the row. A
					// new chat may raise the badge even while its fetching state is not yet Ready.
					if(lastMessage.getSenderType() == SenderType.Others && (briefChatInfo.fetchingState == ChatFetchingState.Ready || isNewChat) && !isCurrentChat && canIncrementBadgeCount) {
						int badgeCount = getBadgeByChatId(chatPkId);
						badgeCount++;
						categoryValues.put("badge", badgeCount);
					}
					// The decrement is based on the snapshot's count, not the current column
					// value.
					int countOfMsgsToBeFetched = briefChatInfo.messageFetchCount;
					if(countOfMsgsToBeFetched > 0) {
						categoryValues.put("countOfMsgsToBeFetched", (countOfMsgsToBeFetched-1));
					}
					if(lastMessage.getValidFor() > 0) {
						categoryValues.put("lastMsgBody", "Secure Message");
					} else {
						categoryValues.put("lastMsgBody", lastMessage.getBody());
						if(lastMessage.getAttachmentType() != AttachmentType.NONE && TextUtils.isEmpty(lastMessage.getBody())) {
							categoryValues.put("lastMsgBody", Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+" Attachment");
						}
					}
					categoryValues.put("lastMsg", lastMessage.getId());
				} else {
					categoryValues.put("lastSender", "");
					categoryValues.put("lastMsgBody", "");
				}


				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, categoryValues,
						"_id = ? AND user_id = ?", whereArgs);

	}

	/**
	 * Stored as text and later parsed with Long.parseLong by both readers, so it must be a decimal
	 * number string or null/empty.
	 */
	public void updateActivatedTime(String chatId, String activatedTime) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("activated_time", activatedTime);

				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?",
						whereArgs);

	}

	/**
	 * Returns 0 without updating when the chatID or name is empty. Otherwise it renames every row
	 * of the active user with that chatID.
	 */
	public int updateName(String chatID, String name) {
		long row = 0;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return (int) row;
			}

			if(TextUtils.isEmpty(chatID)||TextUtils.isEmpty(name)) {
				return (int) row;
			}

				ContentValues values = new ContentValues();
				values.put("name", name);

				String whereArgs[] = {String.valueOf(chatID), String.valueOf(UserPkID)};

				return  ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values,
						"chatID = ? AND user_id = ?",
						whereArgs);

	}

	/**
	 * Unlike updateName, there is no empty check here, so a null name writes NULL.
	 */
	public int updateChatName(long chatPkId, String chatName) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
				ContentValues cv = new ContentValues();
				cv.put("name", chatName);
				String whereArgs[] = { String.valueOf(chatPkId), String.valueOf(UserPkID)};

				return  ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, cv,
						"_id = ? AND user_id = ?",
						whereArgs);

	}

	public int updateChatConfigUpdatedTS(String chatID ) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
				ContentValues values = new ContentValues();
				// Stores seconds since the epoch, which readChatFromCursor parses back with
				// Long.parseLong.
				values.put("chatConfigUpdatedTS", System.currentTimeMillis()/1000);
				String whereArgs[] = { chatID, String.valueOf(UserPkID)};

				return  ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values,
						"chatID = ? AND user_id = ?",
						whereArgs);

	}

	/**
	 * Both URLs are written together; passing null for one clears it.
	 */
	public int updateAvatarUrl(String chatID, String avatarURL, String thumbnailURL) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
				ContentValues values = new ContentValues();
				values.put("chatAvatarURL", avatarURL);
				values.put("chatThumbnailURL", thumbnailURL);
				String whereArgs[] = { chatID, String.valueOf(UserPkID)};

				return  ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values,
						"chatID = ? AND user_id = ?",
						whereArgs);

	}

	public int updateChatDescription(String chatID, String desc) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
				ContentValues values = new ContentValues();
				values.put("chatDescription", desc);
				String whereArgs[] = { chatID, String.valueOf(UserPkID)};

				return  ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values,
						"chatID = ? AND user_id = ?",
						whereArgs);

	}

	/**
	 * Applies a membership or name change to an IM chat. A non-empty name is saved alone and
	 * phoneNumber is ignored. Otherwise the number is normalized to a "+" form and added to or
	 * removed from the participants string. A change to the user's own number also moves the chat
	 * state. For example, participants "+111,+222" with number "333" joined become
	 * "+111,+222,+333". The return value is the number of rows updated.
	 */
	public int updateNameAndParticipants(String chatID, String name, String phoneNumber, boolean isJoined) {
		long row = 0;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return (int) row;
			}

				// Requires an IM row with an empty profileID. With the default empty JID,
				// readChatBriefInfo has no JID fallback, so a missing row returns 0.
				BriefChatInfo info = readChatBriefInfo(chatID, "", ChatType.IM);
				if(info == null) {
					return (int) row;
				}

				ContentValues values = new ContentValues();
				String newParticipantsString = null;

				if(!TextUtils.isEmpty(name)) {
					values.put("name", name);
				} else if(!TextUtils.isEmpty(phoneNumber)) {

					if(!phoneNumber.startsWith("+")) {
						phoneNumber = "+"+phoneNumber;
					}

					String participants = getParticipantsUsingChatId(chatID);

					// The null result, meaning no row, is distinct from the "" result, meaning a
					// row without participants, which falls to the else branch.
					if(participants == null) {
						// The chat row is missing; recreate it when joining.
						if(isJoined) {
                            if(!phoneNumber.startsWith("+")) {
                                phoneNumber = "+"+phoneNumber;
                            }
                            createChat(phoneNumber, chatID, "", true, ChatState.Created);
                            // Returns 1 after the create call whatever createChat returned,
                            // including -1.
                            return 1;
                        } else {
                            return 0;
                        }
					} else {
						// The user's own number drives the chat state. Joining makes the chat
						// Created. Leaving a chat in the Deleting state hands deletion to the
						// native bridge, while any other chat becomes Left.
						if(ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(phoneNumber)) {
							if(isJoined) {
								if(info.chatState != ChatState.Created) {
									values.put("state", ChatState.Created.ordinal());
								}
							} else {
								if(info.chatState == ChatState.Deleting) {
									JNIBridge.getBridge().deleteChat(chatID, true);
								} else {
									values.put("state", ChatState.Left.ordinal());
								}
							}
						} else {
							// For someone else joining, only a chat still in the Creating state is
							// promoted to Created.
							if(isJoined && info.chatState == ChatState.Creating) {
								values.put("state", ChatState.Created.ordinal());
							}
						}
						// When a join adds a number that is already present, the helper returns
						// null, so the participants column is not rewritten.
						newParticipantsString = calculateNewParticipantsString(participants, isJoined, phoneNumber);
					}
					if(newParticipantsString != null) {
						values.put("participants", newParticipantsString);
					}
				}

				// The update and the participants-cache clear happen only when there is at least
				// one change.
				if(values.size() > 0) {
					String[] whereArgs = {String.valueOf(chatID), String.valueOf(UserPkID)};
					row = ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);
					ZKChatImpl.clearParticipantsCache();
				}

			return (int) row;
	}

	/**
	 * Returns -1 for an empty chatID, no active user or no IM row with an empty profileID.
	 * Otherwise it returns the stored pending-fetch count.
	 */
	public int getChatFetchCount(String chatID) {
		if(TextUtils.isEmpty(chatID)) {
			return -1;
		}
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return -1;
			}
				int countOfTimes = -1;
				String profileIdVal = "";
				String[] columns = {"countOfMsgsToBeFetched"};
				String[] whereArgs = {chatID, profileIdVal, String.valueOf(UserPkID)};

				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "chatID = ? AND profileID = ? AND user_id = ?", whereArgs, null, null, null);
				if(cursor == null || cursor.getCount() == 0) {
				} else {
					cursor.moveToFirst();
					countOfTimes = cursor.getInt(0);
				}
				closeCursor(cursor);
			return countOfTimes;
	}

	public void updateFetchingCount(String chatID, int countOfTimes) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				String[] whereArgs = {String.valueOf(chatID), String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("countOfMsgsToBeFetched", countOfTimes);
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);

	}

	/**
	 * Moves every Paginating chat of the user to Ready but keeps countOfMsgsToBeFetched. Calling
	 * updateFetchingState with Ready would also zero it.
	 */
	public void markAllPaginatingStateToReady() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				String[] whereArgs = {String.valueOf(ChatFetchingState.Paginating.ordinal()), String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("fetchingState", ChatFetchingState.Ready.ordinal());
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "fetchingState = ? AND user_id = ?", whereArgs);
	}

	public void updateLatestArchiveId(String chatID, String archiveId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
				String[] whereArgs = {chatID, String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("chatArchiveID", archiveId);
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);

	}

	/**
	 * Ready clears the pending count and Paginating sets it to 15. Other states keep the existing
	 * count. It returns -1 with no active user, otherwise the number of rows updated.
	 */
	public int updateFetchingState(String chatID, ChatFetchingState state) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return -1;
			}
				String[] whereArgs = {String.valueOf(chatID), String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("fetchingState", state.ordinal());
				if(state == ChatFetchingState.Ready) {
					values.put("countOfMsgsToBeFetched", 0);
				} else if(state == ChatFetchingState.Paginating) {
					values.put("countOfMsgsToBeFetched", 15);
				}
				return ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);

	}

	/**
	 * Updates the last message fields of a chat from its latest stored message and,
	 * when positive, the count of messages to be fetched.
	 * @param chatPkId
	 * @param messageFetchingCount
	 */
	public void updateLastMessage(long chatPkId, int messageFetchingCount) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				ZKMessageImpl lastMessage = IMMessageDAO.getInstance().getLastMessageByChatId(chatPkId, false);

				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				ContentValues categoryValues = new ContentValues();
				if(lastMessage != null && lastMessage.getState() == MessageState.Deleting) {
					lastMessage = null;
				}
				if(lastMessage != null) {

					if(lastMessage.getSenderType() == SenderType.System) {
						categoryValues.put("lastSender", "");
					} else {
						if(lastMessage.getSender()!= null && lastMessage.getSender().getMobileNumber() !=null) {
							categoryValues.put("lastSender", lastMessage.getSender().getMobileNumber());
						} else {
							categoryValues.put("lastSender", "");
						}
					}

					categoryValues.put("lastMsgTS",lastMessage.getCreationTimestamp());
					// A non-positive count leaves the stored countOfMsgsToBeFetched unchanged.
					// This method never touches the badge.
					if(messageFetchingCount > 0) {
						categoryValues.put("countOfMsgsToBeFetched", messageFetchingCount);
					}
					if(lastMessage.getValidFor() > 0) {
						categoryValues.put("lastMsgBody", "Secure Message");
					} else {
						categoryValues.put("lastMsgBody", lastMessage.getBody());
						if(lastMessage.getAttachmentType() != AttachmentType.NONE && TextUtils.isEmpty(lastMessage.getBody())) {
							categoryValues.put("lastMsgBody", Utility.capitalizeFirstChar(lastMessage.getAttachmentType().getValue())+" Attachment");
						}
					}
					categoryValues.put("lastMsg", lastMessage.getId());
				} else {
					categoryValues.put("lastSender", "");
					categoryValues.put("lastMsgBody", "");
				}


				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, categoryValues,
						"_id = ? AND user_id = ?", whereArgs);
	}

	public void markSelfChatToReady() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				// Matches a chat whose chatID equals the registered phone number as returned,
				// without the "+" prefix. The update has no user_id filter, so such rows of every
				// stored user are reset.
				String whereArgs[] = { ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber() };
				ContentValues cv = new ContentValues();
				cv.put("fetchingState", ChatFetchingState.Ready.ordinal());
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, cv, "chatID = ?",
						whereArgs);
	}

	/**
	 * Returns -1 for an empty name and 0 for no active user or a negative key. Otherwise it
	 * returns the number of rows renamed.
	 */
	public int updateChatNameLocally(long chatPkId, String chatName) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}

			if(TextUtils.isEmpty(chatName)) {
				return -1;
			}

			if(chatPkId < 0) {
				return 0;
			}

				ContentValues cv = new ContentValues();
				if(!TextUtils.isEmpty(chatName)) {
					cv.put("name", chatName);
				}
				int row = 0;
				if(cv.size() > 0) {
					String whereArgs[] = { String.valueOf(chatPkId), String.valueOf(UserPkID)};
					row = ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, cv,
							"_id = ? AND user_id = ?", whereArgs);
				}

				return row;

	}

	/**
	 * Works on a comma-separated list; the old string must not be null. Adding wraps both sides in
	 * commas so only whole entries match: "+12" is not found in ",+123,+45,". The add path returns
	 * null when the number is already present. Removing splits the list, drops empty entries and
	 * case-insensitive matches, and rejoins the rest. For example, "+1,,+2,+3" minus "+2" becomes
	 * "+1,+3".
	 */
	private String calculateNewParticipantsString(String oldParticipantsString, boolean toAdd, String phoneNumber) {
		String newParticipantsString = null;
		if(toAdd) {
			if(oldParticipantsString.isEmpty()) {
				newParticipantsString = phoneNumber;
			} else {
				if(!("," + oldParticipantsString + ",").contains("," + phoneNumber + ",")) {
					newParticipantsString = oldParticipantsString+","+phoneNumber;
				}
			}
		} else {
			String[] parts = oldParticipantsString.split(",");

			if(parts != null) {
				StringBuffer sb = new StringBuffer();
				int j = 0;
				for (int i = 0; i < parts.length; i++) {
					String part = parts[i];
					if(!TextUtils.isEmpty(part)) {
						if(!part.equalsIgnoreCase(phoneNumber)) {
							if (j>0){
								sb.append(",");
							}
							sb.append(part);
							j++;
						}
					}
				}
				newParticipantsString = sb.toString();
			}
		}

		return newParticipantsString;
	}

	/**
	 * Adds the given participants of a half group chat to the participant info table
	 * and to the participants string of the chat, skipping the user's own numbers.
	 * @param chatId
	 * @param chatPkId
	 * @param phoneNumbers
	 * @param affiliation
	 */
	public void addHalfGroupParticipant(String chatId, long chatPkId, String[] phoneNumbers, int affiliation) {
		// A negative key or an empty list ends the call before the user lookup.
		if(chatPkId < 0) {
			return;
		}

		if(phoneNumbers == null || phoneNumbers.length == 0) {
			return;
		}

		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				ContentValues values;
				String newParticipantsString = null;

				// The participants string is read once and then carried forward in this local
				// variable, so each number in the batch builds on the previous one, with one row
				// update per number.
				String participants = getParticipantsUsingChatId(chatId);

				for (String phoneNumber : phoneNumbers) {
					// The user's own numbers are skipped entirely: no participant record and no
					// string change.
					if(!ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(phoneNumber)) {
						values = new ContentValues();
						if(!phoneNumber.startsWith("+")) {
							phoneNumber = "+"+phoneNumber;
						}
						// The participant record is written before the membership test, so an
						// existing member still gets its affiliation updated.
						IMParticipantInfoDAO.getInstance().addOrUpdateParticipant(chatPkId, phoneNumber, affiliation);

						if(participants != null && !participants.isEmpty()) {
							// Membership here is a plain substring test on the whole string, not
							// the comma-delimited match that calculateNewParticipantsString uses.
							if(participants.contains(phoneNumber)) {
								continue;
							} else {
								newParticipantsString = calculateNewParticipantsString(participants, true, phoneNumber);
								participants = newParticipantsString;
							}
							if(newParticipantsString != null) {
								values.put("participants", newParticipantsString);
							}
						} else {
							if(!phoneNumber.startsWith("+")) {
								phoneNumber = "+"+phoneNumber;
							}
							values.put("participants", phoneNumber);
							participants = phoneNumber;
						}

						if(values.size() > 0) {
							String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
							ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);
						}
					}
				}

				// The cache is cleared once after the loop, even when no row changed.
				ZKChatImpl.clearParticipantsCache();
	}

	/**
	 * Removes the given participants of a half group chat from the participant info table
	 * and from the participants string of the chat, skipping the user's own numbers.
	 * @param chatID
	 * @param chatId
	 * @param phoneNumbers
	 */
	public void removeHalfGroupParticipant(String chatID, long chatId, String[] phoneNumbers) {
		// chatID is the text chat id used for the Chat row, and chatId is the row's primary key
		// used for participant records.
		if(TextUtils.isEmpty(chatID) || chatId < 0) {
			return;
		}

		if(phoneNumbers == null || phoneNumbers.length == 0) {
			return;
		}

		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}

				String chatParicipants = getParticipantsUsingChatId(chatID);
				ContentValues values;
				for (String phoneNumber : phoneNumbers) {
					if(!ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(phoneNumber)) {
						if(!phoneNumber.startsWith("+")) {
							phoneNumber = "+"+phoneNumber;
						}
						values = new ContentValues();
						// The participant record is removed even when the chat has no Chat row. In
						// that case only the participants string update is skipped.
						IMParticipantInfoDAO.getInstance().removeParticipant(chatId, phoneNumber);
						if(chatParicipants != null) {
							// The shrinking string is carried through the loop, so removing "+1"
							// and then "+2" from "+1,+2,+3" leaves "+3".
							chatParicipants = calculateNewParticipantsString(chatParicipants, false, phoneNumber);
							if(chatParicipants != null) {
								values.put("participants", chatParicipants);
							}
							if(values.size() > 0) {
								String[] whereArgs = {String.valueOf(chatID), String.valueOf(UserPkID)};
								ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);
								ZKChatImpl.clearParticipantsCache();
							}
						}
					}
				}
	}

	/**
	 * Removes a participant from the participants string of the chat.
	 * @param chatID
	 * @param phoneNumber
	 * @return the number of updated rows
	 */
	public int removeParticipant(String chatID, String phoneNumber) {
		if(TextUtils.isEmpty(chatID)) {
			return 0;
		}
		if(TextUtils.isEmpty(phoneNumber)) {
			return 0;
		}
		long rowNo = 0;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return (int) rowNo;
			}

				// Requires an IM row with an empty profileID. Its primary key is used to remove
				// the participant record.
				BriefChatInfo info = readChatBriefInfo(chatID, "", ChatType.IM);
				if(info == null) {
					return (int) rowNo;
				}
				ContentValues values = new ContentValues();
				if(!phoneNumber.startsWith("+")) {
					phoneNumber = "+"+phoneNumber;
				}
				String newParticipantsString = null;
				String participants = getParticipantsUsingChatId(chatID);
				IMParticipantInfoDAO.getInstance().removeParticipant(info.pkId, phoneNumber);

				if(participants != null) {
					// Removing the user's own number ends their membership. A Deleting chat is
					// handed to the native bridge; any other chat becomes Left.
					if(ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(phoneNumber)) {
						if(info.chatState == ChatState.Deleting) {
							JNIBridge.getBridge().deleteChat(chatID, true);
						} else {
							values.put("state", ChatState.Left.ordinal());
						}
					}
					newParticipantsString = calculateNewParticipantsString(participants, false, phoneNumber);
					if(newParticipantsString != null) {
						values.put("participants", newParticipantsString);
					}
				} else {
					// no chat row to update
					return (int) rowNo;
				}

				if(values.size() > 0) {
					String[] whereArgs = {String.valueOf(chatID), String.valueOf(UserPkID)};
					rowNo = ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);
					ZKChatImpl.clearParticipantsCache();
				}


			return (int) rowNo;
	}

	/**
	 * Adds a member by phone number, normalizing it to a "+" form, and records its affiliation. It
	 * returns 0 when there is no change to store, and otherwise the number of rows updated.
	 */
	public int addParticipant(String chatID, String featurePK, int affiliation) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
			if(TextUtils.isEmpty(chatID)||TextUtils.isEmpty(featurePK)) {
				return 0;
			}
			BriefChatInfo info = readChatBriefInfo(chatID, "", ChatType.IM);
			if(info == null) {
				return 0;
			}

				ContentValues values = new ContentValues();
				if(!featurePK.startsWith("+")) {
					featurePK = "+"+featurePK;
				}
				String newParticipantsString = null;
				String participants = getParticipantsUsingChatId(chatID);
				IMParticipantInfoDAO.getInstance().addOrUpdateParticipant(info.pkId, featurePK, affiliation);

				// An empty participants string is replaced by the single number without any state
				// change.
				if(!TextUtils.isEmpty(participants)) {
					if(ZKAccountManagerImpl.getInstance().isPhoneNumberUserOwned(featurePK)) {
						if(info.chatState != ChatState.Created) {
							values.put("state", ChatState.Created.ordinal());
						}
					} else {
						if(info.chatState == ChatState.Creating) {
							values.put("state", ChatState.Created.ordinal());
						}
					}
					newParticipantsString = calculateNewParticipantsString(participants, true, featurePK);
					// A number that is already present yields null from the helper. The method
					// then returns 0 unless a state change is pending, in which case that change
					// is still written.
					if(newParticipantsString == null ||newParticipantsString.equals(participants) ) {
						if(values.size() == 0) {
							return 0;
						}
					} else {
						values.put("participants", newParticipantsString);
					}
				} else {
					if(!featurePK.startsWith("+")) {
						featurePK = "+"+featurePK;
					}
					if(featurePK != null) {
						values.put("participants", featurePK);
					}
				}

				int rowNo = 0;
				if(values.size() > 0) {
					String[] whereArgs = {String.valueOf(chatID), String.valueOf(UserPkID)};
					rowNo = ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "chatID = ? AND user_id = ?", whereArgs);
					ZKChatImpl.clearParticipantsCache();
				}

				return rowNo;

	}

	/**
	 * Returns 0 both for a chat with no unread messages and for a missing row.
	 */
	public int getBadgeByChatId(long chatPkId) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
				int badge = 0;
				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				String[] columns = {"badge"};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "_id = ? AND user_id = ?", whereArgs, null, null, null);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					badge = cursor.getInt(0);
				}
				closeCursor(cursor);

			return badge;
	}

	/**
	 * Sets the badge outright rather than incrementing it; updateBadgeById below writes the same
	 * column with the same filter.
	 */
	public void updateBadge(long chatPkId, int badge) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("badge", badge);
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "_id = ? AND user_id = ?",
						whereArgs);
	}

	public void updateBadgeById(long chatPkId, int badge) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
				String[] whereArgs = {String.valueOf(chatPkId), String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("badge", badge);
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "_id = ? AND user_id = ?",
						whereArgs);
	}

	/**
	 * Sums badges over chats with a nonzero badge, any state except Deleting, and an empty
	 * profileID. An aggregate without GROUP BY yields exactly one row, so the count check passes
	 * even when no chat matches, and the ORDER BY has no effect on it.
	 */
	public int getIMBatchCount() {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return -1;
			}
				Cursor c = null;

				String[] columns = {"SUM(badge)"};
				int batchCount = 0;

				String[] selectionArgs = { "0", String.valueOf(ChatState.Deleting.ordinal()), "", String.valueOf(UserPkID)};

				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "badge != ? AND state != ? AND profileID = ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");

				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					batchCount = c.getInt(0);
				}

				closeCursor(c);

			return batchCount;
	}

	/**
	 * Same sum, limited to group or one-to-one chats as requested.
	 */
	public int getIMBatchCount(boolean isGroupChat) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return -1;
			}
				Cursor c = null;

				String[] columns = {"SUM(badge)"};
				String tempprofileID = "";
				int batchCount = 0;

				String[] selectionArgs = { "0", String.valueOf(ChatState.Deleting.ordinal()), tempprofileID,
						(isGroupChat ? "1":"0"), String.valueOf(UserPkID)};

				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "badge != ? AND state != ? AND profileID = ? AND isGroupChat = ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");

				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					batchCount = c.getInt(0);
				}

				closeCursor(c);

			return batchCount;
	}

	/**
	 * Adds an explicit profile and chat-type filter to the badge sum, for profile-scoped unread
	 * counts.
	 */
	public int getBatchCount(String profileId, ChatType chatType, boolean isGroupChat) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
				Cursor c = null;

				String[] columns = {"SUM(badge)"};
				int batchCount = 0;

				String[] selectionArgs = { "0", String.valueOf(ChatState.Deleting.ordinal()), profileId,
						(isGroupChat ? "1":"0"), String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};

				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "badge != ? AND state != ? AND profileID = ? AND isGroupChat = ? AND chatType = ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");

				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					batchCount = c.getInt(0);
				}

				closeCursor(c);

			return batchCount;
	}

	/**
	 * Has no badge or state filter, so badges of Deleting chats are included. getBadgeDetails uses
	 * this as its unread total.
	 */
	public int getBatchCount(String profileId, ChatType chatType) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return 0;
			}
				Cursor c = null;

				String[] columns = {"SUM(badge)"};
				int batchCount = 0;

				String[] selectionArgs = { profileId,
						(String.valueOf(chatType.ordinal())), String.valueOf(UserPkID)};

				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "profileID = ? AND chatType = ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");

				try{
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						batchCount = c.getInt(0);
					}
					closeCursor(c);
				} catch (Exception e){

				}

			return batchCount;
	}

	/**
	 * Counts chats whose fetchingState ordinal is below Ready and that are not being deleted. It
	 * returns 0 when there is no active user.
	 */
	public int getTotalReInstallationPendingChats() {
		Cursor c = null;
		int numberOfPendingChats = 0;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return numberOfPendingChats;
			}
				String[] selectionArgs = { String.valueOf(ChatFetchingState.Ready.ordinal()),
						String.valueOf(ChatState.Deleting.ordinal()), String.valueOf(UserPkID)};

				String[] columns = {"_id"};
				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, columns, "fetchingState < ? AND state != ? AND user_id = ?",
						selectionArgs, null, null, null);

				if(c == null) {
					return numberOfPendingChats;
				}

				numberOfPendingChats = c.getCount();
				closeCursor(c);

			return numberOfPendingChats;
	}

	/**
	 * Counts chats exactly in the Ready state, excluding Deleting ones.
	 */
	public int getTotalReInstallationCompletedChats() {
		Cursor c = null;
		int numberOfPendingChats = 0;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return numberOfPendingChats;
			}
				String[] selectionArgs = { String.valueOf(ChatFetchingState.Ready.ordinal()), String.valueOf(ChatState.Deleting.ordinal()),
						String.valueOf(UserPkID)};
				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "fetchingState = ? AND state != ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");

				if(c == null) {
					return numberOfPendingChats;
				}

				numberOfPendingChats = c.getCount();
				closeCursor(c);


			return numberOfPendingChats;
	}

	/**
	 * Counts Loading chats without excluding Deleting ones.
	 */
	public int getTotalLoadingChats() {
		Cursor c = null;
		int numberOfPendingChats = 0;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return numberOfPendingChats;
			}
				String[] selectionArgs = { String.valueOf(ChatFetchingState.Loading.ordinal()), String.valueOf(UserPkID)};
				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "fetchingState = ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");

				if(c == null) {
					return numberOfPendingChats;
				}

				numberOfPendingChats = c.getCount();
				closeCursor(c);


			return numberOfPendingChats;
	}

	/**
	 * Returns null when there is no active user, but an empty list when the query fails.
	 */
	public ArrayList<Chat> getReInstallationCompletedChats() {
		ArrayList<Chat> chats = new ArrayList<Chat>();
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] selectionArgs = {String.valueOf(ChatFetchingState.Ready.ordinal()), String.valueOf(ChatState.Deleting.ordinal()),
						String.valueOf(UserPkID)};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "fetchingState = ? AND state != ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");
				if(cursor!=null) {
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						Chat chatConfig = readChatFromCursor(cursor);
						chats.add(chatConfig);
					}
				}

				closeCursor(cursor);
			return chats;
	}

	public ArrayList<Chat> getReInstallationPendingChats() {
		ArrayList<Chat> chats = new ArrayList<Chat>();
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
				String[] selectionArgs = {String.valueOf(ChatFetchingState.Ready.ordinal()), String.valueOf(ChatState.Deleting.ordinal()),
						String.valueOf(UserPkID)};
				Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "fetchingState < ? AND state != ? AND user_id = ?",
						selectionArgs, null, null, "lastMsgTS DESC");

				if(cursor!=null) {
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						Chat chatConfig = readChatFromCursor(cursor);
						chats.add(chatConfig);
					}
				}

				closeCursor(cursor);

			return chats;
	}

	/**
	 * Builds a per-profile unread summary. The unread total comes from getBatchCount. Then the
	 * latest messages from others are gathered for each non-deleting chat with a nonzero badge,
	 * newest chat first, up to maxMessageCount in total. chatId is set to the chat's id only when
	 * exactly one row matches, and to -1 otherwise. The method returns null when no messages are
	 * found.
	 */
	public ProfileChatSummary getBadgeDetails(String profileId, ChatType chatType, int maxMessageCount) {
		ProfileChatSummary chatBadgesInfo = null;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return chatBadgesInfo;
			}
				chatBadgesInfo = new ProfileChatSummary();

				Cursor c = null;

				int batchCount = getBatchCount(profileId, chatType);
				chatBadgesInfo.setUnreadCount(batchCount);
				chatBadgesInfo.setProfileId(profileId);
				chatBadgesInfo.setChatType(chatType);

				String selectionArgs[] = {profileId, String.valueOf(chatType.ordinal()), "0", String.valueOf(UserPkID)};
				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "profileID = ? AND chatType = ? AND badge != ? AND user_id = ?",
					selectionArgs, null, null, "lastMsgTS DESC");

				if (c == null) {
					return null;
				}
				IMMessageDAO imMsgDao = IMMessageDAO.getInstance();
				ArrayList<ZKMessage> msgList = new ArrayList<ZKMessage>();
				if (c.getCount() > 0) {
					chatBadgesInfo.setChatId(-1);
					boolean singleChatUpdate = c.getCount() == 1;
					ZKChatImpl chat = null;
					int totalMessageCount = 0;
					for (int i = 0; i < c.getCount(); i++) {
						c.moveToPosition(i);
						chat = readChatFromCursor(c);
						if(chat != null && chat.getChatState() != ChatState.Deleting) {
							if(singleChatUpdate) {
								chatBadgesInfo.setChatId(chat.getId());
							}
							// Requests the chat's full badge count; the inner loop enforces the
							// cap. A maxMessageCount of 0 or less never equals the running count
							// after the first add, so no cap applies.
							ArrayList<ZKMessage> listOfMessages = imMsgDao.getLatestMessages(chat.getId(), chat.getBadge(),SenderType.Others);
							if(listOfMessages != null && listOfMessages.size() > 0) {
								for (int j = 0; j < listOfMessages.size(); j++) {
									msgList.add(listOfMessages.get(j));
									totalMessageCount++;
									if(totalMessageCount == maxMessageCount) {
										break;
									}
								}
							}

							if(totalMessageCount == maxMessageCount) {
								break;
							}
						}
					}
					c.close();
					if (msgList.size() > 0) {
						chatBadgesInfo.setLastMessages(msgList);
						return chatBadgesInfo;
					}
					return null;
				}
				c.close();

			return null;
	}

	/**
	 * Global IM summary over chats with an empty profileID. Unlike the profile version, each
	 * chat's request is trimmed to the remaining budget. With a limit of 5, chat A with badge 3
	 * gives 3 messages, and chat B with badge 4 is trimmed to 2, after which the loop stops.
	 */
	public ChatSummary getBadgeDetails(int maxMessageCount) {
		ChatSummary chatBadgesInfo = null;
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return chatBadgesInfo;
			}
				chatBadgesInfo = new ChatSummary();

				Cursor c = null;

				int batchCount = getIMBatchCount();
				chatBadgesInfo.setUnreadCount(batchCount);

				String selectionArgs[] = {"0", String.valueOf(ChatState.Deleting.ordinal()), "", String.valueOf(UserPkID)};
				c = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "badge != ? AND state != ? AND profileID = ? AND user_id = ?",
					selectionArgs, null, null, "lastMsgTS DESC");

				if (c != null) {
					IMMessageDAO imMsgDao = IMMessageDAO.getInstance();
					ArrayList<ZKMessage> msgList = new ArrayList<ZKMessage>();
					int totalMessageCount = 0;
					if (c.getCount() > 0) {
						chatBadgesInfo.setChatId(-1);
						boolean onlyOneChatToUpdate = c.getCount() == 1;
						ZKChatImpl chat = null;
						for (int i = 0; i < c.getCount(); i++) {
							c.moveToPosition(i);
							chat = readChatFromCursor(c);
							if(chat == null || chat.getChatState() == ChatState.Deleting) {
								continue;
							}
							if(onlyOneChatToUpdate) {
								chatBadgesInfo.setChatId(chat.getId());
							}
							int numberOfMessagesToFetch = chat.getBadge();
							if((totalMessageCount + numberOfMessagesToFetch) > maxMessageCount) {
								numberOfMessagesToFetch = maxMessageCount - totalMessageCount;
							}
							ArrayList<ZKMessage> listOfMessages = imMsgDao.getLatestMessages(chat.getId(), numberOfMessagesToFetch,SenderType.Others);
							if(listOfMessages != null && listOfMessages.size() > 0) {
								for (int j = 0; j < listOfMessages.size(); j++) {
									msgList.add(listOfMessages.get(j));
									totalMessageCount++;
									if(totalMessageCount == maxMessageCount) {
										break;
									}
								}
							}

							if(totalMessageCount == maxMessageCount) {
								break;
							}
						}
						closeCursor(c);
						c = null;
						if (msgList.size() > 0) {
							chatBadgesInfo.setLastMessages(msgList);
						} else {
							return null;
						}
					} else {
						closeCursor(c);
						// No chat with a badge means no summary, even though an unread total was
						// already computed.
						chatBadgesInfo = null;
					}
				} else {
					chatBadgesInfo = null;
				}

			return chatBadgesInfo;
	}

	public BriefChatInfo readChatBriefInfo(String chatID, String profileId, ChatType chatType) {
		return readChatBriefInfo(chatID, profileId, chatType, "");
	}

	/**
	 * For IM chats this delegates to the two-argument form, which ignores profileId and chatType
	 * and can fall back to the JID.
	 */
	public BriefChatInfo readChatBriefInfo(String chatID, String profileId, ChatType chatType, String userJID) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
			if(TextUtils.isEmpty(chatID)) {
				return null;
			}
			if(chatType == ChatType.IM) {
				return readChatBriefInfo(chatID, userJID);
			}
			String[] whereArgs = {chatID, profileId, String.valueOf(chatType.ordinal()), String.valueOf(UserPkID)};
			BriefChatInfo chatInfo = null;
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "chatID = ? AND profileID = ? AND chatType = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				chatInfo = innerReadBriefInfoFromCursor(cursor);
			}
			closeCursor(cursor);

		return chatInfo;
	}

	/**
	 * Finds the IM row, with an empty profileID, by chatID. If there is none, it uses the row
	 * stored under userJID and writes the chatID into it, so later lookups by chatID find that
	 * row.
	 */
	public BriefChatInfo readChatBriefInfo(String chatID, String userJID) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
			if(TextUtils.isEmpty(chatID)) {
				return null;
			}
			String[] whereArgs = {chatID, "", String.valueOf(UserPkID)};
			BriefChatInfo chatInfo = null;
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "chatID = ? AND profileID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				chatInfo = innerReadBriefInfoFromCursor(cursor);

			} else {
				// fall back to the chat stored by user JID and attach the chat ID to it
				chatInfo = readChatBriefInfoUsingUserJID(userJID, UserPkID);
				// The returned info was read before this update, so its chatId still holds the
				// row's previous value.
				if(chatInfo != null) {
					ContentValues values = new ContentValues();
					values.put("chatID", chatID);
					String[] jidWhereArgs = {userJID, "", String.valueOf(UserPkID)};
					ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "user = ? AND profileID = ? AND user_id = ?", jidWhereArgs);
				}
			}
			closeCursor(cursor);

			return chatInfo;
	}

	/**
	 * Takes the user id from the caller instead of reading the active user, and does not check it
	 * for -1.
	 */
	public BriefChatInfo readChatBriefInfoUsingUserJID(String user, long UserPkID) {
			if(TextUtils.isEmpty(user)) {
				return null;
			}
			String[] whereArgs = {user, "", String.valueOf(UserPkID)};
			BriefChatInfo chatInfo = null;
			Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, "user = ? AND profileID = ? AND user_id = ?", whereArgs, null, null, null);
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				chatInfo = innerReadBriefInfoFromCursor(cursor);

			}
			closeCursor(cursor);

			return chatInfo;
	}

	/**
	 * Null-tolerant close that swallows failures, so cleanup never throws out of a lookup.
	 */
	private void closeCursor(Cursor cursor) {
		if(cursor != null) {
			try {
				cursor.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * Reads the brief fields at the cursor's current row. The fetchingState ordinal is used as
	 * stored, without the negative clamp that readChatFromCursor applies.
	 */
	private BriefChatInfo innerReadBriefInfoFromCursor(Cursor cursor) {
		int state = cursor.getInt(FIELD_IM_CHAT_STATE_INDEX);
		BriefChatInfo chatInfo = new BriefChatInfo();
		chatInfo.pkId = cursor.getLong(FIELD_IM_CHAT_PK_ID_INDEX);
		chatInfo.chatId = cursor.getString(FIELD_IM_CHAT_CHATID_INDEX);
		chatInfo.isGroupChat = cursor.getInt(FIELD_IM_CHAT_ISGROUPCHAT_INDEX) == 0 ? false : true;
		chatInfo.chatState = getChatState(state);
		chatInfo.fetchingState=ChatFetchingState.values()[cursor.getInt(FIELD_IM_CHAT_FETCHING_STATE_INDEX)];
		chatInfo.messageFetchCount=cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
		chatInfo.latestArchiveId = cursor.getString(FIELD_IM_MSG_LATEST_ARCHIVEID_INDEX);
		chatInfo.chatType = getChatType(cursor.getInt(FIELD_IM_CHAT_CHAT_TYPE_INDEX));
		String lastMessageTimeString = cursor.getString(FIELD_IM_CHAT_LASTMSGTS_INDEX);
		// An empty timestamp becomes 0. A non-numeric value makes Long.parseLong throw.
		if(!TextUtils.isEmpty(lastMessageTimeString)) {
			chatInfo.lastMessageTime = Long.parseLong(lastMessageTimeString);
		} else {
			chatInfo.lastMessageTime = 0;
		}
		String activatedTimeString = cursor.getString(FIELD_ACTIVATED_TIME_INDEX);
		// An empty activation time becomes Long.MAX_VALUE, so a chat that was never activated
		// compares as later than any real time.
		if(!TextUtils.isEmpty(activatedTimeString)) {
			chatInfo.activationTime = Long.parseLong(activatedTimeString);
		} else {
			chatInfo.activationTime = Long.MAX_VALUE;
		}
		return chatInfo;
	}

	/**
	 * Returns null when there is no active user. The caller owns the cursor and must close it.
	 */
	private Cursor queryChatsByState(ChatState chatState) {
        long UserPkID = 0;
        UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return null;
			}
	        String selectionArgs[] = {""+chatState.ordinal(), String.valueOf(UserPkID)};

	        String groupBy = null;
	        String having = null;
	        String orderBy = "lastMsgTS DESC";

	        String selection = "state == ? AND (isPrivateChat = 0 OR isPrivateChat is null) AND user_id = ?";
	        Cursor cursor = ZKIMDataManager.getInstance().query(TABLE_IM_CHAT_DAO, null, selection, selectionArgs, groupBy, having, orderBy);
	        return cursor;
	}

	/**
	 * Read a fully configured chat from the current position of the cursor.
	 * @param cursor
	 * @return
	 */
	public ZKChatImpl readChatFromCursor(Cursor cursor) {
		ZKChatImpl chat = new ZKChatImpl();
		chat.setId(cursor.getInt(FIELD_IM_CHAT_PK_ID_INDEX));
		chat.setChatId(cursor.getString(FIELD_IM_CHAT_CHATID_INDEX));
		chat.setProfileId(cursor.getString(FIELD_IM_CHAT_PROFILE_ID_INDEX));

		// The last sender's number is resolved to the first matching contact, whose id and display
		// name are copied.
		String lastSenderPhoneNumber = cursor.getString(FIELD_IM_CHAT_LASTSENDER_INDEX);
		if(!TextUtils.isEmpty(lastSenderPhoneNumber)) {
			Participant lastSender = new Participant();
			lastSender.setMobileNumber(lastSenderPhoneNumber);
			List<Contact> contacts = ZKContactsManagerImpl.getInstance().getContactsMatchingPhoneNumber(lastSenderPhoneNumber);
			if(contacts != null && contacts.size() > 0) {
				lastSender.setContactId(contacts.get(0).getContactId());
				lastSender.setDisplayName(contacts.get(0).getDisplayName());
			}

			chat.setLastSender(lastSender);
		}
		boolean isGroupChat = cursor.getInt(FIELD_IM_CHAT_ISGROUPCHAT_INDEX) == 0 ? false : true;
		String name = cursor.getString(FIELD_IM_CHAT_NAME_INDEX);
		chat.setIsGroupChat(isGroupChat);
		chat.setName(name);
		chat.setBadge(cursor.getInt(FIELD_IM_CHAT_BADGE_INDEX));
		chat.setLastMsgBody(cursor.getString(FIELD_IM_CHAT_LASTMSGBODY_INDEX));
		chat.setChatState(getChatState(cursor.getInt(FIELD_IM_CHAT_STATE_INDEX)));
		String lastMessageTimeString = cursor.getString(FIELD_IM_CHAT_LASTMSGTS_INDEX);
		if(!TextUtils.isEmpty(lastMessageTimeString)) {
			chat.setLastMsgTS(Long.parseLong(lastMessageTimeString));
		}
		String activatedTimeString = cursor.getString(FIELD_ACTIVATED_TIME_INDEX);
		if(!TextUtils.isEmpty(activatedTimeString)) {
			chat.setActivatedTime(Long.parseLong(activatedTimeString));
		}

		// Only a stored value of exactly 1 counts as bookmarked.
		boolean isBookMarked = (cursor.getInt(FIELD_IM_CHAT_ISBOOKMARKED_INDEX) != 1) ? false : true;
		chat.setBookMarked(isBookMarked);

		chat.setChatType(getChatType(cursor.getInt(FIELD_IM_CHAT_CHAT_TYPE_INDEX)));
		String chatConfigURLTimeStamp = cursor.getString(FIELD_IM_CHAT_CONFIG_UPDATED_TS_INDEX);
		if(!TextUtils.isEmpty(chatConfigURLTimeStamp)) {
			chat.setChatConfigUpdatedTS(Long.parseLong(chatConfigURLTimeStamp));
		}

		chat.setChatDescription(cursor.getString(FIELD_IM_CHAT_DESCRIPTION_INDEX));
		int chatFetchingState = cursor.getInt(FIELD_IM_CHAT_FETCHING_STATE_INDEX);
		int messageFetchCount = cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
		cursor.getInt(FIELD_IM_CHAT_ISPRIVATECHAT_INDEX);
		cursor.getInt(FIELD_IM_CHAT_COUNT_OF_MSF_FETCHED_INDEX);
		// Negative fetching states are clamped to the first constant, as in
		// getChatWithFetchingStateAndFetchedCount.
		if(chatFetchingState < 0) {
			chatFetchingState = 0;
		}
		chat.setChatFetchingState(ChatFetchingState.values()[chatFetchingState]);
		chat.setMessagedFetchedCount(messageFetchCount);
		chat.setUserJid(cursor.getString(FIELD_IM_CHAT_USER_INDEX));
		return chat;
	}

	public void updateReadStatus(long chatId, boolean bIsUnread) {
		long UserPkID = 0;
		UserPkID = UserDao.getInstance().getActiveUserId();
			if(UserPkID == -1) {
				return;
			}
				String[] whereArgs = {String.valueOf(chatId), String.valueOf(UserPkID)};
				ContentValues values = new ContentValues();
				values.put("isUnread", bIsUnread ? 1 : 0);
				ZKIMDataManager.getInstance().update(TABLE_IM_CHAT_DAO, values, "_id = ? AND user_id = ?",
						whereArgs);
	}

	/**
	 * Lightweight snapshot of one chat row. The defaults, a pkId of -1, Creating state and
	 * Initialized fetching, describe a chat that has not been read. activationTime defaults to 0
	 * here, but the reader sets Long.MAX_VALUE when the column is empty.
	 */
	public static class BriefChatInfo {
		public String chatId;
		public long pkId = -1;
		public int messageFetchCount;
		public String latestArchiveId;
		public ChatType chatType = ChatType.IM;
		public boolean isGroupChat;
		public ChatState chatState = ChatState.Creating;
		public ChatFetchingState fetchingState = ChatFetchingState.Initialized;
		public long lastMessageTime;
		public long activationTime;
	}

}
