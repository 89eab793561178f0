/*
 * Exports a chat through the backup screen, empties the chat store and imports the file back,
 * checking that the message and its read time return. It then shows that a Drive import without a
 * Google account stops at Google sign-in. The helpers find a message by scanning the latest
 * messages of each sender type in the chat with a number. FileProvider's static root cache is
 * cleared so the shared URI is built for this test's data folder.
 */
package com.belbelio.android.ui;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ImportExportFragment;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatBackupTest {

    @BeforeClass
    public static void backend() {
        LocalBackend.server();
    }

    /**
     * FileProvider keeps each authority's roots in a static cache; under Robolectric every test
     * has its own data folder, so roots cached by an earlier test would point elsewhere
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // The cache is a static field, so it is read with a null owner object.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** the message with this text in my chat with this number, or null */
    private static ZKMessage message(String number, String body) {
        IMManager im = ZalteriaSDK.getIMManager();
        for (ZKMessage.SenderType t : ZKMessage.SenderType.values()) {
            // Only the latest 20 messages of each sender type are searched, so an older message
            // with the same text would not be found.
            for (ZKMessage m : im.getChatById(im.composeChatWithParticipantId("+" + number)).getLatestMessages(t, 20)) {
                if (body.equals(m.getBody())) return m;
            }
        }
        return null;
    }

    /** whether my chat with this number holds a message with this text */
    private static boolean holds(String number, String body) {
        return message(number, body) != null;
    }

    @Test
    public void anExportedBackupImportsBackIntoAnEmptyChatListAndDriveStopsAtGoogleSignIn() throws Throwable {
        LocalBackend.startSdk();
        // The second sign-up is the account the message is sent from; bob only receives it.
        String bob = LocalBackend.signUp();
        LocalBackend.signUp();
        IMManager im = ZalteriaSDK.getIMManager();
        // The chat is used only once the IM connection is up.
        eventually(im::hasIMConnection);
        Chat chat = im.getChatById(im.composeChatWithParticipantId("+" + bob));
        chat.sendMessage("keep this one");
        eventually(() -> holds(bob, "keep this one"));
        ZKMessage read = message(bob, "keep this one");
        read.beginToRead();
        // For example, 12345 ms becomes 12000 ms, the value the import is expected to restore.
        long readAt = read.getReadBeginTimestamp() / 1000 * 1000; // a backup keeps times to the second

        // Cleared before the screen is built, since the export shares its file through
        // FileProvider.
        forgetFileProviderRoots();
        FragmentActivity screen = Robolectric.buildActivity(SimpleDefaultActivity.class,
                SimpleDefaultActivity.getIntent(Robolectric.buildActivity(Activity.class).get(), 44)).setup().get();
        screen.findViewById(R.id.export_chats).performClick();
        // Picks the first of the export dialog's choices; the chooser is started later, hence the
        // polling below.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity shadow = shadowOf(screen);
        // A one-slot array lets the lambda hand the started intent out of the wait.
        Intent[] chooser = new Intent[1];
        eventually(() -> (chooser[0] = shadow.getNextStartedActivity()) != null);
        // The chooser wraps the share intent, whose stream extra is the backup file's URI.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri backup = share.getParcelableExtra(Intent.EXTRA_STREAM);

        IMChatDAO.getInstance().deleteAllChat(); // the chat store of an empty install
        // Confirms the message is really gone, so finding it again afterwards can only come from
        // the import.
        eventually(() -> !holds(bob, "keep this one"));
        Fragment page = screen.getSupportFragmentManager().getFragments().get(0);
        // The backup URI reaches the first fragment as the result of request 1004, as if a file
        // had been picked.
        page.onActivityResult(1004, Activity.RESULT_OK, new Intent().setData(backup));
        eventually(() -> holds(bob, "keep this one"));
        // The read time survives the round trip, at second precision.
        assertEquals(readAt, message(bob, "keep this one").getReadBeginTimestamp());
        eventually(() -> screen.getString(R.string.BACKUP_successfully_imported).equals(ShadowToast.getTextOfLatestToast()));

        // Drive: no Google account here, so import asks Google sign-in first; its failure is only logged
        screen.findViewById(R.id.import_chats).performClick();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        // With no Google account, the import button starts the sign-in screen instead of reading
        // Drive.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // The null result carries no account, so the backup e-mail stays unselected.
        page.onActivityResult(1003, Activity.RESULT_OK, null); // sign-in and import, answered without an account
        // Runs what that result posted to the main looper before the label is read.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.BACKUP_backup_email_not_selected),
                ((TextView) screen.findViewById(R.id.backupEmail)).getText().toString());
    }
}
