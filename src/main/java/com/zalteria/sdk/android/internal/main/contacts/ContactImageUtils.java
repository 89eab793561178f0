/*
 * Starts profile image downloads for contacts and reports finished thumbnails back to a callback.
 * A contact id is resolved through ZalteriaConnectionDAO to a connection record. That record's
 * profile image name forms the download path, and its number plus that path forms the progress
 * key. Requests whose key ZKAmazonS3Manager reports as in progress are dropped, and the rest go to
 * ProfileImageHandler. For thumbnails, a listener registered with ProfileSyncListener waits for
 * the matching transfer, then reads the bitmap from ContactImageCache.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.graphics.Bitmap;

import com.zalteria.sdk.android.Callbacks.ResultCallback;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ProfileSyncListener;

import java.util.ArrayList;

public final class ContactImageUtils {

	private static final String TAG = "ContactImageUtils";
	private static volatile ContactImageUtils mInstance = null;
	private static final boolean DEG = false;

	/**
	 * Lazily creates the one instance on the first call and returns it afterwards.
	 */
	public static ContactImageUtils getInstance() {
		if (mInstance == null)
			mInstance = new ContactImageUtils();
		return mInstance;
	}

	private ContactImageUtils() {
	}

	/**
	 * True when ZKAmazonS3Manager reports a transfer in progress for the key, which callers build
	 * as phone number followed by image path.
	 */
	private boolean isImageOnQueue(String phoneNumber, long time) {
		return ZKAmazonS3Manager.getInstance().isOnProgress(phoneNumber);
	}

	/**
	 * Requests the full-size avatar; returns silently when no connection record exists or the same
	 * key is already downloading.
	 */
	public void downloadContactImageForContactId(long contactIdToDownload) {
		FreephooConnection freeZalteriaConnection = ZalteriaConnectionDAO.getInstance().getFreeZalteriaConnection(contactIdToDownload);
		if (freeZalteriaConnection == null)
			return;

		String imageUrl = "Profile/Avatar/Original/" + freeZalteriaConnection.profileImage;
		long timeReceived = System.currentTimeMillis();

		if (isImageOnQueue(freeZalteriaConnection.number + imageUrl, timeReceived))
			return;

		downloadContactImageForNumber(freeZalteriaConnection.number, imageUrl, timeReceived);
	}

	public void downloadContactImageForNumber(String phoneNumber,
			String imageUrl, long timeReceived) {
		downloadContactImageForNumber(phoneNumber, imageUrl, false, timeReceived);
	}

	/**
	 * The callback gets null when no connection record exists. It gets nothing when an identical
	 * download is already in progress, because the method returns before any listener is
	 * registered.
	 */
	public void downloadContactThumbnailForContactId(ResultCallback<Bitmap> callback, long contactIdToDownload, boolean isThumbnail) {
		FreephooConnection freeZalteriaConnection = ZalteriaConnectionDAO.getInstance().getFreeZalteriaConnection(contactIdToDownload);
		if (freeZalteriaConnection == null) {
			if (callback != null)
				callback.onResult(null);
			return;
		}

		String imageUrl = isThumbnail ? BaseMediaHandler.getThumbnailAvatarPath() + freeZalteriaConnection.profileImage : BaseMediaHandler.getOriginalAvatarPath() + freeZalteriaConnection.profileImage;
		long timeReceived = System.currentTimeMillis();

		if (isImageOnQueue(freeZalteriaConnection.number + imageUrl, timeReceived))
			return;

		// The listener is registered before the download is requested, and its key uses the same
		// number-plus-path form as the progress check.
		OnAttachmentLoadListener attachmentLoadListener = new OnAttachmentLoadListener(contactIdToDownload, freeZalteriaConnection.number + imageUrl, callback);
		ProfileSyncListener.getInstance().registerProfileImageTransferListListener(attachmentLoadListener);

		downloadContactImageForNumber(freeZalteriaConnection.number, imageUrl, isThumbnail, timeReceived);

	}

	/**
	 * Replays each failed download entry from the queue as a full-size request with its stored
	 * timestamp; a null list does nothing.
	 */
	public void retryAllFailedOperation() {
		ArrayList<ContactImageQueueDAO.ContactImageQueue> allFailedItems = ContactImageQueueDAO.getInstance().getAllFailedItems(ContactImageQueueDAO.TYPE_DOWNLOAD);
		if (allFailedItems != null) {
			for (ContactImageQueueDAO.ContactImageQueue item : allFailedItems) {
				downloadContactImageForNumber(item.phoneNumber, item.imageUrl, item.timestamp);
			}
		}
	}

	/**
	 * For a full-size request already in progress, the queued download row for the number is
	 * deleted and its transfer cancelled before the new request is handed on. Thumbnail requests
	 * never cancel anything.
	 */
	public void downloadContactImageForNumber(String phoneNumber, String imageUrl, boolean isThumbnail, long timeReceived) {
		if (isImageOnQueue(phoneNumber + imageUrl, timeReceived) && isThumbnail == false) {
			ContactImageQueueDAO.getInstance().deleteFromImageQueue(phoneNumber, ContactImageQueueDAO.TYPE_DOWNLOAD);
			ZKAmazonS3Manager.getInstance().cancelTransfer(phoneNumber);
		}

		ProfileImageHandler.getInstance().downloadContactImageForNumber(phoneNumber, imageUrl, isThumbnail, timeReceived);
	}

	/**
	 * Delivers the downloaded contact image to the callback once its transfer ends.
	 */
	class OnAttachmentLoadListener implements FileTransferListener {
		public OnAttachmentLoadListener(long contactId, String key, ResultCallback<Bitmap> callback) {
			this.mKey = key;
			this.callback = callback;
			this.mContactId = contactId;
		}

		private long mContactId;
		private String mKey;
		private ResultCallback<Bitmap> callback;

		@Override
		public void onFileTransferStarted(FileTransfer operation) {
		}

		@Override
		public void onFileTransferProgress(FileTransfer operation) {
		}

		@Override
		public void onFileTransferComplete(FileTransfer operation) {
			String uniqueId = operation.getUniqueId();

			// Matches when the stored key equals the transfer's unique id followed by its URL. The
			// callback then gets the thumbnail from ContactImageCache, which may be null.
			if (mKey.equals(uniqueId + operation.getUrl())) {
				if (callback != null)
					callback.onResult(ContactImageCache.getInstance().getContactImageAsBitmap(mContactId, true));
			}
		}

		@Override
		public void onFileTransferFail(FileTransfer operation, ZKFileTransferException exception) {
			String uniqueId = operation.getUniqueId();

			// A failure whose unique id equals the stored key reports null to the callback.
			if (mKey.equals(uniqueId)) {
				if (callback != null)
					callback.onResult(null);
			}
		}
	}
}
