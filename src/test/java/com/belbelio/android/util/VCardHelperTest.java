/*
 * Exercises the vCard parse and export helpers against a hand-written card file and the fake
 * contacts provider. The first test writes a vCard 2.1 file into the app cache and parses it. The
 * second fills the provider with one contact holding 200 numbers, exports it by lookup key and
 * parses the result. That test therefore checks export and parse together.
 */
package com.belbelio.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.util.Base64;

import com.belbelio.android.model.ContactEntry;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.LocalBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Lines end in CRLF, and the Base64 photo sits on one line (NO_WRAP) followed by a blank
        // line, which is how a vCard 2.1 base64 value ends.
        Files.writeString(card.toPath(), "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Kila;Mary;;;\r\nFN:Mary Kila\r\n"
                + "TEL;CELL:+67571234567\r\nTEL;HOME:+6753211234\r\nPHOTO;ENCODING=BASE64;JPEG:"
                + Base64.encodeToString(jpeg, Base64.NO_WRAP) + "\r\n\r\nEND:VCARD\r\n");
        ContactEntry entry = VCardHelper.parseVCard(card.getPath());
        assertEquals("Mary Kila", entry.name);
        // Both TEL values come back in card order, whatever their CELL or HOME type.
        assertEquals(Arrays.asList("+67571234567", "+6753211234"), entry.aliases);
        // The photo is checked by decoding entry.number and comparing bytes with the original
        // array, not by comparing strings.
        assertArrayEquals(jpeg, Base64.decode(entry.number, Base64.DEFAULT));
    }

    /** a contact whose card is bigger than 4 KB (a business with many lines) is exported whole */
    @Test
    public void exportsWholeCardOfContactWithManyNumbers() {
        // Registers the fake provider, so the resolver inserts below and the export reach it.
        DeviceContacts.install();
        List<String> numbers = new ArrayList<>();
        numbers.add("+67571230000");
        // The returned raw contact id is also the contact id, because the provider makes each raw
        // contact its own contact.
        long id = DeviceContacts.add("Port Moresby", "Hospital", numbers.get(0));
        for (int i = 1; i < 200; i++) {
            // For i from 1 to 199 this gives "+67571231001" up to "+67571231199", so there are 200
            // numbers counting the first.
            numbers.add("+6757123" + (1000 + i));
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, numbers.get(i));
            // These are TYPE_WORK, so the provider writes them as VOICE, while the first number,
            // added as mobile, becomes CELL.
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        // "lookup" plus id matches the provider's lookup column (id 1 gives "lookup1").
        // exportContact's result is handed to parseVCard, which the first test calls with a file
        // path.
        ContactEntry entry = VCardHelper.parseVCard(VCardHelper.exportContact("lookup" + id));
        assertEquals("Port Moresby Hospital", entry.name);
        // All 200 numbers are expected in insertion order, since the provider emits phone rows
        // ordered by _id.
        assertEquals(numbers, entry.aliases);
    }
}
