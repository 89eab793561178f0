package com.belbelio.android.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.BezelImageView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactsManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads contact photos into avatar views: the address book's thumbnail first, then the avatar the
 * SDK keeps for app users. A missing contact, an id below 1 or no photo at all leaves the default
 * thumbnail.
 */
public class ContactImageLoader extends ImageFetcher {

    public ContactImageLoader(final Context context, final int imageSize) {
        super(context, imageSize);
        setLoadingImage(R.drawable.contact_default_thumbnail);
    }

    /**
     * position is the caller's row or participant index; the photo depends on the contact alone.
     */
    public void loadImage(final Contact contact, final BezelImageView imageView, final int position) {
        if (contact == null || contact.getContactId() <= 0) {
            load(null, imageView, null);
            return;
        }
        load("contact:" + contact.getContactId(), imageView, () -> decodeContactPhoto(contact));
    }

    public void loadImage(final long contactId, final BezelImageView imageView, final int position) {
        final Contact contact = new Contact();
        contact.setContactId(contactId);
        loadImage(contact, imageView, position);
    }

    private Bitmap decodeContactPhoto(final Contact contact) throws IOException {
        final InputStream in = VykeUtils.getContactPhotoStream(contact.getContactId(), true);
        if (in != null) {
            try {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    return bitmap;
                }
            } finally {
                in.close();
            }
        }
        // The SDK returns a path only once the avatar is downloaded; it starts the download
        // otherwise, and a later load finds it.
        final ContactsManager contactsManager = ZalteriaSDK.getContactsManager();
        final String avatarPath = contactsManager == null ? null : contactsManager.getContactThumbnail(contact);
        return decodeSampledFile(avatarPath, mImageSize);
    }
}
