package com.zalteria.sdk.android.internal.media;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import java.io.File;

/**
 * MediaHandler will control all media related actions like
 * storing and moving around files.
 */
public class AttachmentMediaHandler extends BaseMediaHandler {
	/** Field DBG. */
	private static final boolean DBG = false;
	/**
	 * Indicating the logging TAG string.
	 */
	private static final String TAG = "AttachmentMediaHandler";

	/** singleton. */
	private static AttachmentMediaHandler mInstance;

	/**
	 * Instantiates a new attachment media handler.
	 */
	private AttachmentMediaHandler() {
		// another one can't create an instance
	}

	/**
	 * Gets the single available instance.
	 * @return mInstance
	 */
	public static AttachmentMediaHandler getInstance() {
		// Created lazily on the first call and reused after that.
		if (mInstance == null) {
			mInstance = new AttachmentMediaHandler();
		}
		return mInstance;
	}

	/**
	 * Decrypt image.
	 * 
	 * @param imageName
	 *            the image name
	 * @param attType
	 *            the att type
	 * @param encryptionKey
	 *            the encryption key
	 * @return the path of the decrypted file, or null if no encrypted file exists
	 */
	public String decryptImage(String imageName, ZKMessage.AttachmentType attType, String encryptionKey) {
		File tempDir;
		File encDir;
		// Decrypted copies live in the type's temp folder and encrypted files in its enc folder.
		// An existing temp copy is returned without decrypting again.
		tempDir = new File(ZKFileUtil.getEncTempFilePath(attType));
		encDir = new File(ZKFileUtil.getEncFilePath(attType));
		return decryptFile(encDir, tempDir, imageName, encryptionKey);
	}

	/**
	 * fromPath is a file name joined under the type's enc folder, not a full path. The decrypted
	 * copy goes into the toPath directory.
	 */
	public String decryptMediaInPath(String fromPath, String toPath, ZKMessage.AttachmentType attType, String encryptionKey) {
		File tempPath = null;
		File encPath = null;
		tempPath = new File(toPath);
		encPath = new File(ZKFileUtil.getEncFilePath(attType));
		String fileName = fromPath + ZKFileUtil.getFileExtension(attType);
		return decryptFile(encPath, tempPath, fileName, encryptionKey);
	}

	/**
	 * Decrypt media thumb in path.
	 * 
	 * @param fromPath
	 *            the from path
	 * @param toPath
	 *            the to path
	 * @param attType
	 *            the att type
	 * @param encryptionKey
	 *            the encryption key
	 * @return the string
	 */
	public String decryptMediaThumbInPath(String fromPath, String toPath, ZKMessage.AttachmentType attType, String encryptionKey) {
		File tempPath = null;
		File encPath = null;
		tempPath = new File(toPath);
		// Thumbnails are read from the manager's encrypted thumbnail folder, not from the per-type
		// enc folder.
		encPath = new File(ZKIMManagerImpl.getInstance().getEncThumbnailFolder());
		String fileName = fromPath + ZKFileUtil.getFileExtension(attType);
		return decryptFile(encPath, tempPath, fileName, encryptionKey);
	}

	/**
	 * Encrypt from temp.
	 * 
	 * @param encryptionKey
	 *            the encryption key
	 * @param fileName
	 *            the file name
	 * @param attType
	 *            the att type
	 */
	public String encryptFromTemp(String encryptionKey, String fileName, ZKMessage.AttachmentType attType) {
		// Both values are folder paths. The file name is joined inside encryptFromTemp.
		String tempFile = ZKFileUtil.getEncTempFilePath(attType);
		String encFile = ZKFileUtil.getEncFilePath(attType);
		return encryptFromTemp(new File(tempFile), new File(encFile), fileName, encryptionKey);
	}

	/**
	 * Move enc file to path.
	 * 
	 * @param fileName
	 *            the file name
	 * @param toPath
	 *            the to path
	 * @param attType
	 *            the att type
	 * @param isThumb
	 *            the is thumb
	 */
	public void moveEncFileToPath(String fileName, String toPath, ZKMessage.AttachmentType attType, boolean isThumb) {
		// The source name carries the type's extension. The copy is named by the MD5 of the bare
		// fileName, so toPath must be a directory.
		String imageName = fileName + ZKFileUtil.getFileExtension(attType);
		File dstFile = new File(toPath);
		String subPathStr = isThumb ? ZKIMManagerImpl.getInstance().getEncThumbnailFolder() : ZKFileUtil.getEncFilePath(attType);
		File srcFile = new File(subPathStr, imageName);
		// Nothing is copied when the encrypted source is absent.
		if (!srcFile.exists()) {
			return;
		}
		dstFile = new File(dstFile, SimpleCrypto.md5(fileName));
		FileUtils.copyFile(srcFile.getPath(), dstFile.getPath());
	}

	/**
	 * Move file to enc folders.
	 * 
	 * @param fileName
	 *            the file name
	 * @param srcDir
	 *            the src dir
	 * @param attType
	 *            the att type
	 * @param isThumb
	 *            the is thumb
	 */
	public void moveFileToEncFolders(String fileName, File srcDir, ZKMessage.AttachmentType attType, boolean isThumb) {
		String subPathStr = isThumb ? ZKIMManagerImpl.getInstance().getEncThumbnailFolder() : ZKFileUtil.getEncFilePath(attType);
		File enc_subPath = new File(subPathStr);
		String image = fileName + ZKFileUtil.getFileExtension(attType);
		File dstFile = new File(enc_subPath, image);
		// An existing destination is kept. In that case the source is not moved.
		if (dstFile.exists()) {
			return;
		}
		FileUtils.moveFile(srcDir.getPath(), dstFile.getPath());
	}
}
