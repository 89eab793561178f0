/*
 * Builds timestamped log file paths in a "logs" folder under the app's files directory and holds
 * the current SDK and SIP log paths in volatile static fields. A private helper searches a folder
 * for a file whose name starts with "native-" or "java-" plus a given tag. It returns that file's
 * path only if the timestamp in the name is less than two days old. generateFullpathLogFile needs
 * ZalteriaSDK's context to be set.
 */
package com.zalteria.sdk.android.internal.common;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class DebugInfoHelper {
    /**
     * Volatile so a path stored by a setter on one thread is seen by readers on other threads. The
     * field starts empty until a path is set.
     */
    private static volatile String mSdkLogFileFullpath = "";
    private static volatile String mSipLogFileFullpath = "";
    /**
     * Parses with the device's default time zone. An unparsable string returns 0, which makes the
     * age check below fail.
     */
    private static long convertDateIntoLongValue(String dateValue) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
            Date date = format.parse(dateValue);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * An empty or null tag gives "". A negative time falls back to now, while 0 is kept as given.
     * For tag "sdk" the result is <filesDir>/logs/sdk-<yyyy-MM-dd-HHmmss_SSS>.log.
     */
    public static String generateFullpathLogFile(final String tag,final long timeInMillis,final boolean isNativeCall){
        if(TextUtils.isEmpty(tag)){
            return "";
        }
        long fixedTimeInMillis = timeInMillis;
        if(fixedTimeInMillis < 0){
            fixedTimeInMillis = System.currentTimeMillis();
        }
        File logsDirectory = new File(ZalteriaSDK.getContext().getFilesDir(), "logs");
        // If the folder is missing and cannot be created, "" is returned, the same value as for an
        // empty tag.
        if (!logsDirectory.isDirectory() && !logsDirectory.mkdirs()) {
            return "";
        }
        SimpleDateFormat fmtDateTime = new SimpleDateFormat("yyyy-MM-dd-HHmmss_SSS", Locale.US);
        return logsDirectory.getAbsolutePath() + File.separator + tag + "-" + fmtDateTime.format(new Date(fixedTimeInMillis)) + ".log";
    }
    public static String getSdkLogFile(){
        return mSdkLogFileFullpath;
    }

    public static String getSipLogFile(){
        return mSipLogFileFullpath;
    }

    private static String isLastTwoDaysFileExits(
            String logsFolder, String dateRegExp,
            boolean isNative) {
        File logsDir = new File(logsFolder);
        if (!logsDir.isDirectory()) {
            return null;
        }
        File[] logFiles = logsDir.listFiles();
        if (logFiles == null || logFiles.length == 0) {
            return null;
        }
        //sorting by last modified date desc
        Arrays.sort(logFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
        // For example, isNative true with dateRegExp "x" gives "native-x-". Names are matched by
        // this prefix only.
        String fileTag = (isNative ? "native-" : "java-") + dateRegExp + "-";

        File latestFile = null;
        for (int i = 0; i < logFiles.length; i++) {
            File fileItem = logFiles[i];
            if (fileItem == null) {
                continue;
            }
            String name = fileItem.getName();
            if (!name.startsWith(fileTag)) {
                continue;
            }
            latestFile = fileItem;
        }
        if(latestFile == null) {
            return null;
        }
        String name = latestFile.getName();
        // Stripping the prefix and ".log" leaves only the timestamp part for parsing.
        String currentDate = name.replace(fileTag,"").replace(".log","");
        long date = convertDateIntoLongValue(currentDate);
        long diff = System.currentTimeMillis() - date;
        // Two days is 172,800,000 ms, which fits in an int. A timestamp in the future gives a
        // negative difference and also passes.
        if (diff < (24 * 60 * 60 * 1000) * 2) {
            return latestFile.getAbsolutePath();
        }
        return null;
    }

    public static void setSdkLogFile(String fileFullPathName){
        // A null path is ignored and the previous value is kept. An empty string is accepted.
        if(fileFullPathName != null){
            mSdkLogFileFullpath = fileFullPathName;
        }
    }

    public static void setSipLogFile(String fileFullPathName){
        if(fileFullPathName != null){
            mSipLogFileFullpath = fileFullPathName;
        }
    }
}
