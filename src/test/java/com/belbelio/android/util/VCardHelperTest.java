package com.belbelio.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.belbelio.android.model.ContactEntry;
import com.zalteria.sdk.android.LocalBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VCardHelperTest {

    @BeforeClass
    public static void servers() {
        LocalBackend.server();
    }

    /** a received card gives its name, numbers and embedded photo (as the Base64 the card screen decodes) */
    @Test
    public void parsesReceivedCard() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mary.vcf");
        Files.writeString(card.toPath(), "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Kila;Mary;;;\r\nFN:Mary Kila\r\n"
                + "TEL;CELL:+67571234567\r\nTEL;HOME:+6753211234\r\nPHOTO;ENCODING=BASE64;JPEG:"
                + Base64.encodeToString(jpeg, Base64.NO_WRAP) + "\r\n\r\nEND:VCARD\r\n");
        ContactEntry entry = VCardHelper.parseVCard(card.getPath());
        assertEquals("Mary Kila", entry.name);
        assertEquals(Arrays.asList("+67571234567", "+6753211234"), entry.aliases);
        assertArrayEquals(jpeg, Base64.decode(entry.number, Base64.DEFAULT));
    }
}
