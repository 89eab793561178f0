/*
 * runs the IM manager and the chat screens against a shared local backend and scripted peers from
 * ImPeer.users: each test acts on the device or has a peer send JSON operations, then checks both
 * the events the peer reads through next and the chats, messages and views on the device. The
 * server is started once for the class; screens opened through open are recorded and driven down
 * to destroyed after each test. Results that arrive later are checked through eventually, and the
 * helpers message, chatWith and received find what arrived by searching a chat's latest messages
 * and the chat list cursor. Most tests close their peers at the end.
 */
package com.zalteria.sdk.android.internal.main;

import static com.zalteria.sdk.android.ImPeer.users;
import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belbelio.android.util.SelfDestructManager;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.ImPeer;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.MessageState;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.chat.query.ChatCriteriaFactory;
import com.zalteria.sdk.android.chat.query.ChatQueryBuilder;

import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.internal.im.IMTypingCacher;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.wantok.vtl.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZKIMManagerImplTest {

    @BeforeClass
    public static void server() {
        // runs once before any test of the class; the tests themselves only ask users for peers
        // and never start the SDK.
        LocalBackend.server();
    }

    /**
     * JUnit makes a new instance for each test, so this list holds only the screens of the current
     * test, in opening order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** an open screen, closed after the test: open chat screens listen to the SDK's static chat updates */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup brings the activity up to resumed and visible before its controller is recorded.
        screens.add(Robolectric.buildActivity(type, intent).setup());
        // the controller just added is the last in the list, and its activity is cast to the
        // requested type.
        return type.cast(screens.get(screens.size() - 1).get());
    }

    @After
    public void closeScreens() {
        // runs even after a failing test, and takes each screen through pause, stop and destroy in
        // lifecycle order.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    private static ZKMessage message(Chat chat, String body) {
        // checks every sender type, up to the 20 latest messages of each, and returns the first
        // whose body matches exactly; null means no match in those windows, so an older message is
        // not found.
        for (ZKMessage.SenderType t : ZKMessage.SenderType.values()) {
            for (ZKMessage m : chat.getLatestMessages(t, 20)) if (body.equals(m.getBody())) return m;
        }
        return null;
    }

    @Test
    public void aTextReachesTheOtherUserAndShowsDeliveredThenRead() throws Throwable {
        // one peer, whose number becomes the other side of a one-to-one chat.
        ImPeer bob = users(1)[0];
        IMManager im = ZalteriaSDK.getIMManager();
        Chat chat = im.getChatById(im.composeChatWithParticipantId(bob.number));
        chat.sendMessage("hello bob");

        // the peer's next msg event carries the text and, under chat, the id by which the peer
        // addresses the device, reused in every reply below.
        JSONObject got = bob.next(e -> e.optString("ev").equals("msg"));
        assertEquals("hello bob", got.getJSONObject("message").getString("body"));
        String me = got.getString("chat");
        eventually(() -> message(chat, "hello bob").getState() == MessageState.Sent);
        // a receipt returns the message's id and archive values with a state number: state 2 must
        // turn the device's copy from Sent to Delivered, and state 3 must turn it to Read.
        bob.send("op", "receipt", "chat", me, "id", got.get("id"), "archive", got.get("archive"), "state", 2);
        eventually(() -> message(chat, "hello bob").getState() == MessageState.Delivered);
        bob.send("op", "receipt", "chat", me, "id", got.get("id"), "archive", got.get("archive"), "state", 3);
        eventually(() -> message(chat, "hello bob").getState() == MessageState.Read);

        // the peer's reply must land in the same chat, so the chat list still counts exactly one
        // chat.
        bob.send("op", "msg", "chat", me, "id", "bob-1", "message", new JSONObject().put("body", "hi back"));
        eventually(() -> message(chat, "hi back") != null);
        try (Cursor c = im.queryChats()) {
            assertEquals(1, c.getCount());
        }
        bob.close();
    }

    @Test
    public void aChatQueryStillListsEveryChatAfterGettingOne() throws Throwable {
        ImPeer[] peers = users(2);
        IMManager im = ZalteriaSDK.getIMManager();
        for (ImPeer p : peers) im.composeChatWithParticipantId(p.number);
        ChatQueryBuilder query = im.getZKChatQuery().where(ChatCriteriaFactory.oneToOneChats());
        // calling get first must not use up the query: getList afterwards must still return both
        // one-to-one chats.
        assertNotNull(query.get());
        assertEquals(2, query.getList().size());
        for (ImPeer p : peers) p.close();
    }

    /** a group of the device's user and the peers */
    private static long group(ImPeer[] peers) {
        // peers become participants by mobile number alone; the device's user is not put in this
        // list, yet the group tests later expect three participants for two peers.
        ArrayList<Participant> members = new ArrayList<>();
        for (ImPeer p : peers) {
            Participant m = new Participant();
            m.setMobileNumber(p.number);
            members.add(m);
        }
        // returns the new chat's id as a long, which the tests hand to getChatById.
        return ZalteriaSDK.getIMManager().composeGroupChatWithParticipants(members);
    }

    @Test
    public void groupIsCreatedRenamedAndLeft() throws Throwable {
        ImPeer[] peers = users(2);
        IMManager im = ZalteriaSDK.getIMManager();
        long pk = group(peers);
        String room = im.getChatById(pk).getChatId();
        // the first peer's invite must name the same room id that the device holds for the group.
        assertEquals(room, peers[0].next(e -> e.optString("ev").equals("invite")).getString("chat"));
        // two peers plus the device give the three participants expected once the group reaches
        // Created.
        eventually(() -> im.getChatById(pk).getChatState() == Chat.ChatState.Created
                && im.getChatById(pk).getParticipants().size() == 3);

        // renaming must return true, reach the second peer as a name event, and later show as the
        // device's chat name.
        assertTrue(im.getChatById(pk).updateChatName("Team"));
        assertEquals("Team", peers[1].next(e -> e.optString("ev").equals("name")).getString("name"));
        eventually(() -> "Team".equals(im.getChatById(pk).chatName()));

        // leaving must reach the first peer as a left event naming the device's registered number,
        // after which the chat's state becomes Left.
        assertTrue(im.getChatById(pk).leaveChat());
        String me = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        assertEquals(me, peers[0].next(e -> e.optString("ev").equals("left")).getString("who"));
        eventually(() -> im.getChatById(pk).getChatState() == Chat.ChatState.Left);
        for (ImPeer p : peers) p.close();
    }

    @Test
    public void aGroupAvatarIsUploadedAndTheOtherMembersGetIt() throws Throwable {
        ImPeer[] peers = users(2);
        IMManager im = ZalteriaSDK.getIMManager();
        long pk = group(peers);
        String room = im.getChatById(pk).getChatId();
        // the avatar is set only after the group reaches Created.
        eventually(() -> im.getChatById(pk).getChatState() == Chat.ChatState.Created);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a picture on the device: a file in the app's cache
        File picked = new File(ZalteriaSDK.getContext().getCacheDir(), "group.jpg");
        // a 700 by 500 bitmap filled red is written as JPEG at quality 90 into that file.
        Bitmap photo = Bitmap.createBitmap(700, 500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // setGroupChatAvatar takes the file's Uri and must return true.
        assertTrue(im.getChatById(pk).setGroupChatAvatar(Uri.fromFile(picked)));

        // the second peer first waits for a configUpdated event for this room, then asks for the
        // group config to learn the avatar's name.
        peers[1].next(e -> e.optString("ev").equals("configUpdated") && room.equals(e.optString("chat")));
        peers[1].send("op", "group.config", "chat", room);
        String avatar = peers[1].next(e -> e.optString("ev").equals("config")).getString("avatar");
        // the avatar name must exist in S3 under both the original and the thumbnail chat avatar
        // paths.
        assertNotNull(LocalBackend.s3().object(BaseMediaHandler.getOriginalChatAvatarPath() + avatar));
        assertNotNull(LocalBackend.s3().object(BaseMediaHandler.getThumbnailChatAvatarPath() + avatar));
        // the group's picture, fetched back from S3 as a member's device fetches it
        LocalBackend.Result<Bitmap> shown = new LocalBackend.Result<>();
        im.getChatById(pk).getChatAvatar(picture -> shown.set(0, picture));
        // the fetched picture must be 500 wide, while the file written above was 700 wide.
        assertEquals(500, shown.value().getWidth());
        for (ImPeer p : peers) p.close();
    }

    /** the device's one-to-one chat with a peer, or null */
    private static Chat chatWith(ImPeer peer) {
        IMManager im = ZalteriaSDK.getIMManager();
        // walks every row of the chat list and matches the peer's number without its first
        // character against each chat id; the cursor is closed on every return.
        try (Cursor c = im.queryChats()) {
            while (c.moveToNext()) {
                Chat chat = im.readChatFromCursor(c);
                if (peer.number.substring(1).equals(chat.getChatId())) return chat;
            }
        }
        return null;
    }

    /** the peer's text, once it is in the device's chat with the peer */
    private static ZKMessage received(ImPeer peer, String body) {
        // the chat may not exist yet when the peer's text is sent, so it is checked for null
        // before its messages are searched.
        eventually(() -> chatWith(peer) != null && message(chatWith(peer), body) != null);
        return message(chatWith(peer), body);
    }

    @Test
    public void aBlockedUsersMessageDoesNotArrive() throws Throwable {
        ImPeer bob = users(1)[0];
        IMManager im = ZalteriaSDK.getIMManager();
        String me = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        // each entry joins a number with the blocked flag, such as the number followed by true, so
        // the test can look for both the block and the unblock.
        List<String> heard = new CopyOnWriteArrayList<>();
        IMManager.BlockStateListener listener = new IMManager.BlockStateListener() {
            public void onBlockStateChanged(String number, boolean blocked) {
                heard.add(number + blocked);
            }

            // list changes are not recorded; only per-number changes matter here.
            public void onBlockListChanged() {
            }
        };
        im.registerBlockStateListener(listener);
        assertTrue(im.blockUserPhoneNumber(bob.number));
        eventually(() -> heard.contains(bob.number + true) && im.isPhoneNumberBlocked(bob.number));
        // while blocked, the peer sends a text and must get back a state event for that message
        // id.
        bob.send("op", "msg", "chat", me, "id", "bob-blocked", "message", new JSONObject().put("body", "let me in"));
        bob.next(e -> e.optString("ev").equals("state") && e.optString("id").equals("bob-blocked"));

        assertTrue(im.unblockUserPhoneNumber(bob.number));
        eventually(() -> heard.contains(bob.number + false) && !im.isPhoneNumberBlocked(bob.number));
        // the listener is removed once the unblock has been heard, and a text sent afterwards must
        // arrive.
        im.unregisterBlockStateListener(listener);
        bob.send("op", "msg", "chat", me, "id", "bob-free", "message", new JSONObject().put("body", "thanks"));
        received(bob, "thanks");
        // the text sent while blocked must still be absent once the later text is in the chat.
        assertEquals(null, message(chatWith(bob), "let me in"));
        bob.close();
    }

    @Test
    public void aSelfDestructingMessageIsGoneAfterItsTime() throws Throwable {
        ImPeer bob = users(1)[0];
        String me = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        bob.send("op", "msg", "chat", me, "id", "bob-secret", "message",
                new JSONObject().put("body", "secret").put("validFor", 1));
        ZKMessage secret = received(bob, "secret");
        assertEquals(1, secret.getValidFor());
        // deletion is scheduled by hand for the received message in its chat.
        SelfDestructManager.getInstance().scheduleDeletion(secret, chatWith(bob));
        // after half a second of main-looper time the message must still be there; after one more
        // second it must be gone.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(message(chatWith(bob), "secret") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        eventually(() -> message(chatWith(bob), "secret") == null);
        bob.close();
    }

    @Test
    public void anExportedBackupImportsBack() throws Throwable {
        ImPeer bob = users(1)[0];
        IMManager im = ZalteriaSDK.getIMManager();
        String me = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        bob.send("op", "msg", "chat", me, "id", "bob-keep", "message", new JSONObject().put("body", "keep me"));
        ZKMessage kept = received(bob, "keep me");

        LocalBackend.Result<String> exported = new LocalBackend.Result<>();
        // exports every chat with the password s3cret and all content; success records 0 and the
        // file path, while a partial result records its ordinal plus one, so even the first
        // ChatExportResult value yields a non-zero code.
        im.exportAllChats("s3cret", EnumSet.of(IMManager.ChatExportContentType.IncludeAll),
                new Callbacks.PartialCallback<String, IMManager.ChatExportResult>() {
                    public void onSuccess(String path) {
                        exported.set(0, path);
                    }

                    public void onPartial(IMManager.ChatExportResult result, String reason) {
                        exported.set(result.ordinal() + 1, null);
                    }
                });
        assertEquals(0, exported.code());
        // the kept message is deleted so that only the import can bring it back.
        chatWith(bob).deleteMessages(java.util.List.of(kept));
        eventually(() -> message(chatWith(bob), "keep me") == null);

        LocalBackend.Result<IMManager.ChatImportResult> imported = new LocalBackend.Result<>();
        // the exported file is imported with the same password; the result must be ImportSuccess
        // and the deleted text must reappear in the peer's chat.
        im.importChats(exported.value(), "s3cret", r -> imported.set(0, r));
        assertEquals(IMManager.ChatImportResult.ImportSuccess, imported.value());
        assertEquals("keep me", received(bob, "keep me").getBody());
        bob.close();
    }

    @Test
    public void theChatListShowsTheUnreadCount() throws Throwable {
        ImPeer bob = users(1)[0];
        String me = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        // a plain activity supplies the context for building the menu intent.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Activity chats = open(MainMenuItemsActivity.class, MainMenuItemsActivity.getMainMenuItemIntent(home, 5));
        ListView list = chats.findViewById(R.id.recentcall_listView);
        bob.send("op", "msg", "chat", me, "id", "bob-one", "message", new JSONObject().put("body", "one"));
        // the first text must raise the chat's badge to 1 before the second is sent.
        eventually(() -> chatWith(bob) != null && chatWith(bob).getBadge() == 1);
        bob.send("op", "msg", "chat", me, "id", "bob-two", "message", new JSONObject().put("body", "two"));
        // after the second text the list must hold one row whose unread counter reads 2.
        eventually(() -> list.getAdapter().getCount() == 1
                && "2".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.unread)).getText().toString()));
        // a freshly built row must show the latest text with its unread counter visible.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("two", ((TextView) row.findViewById(R.id.chat_message)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread).getVisibility());
        // a finger on a row opens the chat (the swipeable list finds the row's front view)
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // the touch lands 10 pixels in from the list's left edge and halfway down its first row:
        // for a list at y 100 with a first row ending at 80, y is 140.
        float y = at[1] + list.getChildAt(0).getBottom() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the down event is stamped 0 ms and the up
            // event 50 ms.
            MotionEvent touch = MotionEvent.obtain(0, 50 * action, action, at[0] + 10, y, 0);
            // subtracting the list's screen position leaves x at 10 and y at half the first row's
            // height, in the list's own coordinates.
            touch.offsetLocation(-at[0], -at[1]);
            list.dispatchTouchEvent(touch);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the tap must have started ConversationActivity from the chat list screen.
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(chats).getNextStartedActivity().getComponent().getClassName());
        bob.close();
    }

    @Test
    public void smsAndVoiceMailInboxesOpenOnTheActiveProfile() {
        users(0);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // each pair holds a menu item number and the id of the list that screen must show; each
        // list must end up with an adapter and no rows.
        for (int[] screen : new int[][] {{27, R.id.sms_call_listView}, {28, R.id.voice_mail_listView}}) {
            ListView list = open(MainMenuItemsActivity.class,
                    MainMenuItemsActivity.getMainMenuItemIntent(home, screen[0])).findViewById(screen[1]);
            eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
        }
    }

    @Test
    public void typingIsShownBothWays() throws Throwable {
        ImPeer bob = users(1)[0];
        IMManager im = ZalteriaSDK.getIMManager();
        Chat chat = im.getChatById(im.composeChatWithParticipantId(bob.number));
        chat.sendComposingChatState();
        String me = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        // a composing state must reach the peer as an active typing event from the device's
        // registered number.
        assertEquals(me, bob.next(e -> e.optString("ev").equals("typing") && e.optBoolean("active")).getString("from"));
        bob.send("op", "typing", "chat", me, "active", true);
        // the peer's active typing must put its number among the chat's typing users, and inactive
        // typing must empty them again.
        eventually(() -> IMTypingCacher.getInstance().getTpingUser(chat.getId()) != null
                && IMTypingCacher.getInstance().getTpingUser(chat.getId()).contains(bob.number));
        bob.send("op", "typing", "chat", me, "active", false);
        eventually(() -> IMTypingCacher.getInstance().getTpingUser(chat.getId()).isEmpty());
        bob.close();
    }

    @Test
    public void theConversationScreenSendsTextAndShowsTheReply() throws Throwable {
        ImPeer bob = users(1)[0];
        long pk = ZalteriaSDK.getIMManager().composeChatWithParticipantId(bob.number);
        Activity a = open(ConversationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ConversationActivity.class).putExtras(ConversationFragment.getBundle(pk, false)));
        ((EditText) a.findViewById(R.id.text_editor)).setText("from the screen");
        // text typed into the editor and sent with the button must reach the peer as a msg event.
        a.findViewById(R.id.send_button).performClick();
        JSONObject got = bob.next(e -> e.optString("ev").equals("msg"));
        assertEquals("from the screen", got.getJSONObject("message").getString("body"));
        String me = got.getString("chat");
        // a read receipt for the sent message is followed by a reply from the peer.
        bob.send("op", "receipt", "chat", me, "id", got.get("id"), "archive", got.get("archive"), "state", 3);
        bob.send("op", "msg", "chat", me, "id", "bob-screen", "message", new JSONObject().put("body", "seen it"));
        ListView list = a.findViewById(R.id.listview_message_detail);
        // the list must then hold three rows, with the reply in row 1 and row 0's status starting
        // with the read label.
        eventually(() -> list.getAdapter().getCount() == 3 && "seen it".equals(text(list, 1, R.id.message))
                && text(list, 0, R.id.time_status).startsWith(a.getString(R.string.MESSAGESTATE_read)));
        assertEquals("from the screen", text(list, 0, R.id.message));
        // the sent message's bubble, with no background, is drawn by its own onDraw: its parent skips that when willNotDraw
        assertFalse(list.getChildAt(0).findViewById(R.id.mainLayout).willNotDraw());
        bob.close();
    }

    private static String text(ListView list, int row, int id) {
        // builds a fresh view for the row from the adapter and returns the text of one of its
        // TextViews.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void anIncomingMessageOutsideItsConversationIsNotified() throws Throwable {
        ImPeer bob = users(1)[0];
        String me = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        // the text arrives while no conversation screen is open.
        bob.send("op", "msg", "chat", me, "id", "bob-note", "message", new JSONObject().put("body", "ping"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // notification 35 must exist and read the sender's full number, a colon and a space, then
        // the body.
        eventually(() -> shadowOf(manager).getNotification(35) != null && (bob.number + ": ping").equals(
                String.valueOf(shadowOf(manager).getNotification(35).extras.getCharSequence(Notification.EXTRA_TEXT))));
        // keeps the last broadcast with the badge update action; get throws if none was sent.
        Intent badge = LocalBackend.broadcasts().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((x, y) -> y).get();
        // the badge count must be 1; -1 is only the default for a missing extra.
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        bob.close();
    }
}
