/*
 * Stand-in for the IM side of the native jeventsip engine (libjeventsip.so, not in this repo).
 * The C stand-in stubs/jni/jeventsip.c forwards each `native` method of JNIBridge here (the bridge
 * first, then the native's arguments in the order the SDK passes them). startIMService connects
 * to the IM server named by the login's IM settings (the backend stand-in's IM server) through
 * ImClient; requests go there and the events it pushes come back through JNIBridge's own
 * callbacks (onXMPPConnected, onMessageRecieved, onMessageStateChanged, group, typing and block
 * callbacks, onContactJoined when a number in the user's uploaded address book signs up, and
 * onAwardReceived with the text of a sign-up or invitation award), on the connection's reader
 * thread as the engine's thread would call them.
 */
package jeventsip;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.main.JNIBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public final class Engine {

    private static ImClient client;
    private static JNIBridge bridge;
    private static volatile boolean initializing;
    private static int generation;
    private static String live;
    private static String openChat, logFile, storage;

    private Engine() {
    }

    /** bare number of a number or JID: no "+", nothing from "@" or "%" on */
    static String bare(String jid) {
        if (jid == null) return "";
        String s = jid.trim();
        int at = s.indexOf('@');
        if (at >= 0) s = s.substring(0, at);
        int pc = s.indexOf('%');
        if (pc >= 0) s = s.substring(0, pc);
        return s.startsWith("+") ? s.substring(1) : s;
    }

    private static JSONArray bareAll(String[] jids) {
        JSONArray a = new JSONArray();
        if (jids != null) for (String j : jids) if (j != null && !bare(j).isEmpty()) a.put(bare(j));
        return a;
    }

    private static synchronized boolean send(Object... kv) {
        return client != null && client.send(ImClient.obj(kv));
    }

    // ---- connection

    public static void initializeIMLocalStorage(JNIBridge b, String dbFileName) {
        storage = dbFileName;
    }

    public static synchronized boolean startIMService(JNIBridge b, String jid, String username, String password,
            String resource, String domain, String server, int port, String altDomain, int fallbackPort, boolean tls,
            String caPath) {
        if (jid == null || jid.isEmpty() || server == null || server.isEmpty()) return false;
        bridge = b;
        // the same user's connection, open or being made, is kept; a newer start supersedes any
        // other (only the latest connection reports)
        if (jid.equals(live)) return true;
        stopIMService(b);
        live = jid;
        final int gen = ++generation;
        new Thread(() -> {
            synchronized (Engine.class) {
                if (gen != generation) return;
                try {
                    client = new ImClient(server, port, jid, password, resource, new ImClient.Listener() {
                        public void onEvent(JSONObject event) {
                            synchronized (Engine.class) {
                                if (gen != generation) return;
                            }
                            dispatch(b, event);
                        }

                        public void onClosed() {
                            synchronized (Engine.class) {
                                if (gen != generation) return;
                                client = null;
                                live = null;
                            }
                            b.onXMPPDisconnected(0);
                        }
                    });
                } catch (IOException e) {
                    live = null;
                    b.onXMPPDisconnected(0);
                }
            }
        }, "jeventsip connect").start();
        return true;
    }

    public static synchronized void stopIMService(JNIBridge b) {
        generation++;
        live = null;
        ImClient c = client;
        client = null;
        if (c != null) {
            c.close();
            b.onXMPPDisconnected(0);
        }
    }

    public static boolean resetZKIMController(JNIBridge b) {
        stopIMService(b);
        initializing = false;
        return true;
    }

    public static void changeNetworkState(JNIBridge b, boolean up) {
        if (!up) stopIMService(b);
    }

    public static int sendPingToServer(JNIBridge b) {
        return send("op", "ping") ? 0 : -1;
    }

    public static boolean isIMInitializationInProgress(JNIBridge b) {
        return initializing;
    }

    public static void markIMInitializationAsStarted(JNIBridge b, boolean started) {
        initializing = started;
    }

    public static boolean isUserReinstalling(JNIBridge b) {
        return false;
    }

    public static void setLogFilePath(JNIBridge b, String path) {
        logFile = path;
    }

    public static void setCurrentOpenChat(JNIBridge b, String chatId) {
        openChat = chatId;
    }

    public static boolean testCanOpenFile(JNIBridge b, String path) {
        return path != null && new File(path).canRead();
    }

    // ---- chats and messages

    public static String createPeerToPeerChat(JNIBridge b, String jid) {
        return bare(jid);
    }

    public static String createGroupChat(JNIBridge b, String[] jids) {
        String room = "g" + UUID.randomUUID().toString().replace("-", "");
        send("op", "group.create", "chat", room, "members", bareAll(jids));
        return room;
    }

    /** a half (broadcast) chat lives on the device only */
    public static String createHalfChatId(JNIBridge b, String[] jids) {
        return "t_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject message(ZKMessage.ZKMessageBuilder m) {
        return ImClient.obj("body", m.getBody(), "custom", m.getCustomField1(), "validFor", m.getValidFor(),
                "deliveryTS", m.getDeliveryTS(), "creation", m.getCreatedTimeStamp(), "type",
                m.getChatType() == null ? "chat" : m.getChatType().name().toLowerCase(), "recipients", m.getRecipients(),
                "alias", m.getSenderAlias(), "receipt", m.isShouldSendReceipt(), "lat", m.getLat(), "lon", m.getLon(),
                "attachmentName", m.getAttachmentName(), "attachmentType",
                m.getAttachmentType() == ZKMessage.AttachmentType.NONE ? "" : m.getAttachmentType().getValue(),
                "preview", m.getAttachmentPreview(), "enc", m.getAttachmentType() != ZKMessage.AttachmentType.NONE
                        && m.isAttachmentEncryptionEnable() ? ConstantUtil.ATTACHMENT_ENCODING_TYPE : "");
    }

    public static void sendMessage(JNIBridge b, String chatId, String msgId, ZKMessage.ZKMessageBuilder m,
            boolean isGroup, boolean copySms) {
        send("op", "msg", "chat", isGroup ? chatId : bare(chatId), "id", msgId, "group", isGroup, "message", message(m));
    }

    public static void editMessage(JNIBridge b, String chatId, String msgId, String archiveId, boolean isGroup,
            ZKMessage.ZKMessageBuilder m) {
        send("op", "msg", "chat", isGroup ? chatId : bare(chatId), "id", msgId, "group", isGroup, "edit", archiveId,
                "message", message(m));
    }

    public static void deleteMessage(JNIBridge b, String archiveId) {
        send("op", "msg.delete", "archive", archiveId);
    }

    public static void deleteGroupChatMessage(JNIBridge b, String archiveId, String chatId) {
        send("op", "msg.delete", "archive", archiveId);
    }

    public static void deleteChat(JNIBridge b, String chatId, boolean localOnly) {
        send("op", "chat.delete", "chat", chatId);
    }

    public static void sendComposingChatState(JNIBridge b, String chatId, boolean isGroup) {
        send("op", "typing", "chat", isGroup ? chatId : bare(chatId), "group", isGroup, "active", true);
    }

    public static void sendFinishedComposingChatState(JNIBridge b, String chatId, boolean isGroup) {
        send("op", "typing", "chat", isGroup ? chatId : bare(chatId), "group", isGroup, "active", false);
    }

    private static void receipt(String msgId, String chatId, String archiveId, boolean isGroup, String sender,
            int state) {
        send("op", "receipt", "chat", isGroup ? chatId : bare(chatId), "id", msgId, "archive", archiveId, "group",
                isGroup, "sender", bare(sender), "state", state);
    }

    public static void sendDeliveryReceipt(JNIBridge b, String msgId, String chatId, String sender, boolean isGroup,
            String archiveId) {
        receipt(msgId, chatId, archiveId, isGroup, sender, ZKMessage.MessageState.Delivered.ordinal());
    }

    public static void resendDeliveryReceipt(JNIBridge b, String msgId, String chatId, String sender,
            boolean isGroup) {
        receipt(msgId, chatId, "", isGroup, sender, ZKMessage.MessageState.Delivered.ordinal());
    }

    public static void sendDisplayOrReadReceipt(JNIBridge b, String chatId, String msgId, String archiveId,
            double readTS, boolean isGroup, String sender) {
        receipt(msgId, chatId, archiveId, isGroup, sender, ZKMessage.MessageState.Read.ordinal());
    }

    public static void sendAckedReceipt(JNIBridge b, String chatId, String msgId, String archiveId, double ts,
            boolean isGroup, String sender) {
        receipt(msgId, chatId, archiveId, isGroup, sender, ZKMessage.MessageState.Acknowledged.ordinal());
    }

    public static void sendReserved1Receipt(JNIBridge b, String chatId, String msgId, String archiveId, double ts) {
        receipt(msgId, chatId, archiveId, false, "", ZKMessage.MessageState.Reserved1.ordinal());
    }

    public static void sendReserved2Receipt(JNIBridge b, String chatId, String msgId, String archiveId, double ts) {
        receipt(msgId, chatId, archiveId, false, "", ZKMessage.MessageState.Reserved2.ordinal());
    }

    public static void sendExpiredReceipt(JNIBridge b, String chatId, String msgId, String archiveId, double ts) {
        receipt(msgId, chatId, archiveId, false, "", ZKMessage.MessageState.Expired.ordinal());
    }

    // ---- group chats

    public static void setNameForChat(JNIBridge b, String chatId, String name) {
        send("op", "group.name", "chat", chatId, "name", name);
    }

    public static void setDescriptionForChat(JNIBridge b, String chatId, String description) {
        send("op", "group.config", "chat", chatId, "description", description);
    }

    public static void setAvatarForChat(JNIBridge b, String chatId, String avatar) {
        send("op", "group.config", "chat", chatId, "avatar", avatar);
    }

    public static void addParticipantsToGroupChat(JNIBridge b, String chatId, String[] jids) {
        send("op", "group.add", "chat", chatId, "members", bareAll(jids));
    }

    public static void removeUserFromChat(JNIBridge b, String chatId, String number) {
        send("op", "group.remove", "chat", chatId, "who", bare(number));
    }

    public static void banUserFromChat(JNIBridge b, String chatId, String number) {
        send("op", "group.remove", "chat", chatId, "who", bare(number));
    }

    public static void changeAffiliationForParticipant(JNIBridge b, String chatId, String number, int affiliation) {
        send("op", "group.role", "chat", chatId, "who", bare(number), "role", affiliation);
    }

    public static void leaveChat(JNIBridge b, String chatId) {
        send("op", "group.leave", "chat", chatId);
    }

    public static void acceptGroupInvitation(JNIBridge b, String chatId) {
        send("op", "group.accept", "chat", chatId);
    }

    public static void getRoomParticipants(JNIBridge b, String chatId) {
        send("op", "group.participants", "chat", chatId);
    }

    public static void getRoomConfiguration(JNIBridge b, String chatId) {
        send("op", "group.config", "chat", chatId);
    }

    public static void getReceiptsForGroupchatsBetween(JNIBridge b, String first, String last, String chatId) {
        // receipts of fetched group messages come with the messages' own state events
    }

    // ---- archive

    public static void getUpdatedArchives(JNIBridge b, String lastArchiveId) {
        send("op", "archive.updated", "after", lastArchiveId);
    }

    public static void requestArchiveMessages(JNIBridge b, String archiveId, boolean isGroup, String chatId, int max) {
        send("op", "archive.fetch", "chat", isGroup ? chatId : bare(chatId), "group", isGroup, "after", archiveId,
                "max", max);
    }

    public static void getArchivedMessagesBefore(JNIBridge b, String archiveId, boolean isGroup, String chatId,
            int max) {
        send("op", "archive.fetch", "chat", isGroup ? chatId : bare(chatId), "group", isGroup, "before", archiveId,
                "max", max);
    }

    public static void getArchivedMessage(JNIBridge b, String archiveId) {
        send("op", "archive.fetch", "archive", archiveId);
    }

    public static int getTotalNumberOfChats(JNIBridge b) {
        return 0;
    }

    public static int getNumberOfMessagesForChat(JNIBridge b, String chatId) {
        return 0;
    }

    // ---- blocking, presence, call signals

    public static boolean blockUser(JNIBridge b, String number) {
        return send("op", "block", "who", bare(number), "blocked", true);
    }

    public static boolean unblockUser(JNIBridge b, String number) {
        return send("op", "block", "who", bare(number), "blocked", false);
    }

    public static boolean unblockAll(JNIBridge b) {
        return send("op", "block.clear");
    }

    public static boolean requestBlocklist(JNIBridge b) {
        return send("op", "block.list");
    }

    public static boolean getLastActive(JNIBridge b, String chatId) {
        return send("op", "lastActive", "who", bare(chatId));
    }

    public static int sendSignalForCalling(JNIBridge b, String number, String name) {
        return send("op", "signal", "to", bare(number), "name", name) ? 0 : -1;
    }

    // ---- events from the server

    private static void dispatch(JNIBridge b, JSONObject e) {
        String chat = e.optString("chat");
        String archive = e.optString("archive");
        double ts = e.optDouble("ts", System.currentTimeMillis());
        switch (e.optString("ev")) {
            case "connected":
                b.onXMPPConnected();
                break;
            case "msg": {
                JSONObject m = e.optJSONObject("message");
                if (m == null) m = new JSONObject();
                boolean group = e.optBoolean("group");
                boolean self = e.optBoolean("self");
                int validFor = m.optInt("validFor");
                b.onMessageRecieved(chat, group, e.optString("id"), archive, m.optString("body"), m.optString("custom"),
                        (self ? ZKMessage.MessageState.Sent : ZKMessage.MessageState.Received).ordinal(),
                        (self ? ZKMessage.SenderType.Self : ZKMessage.SenderType.Others).ordinal(), e.optString("sender"),
                        m.optDouble("creation", ts), 0, validFor > 0 ? ts + validFor * 1000.0 : 0, m.optDouble("lat", 0),
                        m.optDouble("lon", 0), m.optString("attachmentName"), m.optString("attachmentType"), false,
                        !e.optBoolean("archived") && !self, validFor, m.optLong("deliveryTS"), m.optString("preview"), m.optString("enc"),
                        m.optString("recipients"), m.optString("type", "chat"),
                        m.optBoolean("receipt", true) && !self && !e.optBoolean("archived"),
                        e.has("edit") ? 1 : 0, e.optString("sender"), e.optString("to"));
                break;
            }
            case "edited":
                b.notifyMessageEditedState(e.optString("from"), e.optString("id"), archive, ts,
                        ZKMessage.MessageContentState.Edited.ordinal());
                break;
            case "state":
                b.onMessageStateChanged(e.optString("from"), e.optString("id"), archive, ts, e.optInt("state"));
                break;
            case "typing":
                if (e.optBoolean("active")) b.onTypingStatusActiveReceived(chat, e.optString("from"));
                else b.onTypingStatusInactiveReceived(chat, e.optString("from"));
                break;
            case "chat":
                b.onChatCreated(chat, e.optString("participants"), e.optBoolean("group"), e.optInt("state"));
                break;
            case "invite":
                b.onGroupInvitationReceived(chat);
                break;
            case "joined":
                b.onParticipantJoinedTheGroup(chat, e.optString("who"), ts, archive, e.optInt("role"));
                break;
            case "left":
                b.onParticipantLeftTheGroup(chat, e.optString("who"), ts, archive, e.optInt("role"));
                break;
            case "participants":
                b.onParticipantsFetchedCompleted(chat);
                break;
            case "name":
                b.onGroupNameUpdated(chat, e.optString("name"), ts, archive);
                break;
            case "config":
                b.onRoomConfigurationReceived(chat, ts, e.optString("description"), e.optString("avatar"),
                        e.optString("error"));
                break;
            case "configUpdated":
                b.onRoomConfigurationUpdated(chat, ts, archive);
                break;
            case "deleted":
                b.onMessageDeletedOnServer(archive, archive);
                break;
            case "chatDeleted":
                b.onChatDeletedOnServer(chat, 0, archive);
                break;
            case "archived":
                b.onArchivedIDReceived(chat, archive, e.optBoolean("group"), e.optBoolean("left"));
                break;
            case "fetched":
                b.onMessagesFetchedForChat(chat, e.optBoolean("group"), e.optString("first"), e.optString("last"));
                break;
            case "resend":
                b.onResendMessages();
                break;
            case "blocked":
                b.onBlockedUser(e.optString("who"), archive, e.optBoolean("blocked"));
                break;
            case "unblockedAll":
                b.onUnBlockAllUser(archive);
                break;
            case "lastActive":
                b.onLastActiveStatus(e.optString("who"), e.optString("who"), e.optString("last"));
                break;
            case "signal":
                b.onReceiveXmppCallingSignal(e.optString("name"), e.optString("from"));
                break;
            case "contactJoined":
                b.onContactJoined(e.optString("who"), archive, ts);
                break;
            case "award":
                b.onAwardReceived(e.optString("text"), ts, archive);
                break;
            default:
                break;
        }
    }
}
