/*
 * Reads vCard files from disk into contact entries, and writes a device contact out as a vCard
 * file. parseVCard and readFormattedName both load the whole file as UTF-8 text, parse it with
 * ez-vcard and use only the first card. The first builds a ContactEntry and the second returns
 * just the formatted name. exportContact goes the other way: it copies a contact's vCard from the
 * contacts provider into memory, writes it under a folder on external storage and returns that
 * file's path. Read and I/O failures are printed and become null or an empty string instead of
 * being thrown.
 */
package com.belbelio.android.util;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import com.jaltebex.VykeApplication;
import com.belbelio.android.model.ContactEntry;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCardHelper {

    /**
     * Maps a file path to a formatted name, and readFormattedName checks it before reading any
     * file; it is a plain static HashMap shared by every caller.
     */
    private static HashMap<String, String> nameCache = new HashMap<>();
    private static final String FORMATTED_NAME_KEY = "FN";
    private static final String TEL_KEY = "TEL";
    private static final String PHOTO_KEY = "PHOTO";

    /**
     * Returns null for an empty path, an unreadable file or text with no card. Otherwise it
     * returns an entry with the name, the phone texts as aliases and, when a photo carries inline
     * data, its Base64 text in number.
     */
    public static ContactEntry parseVCard(String filePath){
        if (TextUtils.isEmpty(filePath)){
            return null;
        }

        BufferedReader reader = null;
        String data = "";
        try{
            // readLine strips line endings and they are put back as \n, so CRLF files reach the
            // parser with LF endings.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null){
                data += line + "\n";
            }

            // The finally block closes the reader again; closing an already closed reader has no
            // further effect.
            reader.close();
        } catch (Exception e){
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // first() is null when the text holds no card; any cards after the first are ignored.
        VCard vcard = Ezvcard.parse(data).first();
        if (vcard == null) {
            return null;
        }

        // Attributes
        ContactEntry info = new ContactEntry();

        if (vcard.getFormattedName() != null) {
            info.name = vcard.getFormattedName().getValue();
        }

        List<Telephone> telephones = vcard.getTelephoneNumbers();
        ArrayList<String> aliases = new ArrayList<>();
        if (telephones != null) {

            for (int i = 0; i < telephones.size(); i ++) {
                Telephone number = telephones.get(i);
                // Numbers whose text form is null are skipped, so aliases holds only plain-text
                // numbers.
                if (number != null && number.getText() != null) {
                    aliases.add(number.getText());
                }
            }
        }
        // aliases is always set, even as an empty list, so it is never null after parsing.
        info.aliases = aliases;

        List<Photo> photos = vcard.getPhotos();
        if (photos != null) {
            for (Photo photo : photos) {
                byte[] content = photo.getData();
                // Photos without inline data, for example those given only by URL, are skipped.
                if (content == null) {
                    continue;
                }
                String photoEncoded = Base64.encodeToString(content, Base64.DEFAULT);
                // Each later photo that has data overwrites number, so the last one with data
                // wins.
                info.number = photoEncoded;
            }
        }

        return info;
    }

    /**
     * Reads and parses the file the same way as parseVCard but returns only the formatted name.
     * Each failure path here returns an empty string, not null.
     */
    public static String readFormattedName(String filePath) {
        if (TextUtils.isEmpty(filePath)){
            return "";
        }
        // A path already in the cache is answered without touching the file.
        if (nameCache.containsKey(filePath)) {
            return nameCache.get(filePath);
        }
        BufferedReader reader = null;
        String data = "";
        try{
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null){
                data += line + "\n";
            }

            reader.close();
        } catch (Exception e){
            e.printStackTrace();
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        VCard vcard = Ezvcard.parse(data).first();
        if (vcard == null) {
            return "";
        }
        if (vcard.getFormattedName() == null) {
            return "";
        }
        return vcard.getFormattedName().getValue();
    }

    /**
     * Returns the full path of the new .vcf file, or null when the provider gives no descriptor or
     * any step throws.
     */
    public static String exportContact(String contactID) {
        AssetFileDescriptor fd = null;
        FileOutputStream mOutputStream = null;
        // The folder is created directly under the external storage root.
        String VCARD_FOLDER_NAME = "Demo-vcard";

        // Construct vcard file name from the current time
        String mFileName = System.currentTimeMillis() + ".vcf";

        // create a vCard URI pointing to the contact
        Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contactID);

        try {
            ContentResolver contactContentResolver = VykeApplication.getInstance().getApplicationContext().getContentResolver();

            // get a file descriptor to the vcard
            fd = contactContentResolver.openAssetFileDescriptor(vcardUri, "r");
            // The resolver can return null instead of throwing, so this case is handled
            // separately.
            if (fd == null) {
                return null;
            }

            // create a stream from the file descriptor
            FileInputStream fis = fd.createInputStream();
            // The declared length is -1 when the provider does not know it, and then a 4096-byte
            // buffer is used. Reads repeat until the end of the stream; only the bytes read are
            // written.
            int declaredLength = (int) fd.getDeclaredLength();
            byte[] buf = new byte[declaredLength > 0 ? declaredLength : 4096];
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int read;
            while ((read = fis.read(buf)) != -1) {
                content.write(buf, 0, read);
            }
            fis.close();

            // The result is <external storage>/Demo-vcard/<current millis>.vcf, for example
            // .../Demo-vcard/123.vcf.
            String vCardRoot = Environment.getExternalStorageDirectory().toString() + File.separator + VCARD_FOLDER_NAME + File.separator;
            // create a folder to store the vCard
            File vCardfolder = new File(vCardRoot);
            if (!vCardfolder.exists()) {
                // If the folder still cannot be made, opening the output stream below throws, and
                // the method returns null.
                vCardfolder.mkdir();
            }

            // Write the contact to local vcard file
            mOutputStream = new FileOutputStream(vCardRoot + mFileName, true);
            // The stream opens in append mode, but the millisecond file name makes each export a
            // new file unless two exports share a millisecond.
            content.writeTo(mOutputStream);
            // Returning here still runs finally, which closes both the output stream and the
            // descriptor.
            return vCardRoot + mFileName;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mOutputStream != null){
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception has been caught and printed.
        return null;
    }

}
