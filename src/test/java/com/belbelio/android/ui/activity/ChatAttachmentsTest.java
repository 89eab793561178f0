package com.belbelio.android.ui.activity;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.LocalBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest {

    @BeforeClass
    public static void servers() {
        LocalBackend.server();
    }

    /** the rows a card screen shows: number, call price and SMS price, one line each */
    private static String rows(VCFDetailActivity screen) {
        LinearLayout rows = screen.findViewById(R.id.contact_detail_dynamic_layout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[] {R.id.contact_detail_row_number_textview, R.id.call_price, R.id.msg_price}) {
                text.append(((TextView) rows.getChildAt(i).findViewById(id)).getText()).append(id == R.id.msg_price ? "\n" : " | ");
            }
        }
        return text.toString();
    }

    /** the card screen as the conversation opens a received card */
    private static VCFDetailActivity openCard(File card) {
        VCFDetailActivity screen = Robolectric.buildActivity(VCFDetailActivity.class,
                new Intent().putExtras(VCFDetailFragment.getBundle(card.getPath()))).setup().get();
        eventually(() -> !rows(screen).isEmpty());
        return screen;
    }

    /** a received card shows its numbers with call and SMS prices and goes to the contacts app to be saved */
    @Test
    public void receivedCardIsSavedAsContact() throws Exception {
        LocalBackend.startSdk();
        LocalBackend.signUp();
        DeviceContacts.install();
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mary.vcf");
        Files.writeString(card.toPath(), "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Kila;Mary;;;\r\nFN:Mary Kila\r\n"
                + "TEL;CELL:+67571234567\r\nTEL;HOME:+6753211234\r\nEND:VCARD\r\n");
        VCFDetailActivity screen = openCard(card);
        eventually(() -> rows(screen).split("\n").length == 2);
        assertEquals("Mary Kila", ((TextView) screen.findViewById(R.id.contact_detail_contact_nametv)).getText().toString());
        String[] rows = rows(screen).split("\n");
        assertTrue(rows[0], rows[0].matches("\\+67571234567 \\| .*\\d.* \\| .*\\d.*"));
        assertTrue(rows[1], rows[1].matches("\\+6753211234 \\| .*\\d.* \\| .*\\d.*"));

        screen.findViewById(R.id.save_btn).performClick();
        Intent save = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, save.getAction());
        assertEquals("text/x-vcard", save.getType());
        assertEquals(Uri.fromFile(card), save.getData());
    }
}
