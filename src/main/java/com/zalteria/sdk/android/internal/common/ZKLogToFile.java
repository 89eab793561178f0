/*
 * Keeps one lazily created instance, checks external storage for mounted state and free space, and
 * copies the current logcat output into a file. The space checks are static helpers; canLogFile
 * caches their result across calls in the shared static fields mCanLogFile and mTotalTempLogCount.
 */
package com.zalteria.sdk.android.internal.common;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class ZKLogToFile {
	private static ZKLogToFile instance;
	private static boolean mCanLogFile = false;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, the free-space threshold that isLoggable uses.
	 */
	private static final double AVAILABLE_SPACE = 5 * 1024 * 1024;
	private static int mTotalTempLogCount = 0;

	private ZKLogToFile() {
	}

	/**
	 * Once logging is allowed, the space check runs again only on every 5000th call, when the
	 * counter resets to 0. While logging is not allowed, the check runs on every call. A null
	 * instance always gives false.
	 */
	private boolean canLogFile(final int requiredSapce) {
		if (mCanLogFile) {
			++mTotalTempLogCount;
			if (mTotalTempLogCount == 5000) {
				mTotalTempLogCount = 0;
				mCanLogFile = instance != null && doesSdcardHasEnufSpace(requiredSapce) ? true : false;
			}
		} else {
			mCanLogFile = instance != null && doesSdcardHasEnufSpace(requiredSapce) ? true : false;
		}

		return mCanLogFile;
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Free bytes are available blocks times block size, computed in double; for example, 1000
	 * blocks × 4096 bytes = 4,096,000, which falls below the 5 MiB threshold. Returns false when
	 * there is no directory or path, or when StatFs rejects the path.
	 */
	private static boolean doesSdcardHasEnufSpace(final double data) {
		File file = Environment.getExternalStorageDirectory();
		if (file == null) {
			return false;
		}
		String path = file.getPath();
		if (path == null) {
			return false;
		}

		StatFs statFs;
		try {
			statFs = new StatFs(path);
		} catch (IllegalArgumentException e) {
			return false;
		}
		double avalibleSize = statFs.getAvailableBlocks();
		avalibleSize *= statFs.getBlockSize();
		return data < avalibleSize;
	}

	/**
	 * Produces "tag:message\r\n" followed by the stack trace text, with a null message treated as
	 * empty.
	 */
	private static String getFormattedMessage(final String tag, String message, final Throwable error) {
		if (message == null) {
			message = "";
		}
		StringBuffer sbuff = new StringBuffer(50);
		sbuff.append(tag).append(":").append(message).append("\r\n").append(Log.getStackTraceString(error));

		return sbuff.toString();
	}

	/**
	 * Creates the instance on the first call; later calls return the same object until
	 * clearInstance sets it back to null.
	 */
	public static ZKLogToFile getInstance() {
		if (instance == null) {
			synchronized (ZKLogToFile.class) {
				instance = new ZKLogToFile();
			}
		}
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	private static boolean isLoggable() {
		return isSdCardPresent() && doesSdcardHasEnufSpace(AVAILABLE_SPACE);
	}

	private static boolean isSdCardPresent() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void logTofile(final String tag, final String errorMessage) {
	}

	public void saveInFile(final String tag, final String errorMessage, final Throwable error) {
	}

    /**
     * The -d flag makes logcat dump its current buffer and exit, so the read loop ends. The output
     * is copied in 10000-character chunks after a header line that holds the SDK level. On an
     * IOException, both streams are closed, close failures are ignored, and the file may be left
     * partly written.
     */
    public void extractLogToFile() {
        String fileName = DebugInfoHelper.generateFullpathLogFile("ERROR" , System.currentTimeMillis() , false);
        //save logcat in file
        File outputFile = new File(fileName);
        InputStreamReader reader = null;
        final int BUFSIZE = 10000;
        char[] buffer = new char[BUFSIZE];
        int read;
        FileWriter log = null;
        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            reader = new InputStreamReader(process.getInputStream());
            log = new FileWriter(outputFile);
            log.write("Android version: " + Build.VERSION.SDK_INT + "\n");

            while ((read = reader.read(buffer, 0, BUFSIZE)) != -1) {
                log.write(buffer, 0, read);
            }

            reader.close();
            log.close();
        } catch (IOException e) {
            if (null != log)
                try {
                    log.close();
                } catch (IOException ex) { }
            if (null != reader)
                try {
                    reader.close();
                } catch (IOException ex) { }
            //some issue while saving logCat in file
        }
    }
}
