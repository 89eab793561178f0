package com.zalteria.sdk.android.internal.service.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * This class is used for managing directories in external and internal
 * storages.
 * 
 * 
 */
public class DirectoryUtil {
	/**
	 * Folder name placed under the internal or external storage root; every user directory lives
	 * beneath it.
	 */
	private String APP_NAME = "Zalteria";
	private Context context;
	private static final boolean DBG = false;
	private static DirectoryUtil instance;

	private DirectoryUtil(Context context) {
		this.context = context;
	}

	/**
	 * Singleton getter.
	 * 
	 * @return singleton instance of DirectoryUtil
	 */
	public static DirectoryUtil getInstance(Context context) {
		// The first caller's Context is kept for the life of the process, and contexts passed on
		// later calls are ignored.
		if (instance == null) {
			instance = new DirectoryUtil(context);
		}
		return instance;
	}

	private String getAPPDirectoryFromInternalStorage() {
		// Always ends with "/", e.g. "<filesDir>/Zalteria/", so callers can append a user name
		// directly.
		return context.getFilesDir() + "/" + APP_NAME + "/";
	}

	/**
	 * Verify whether external memory is available.
	 * 
	 * @return true if external memory is available.
	 */
	private boolean checkExternalStorageAvailable() {
		boolean mExternalStorageAvailable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}

	/**
	 * Verify whether external memory is writable.
	 * 
	 * @return true if external memory is writable.
	 */
	private boolean checkExternalStorageWritable() {
		boolean mExternalStorageWritable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWritable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageWritable = false;
		}
		return mExternalStorageWritable;
	}

	/**
	 * Gives the storage directory of the given user, on external storage if it
	 * is writable, otherwise on internal storage.
	 * 
	 * @param username
	 * @return returns the directory path. Path ends with "/".
	 */
	private String getStorageDirectory(String username) {
		String path = "";
		// Read-only external media counts as available but fails the writable check, so it falls
		// back to internal storage like unmounted media.
		boolean mExternalStorageAvailable = checkExternalStorageAvailable();

		if (mExternalStorageAvailable) {
			// We can read and write the media
			boolean mExternalStorageWriteable = checkExternalStorageWritable();
			if (mExternalStorageWriteable) {
				File directory = Environment.getExternalStorageDirectory();
				path = directory.getPath() + "/" + APP_NAME + "/";
			} else {
				path = getAPPDirectoryFromInternalStorage();
			}
		} else {
			path = getAPPDirectoryFromInternalStorage();
		}
		// The username is appended as given. With external root "/sdcard" and user "u1" the result
		// is "/sdcard/Zalteria/u1/".
		path += username + "/";
		return path;

	}

	/**
	 * Returns dir whether or not mkdirs succeeded, because its result is not checked.
	 */
	private String verifyAndCreateDir(String dir) {
		File dirCheck = new File(dir);
		if (!dirCheck.isDirectory()) // directory didn't exists ,create a new
										// one
		{
			dirCheck.mkdirs();
		}
		return dir;
	}

	public boolean createDirectory(String path) {

		File dirCheck = new File(path);
		if (!dirCheck.isDirectory()) // directory didn't exists ,create a new
										// one
		{
			dirCheck.mkdirs();
		}
		// True whenever something exists at path, even a plain file.
		if (dirCheck.exists())
			return true;
		return false;
	}

	/**
	 * Create a new directory for the user.
	 * 
	 * @param username
	 *            name of user.
	 * @return path of the application directory.
	 */
	public String createUserDirectory(String username) {
		String path = getStorageDirectory(username);
		return verifyAndCreateDir(path);
	}

	/**
	 * Deletes the file from the user's directory if it exists.
	 * 
	 * @param username
	 *            username of the user.
	 * @param fileName
	 *            file to be deleted.
	 * @return true if the file existed.
	 */

	public boolean deleteDirectory(String username, String fileName) {
		String path = getStorageDirectory(username);
		File f = new File(path, fileName);
		// The result reports whether the entry existed, not whether delete succeeded. A non-empty
		// directory is not removed.
		boolean exists = f.exists();
		if (exists) {
			f.delete();
		}
		return exists;
	}

	/**
	 * Reads a file for specified user and file name and returns it's content.
	 * 
	 * @param username
	 *            username for the folder
	 * @param fileName
	 *            filename which needs to read.
	 * @return contents of the file name.
	 */
	public String readMessagesFile(String username, String fileName) {
		String path = getStorageDirectory(username);
		File f = new File(path, fileName);

		StringBuffer fileContents = new StringBuffer();

		try {
			FileInputStream fin = new FileInputStream(f);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
			String line;
			// readLine drops line terminators, so lines are joined with no separator. A missing
			// file or a read error returns whatever was read so far, possibly "".
			while ((line = reader.readLine()) != null) {
				fileContents.append(line);
			}

			fin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileContents.toString();
	}

	/**
	 * Stores the string as a file into the user's storage directory.
	 * 
	 * @param nameOfUser
	 * @param fileName
	 * @param messagesJsonString
	 * @throws IOException
	 */
	public void writeMessagesFileinStorage(String nameOfUser, String fileName, String messagesJsonString)
			throws IOException {
		String homeDir = getStorageDirectory(nameOfUser);
		File filePointer = new File(homeDir, fileName);
		// Throws FileNotFoundException if the user directory is missing, so call
		// createUserDirectory first. An existing file is overwritten, and IOExceptions while
		// writing are passed on to the caller.
		FileOutputStream fos = new FileOutputStream(filePointer);
		try {
			OutputStreamWriter outWriter = new OutputStreamWriter(fos);
			outWriter.write(messagesJsonString);
			outWriter.close();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
	}
}
