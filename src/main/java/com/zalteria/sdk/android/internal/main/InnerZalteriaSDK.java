/*
 * Static entry point for the SDK's process-wide lifecycle. start or startWithConfig records the
 * start time, observes the process lifecycle, and sets up the web client, folders and database;
 * they start IM only for a registered user while the app is visible. notifyAppInForeground and
 * notifyAppInBackground drive notifyAppState, which starts or cancels background work, schedules a
 * delayed service kill, or forces login and restarts IM and SIP. Setters either change the shared
 * ClientConfig from ZKConfigHelper or pass folder options to ZKFileStorage. The first install time
 * is kept in SettingsManager and cached in a static field.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zalteria.sdk.android.ClientConfig;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.common.ResFileBroker;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.service.PhoneNumberVerifier;
import com.zalteria.sdk.android.internal.work.ZKWorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class InnerZalteriaSDK {
    private static final String TAG = "[SDK] -" + (InnerZalteriaSDK.class.getSimpleName());
    public static final boolean DBG_LOG = false;
    static {
        System.loadLibrary("jeventsip");
    }

    public static final String FIRST_INSTALL_TIME_KEY = "first_install_time_key";
    /**
     * Holds the single pending delayed kill created by killBackgroundServiceWithDelay, and is null
     * when none is scheduled.
     */
    private static Timer imKillTimer;

    /**
     * Set by start and startWithConfig and 0 before either runs. updateFirstInstall stores this
     * value as the install time.
     */
    private static volatile long mAppStartedTs = 0;
    /**
     * -1 means the stored install time has not been read yet. Any other value is cached until
     * clearFirstInstallTime resets it or updateFirstInstall stores a new time.
     */
    private static long mInstallTimeInMilliSecond = -1;
    /**
     * Becomes true only through updateFirstInstall writing a new install time, and
     * clearFirstInstallTime resets it.
     */
    private static boolean IS_FIRST_TIME = false;
    private static boolean isUIHandlingLifeCycle = false;

    private static Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    private static Thread.UncaughtExceptionHandler exceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                }
            };

    private static void handleException() {
    }

    /**
     * A cancelled Timer rejects new tasks, so the field is nulled and the next schedule builds a
     * fresh Timer. Cancelling also stops the pending kill.
     */
    public static void cancelKillBackgroundServiceTimer() {
        if (imKillTimer != null) {
            imKillTimer.cancel();
            imKillTimer = null;
        }
    }

    /**
     * TextUtils.isEmpty treats the stored empty string as nothing stored. After this,
     * getFirstInstallTime reads again and the next updateFirstInstall writes a new time.
     */
    protected static void clearFirstInstallTime() {
        mInstallTimeInMilliSecond = -1;
        IS_FIRST_TIME = false;
        SettingsManager.getInstance().saveString(FIRST_INSTALL_TIME_KEY, "");
    }

    public static void enableCustomInitialChatSync() {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        // With no configuration the call is dropped silently; the other configuration setters
        // below follow the same rule.
        if (clientConfig == null) return;
        getIMConfig(clientConfig).startSync();
    }

    public static long getAppStartedTs() {
        return mAppStartedTs;
    }

    /**
     * A missing call config is created and attached to clientConfig, so a setter's change lands in
     * the shared configuration instead of in a detached object.
     */
    private static ClientConfig.CallConfig getCallConfig(ClientConfig clientConfig) {
        ClientConfig.CallConfig callConfig = clientConfig.getCallConfig();
        if (callConfig == null) {
            callConfig = new ClientConfig.CallConfig();
            clientConfig.setCallConfig(callConfig);
        }
        return callConfig;
    }

    /**
     * With nothing stored, this returns the current time and caches it without saving it, until
     * updateFirstInstall stores the start time. A non-numeric stored string makes Long.parseLong
     * throw NumberFormatException.
     */
    public static long getFirstInstallTime() {
        if (mInstallTimeInMilliSecond == -1) {
            String stringTime = SettingsManager.getInstance().fetchString(FIRST_INSTALL_TIME_KEY);
            if (TextUtils.isEmpty(stringTime)) {
                mInstallTimeInMilliSecond = System.currentTimeMillis();
            } else {
                mInstallTimeInMilliSecond = Long.parseLong(stringTime);
            }
        }
        return mInstallTimeInMilliSecond;
    }

    /**
     * Same create-and-attach step as getCallConfig, applied to the IM config.
     */
    private static ClientConfig.ImConfig getIMConfig(ClientConfig clientConfig) {
        ClientConfig.ImConfig imConfig = clientConfig.getImConfig();
        if (imConfig == null) {
            imConfig = new ClientConfig.ImConfig();
            clientConfig.setImConfig(imConfig);
        }
        return imConfig;
    }

    /**
     * Same create-and-attach step as getCallConfig, applied to the storage config.
     */
    private static ClientConfig.StorageConfig getStorage(ClientConfig clientConfig) {
        ClientConfig.StorageConfig storageConfig = clientConfig.getStorageConfig();
        if (storageConfig == null) {
            storageConfig = new ClientConfig.StorageConfig();
            clientConfig.setStorageConfig(storageConfig);
        }
        return storageConfig;
    }

    /**
     * Reads the license resource line by line and appends "\n" after every line, so CRLF endings
     * come out as LF and the text always ends with a newline. The 48 KiB initial capacity sizes
     * the builder up front.
     */
    public static String getThirdPartyLicensesString() {
        String line;
        String result = "";
        try {
            InputStream inputStream = ResFileBroker.getThirdPartyLicenseInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder(48 * 1024);
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            // result is assigned only after the whole stream has been read, so an IOException
            // returns the initial value rather than partial text.
            result = stringBuilder.toString();
        } catch (IOException e) {
        }
        return result;
    }

    public static void initFileDirs() {
        String baseFolder = ZKFileStorage.getUserExternalBaseFolder();
        // A null or empty folder path is skipped. mkdirs also creates any missing parent folders.
        if (baseFolder != null && baseFolder.length() > 0) {
            File f = new File(baseFolder);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }

    /**
     * isAtLeast(STARTED) is true in both the STARTED and RESUMED states of the process lifecycle,
     * meaning an activity of the app is started.
     */
    public static boolean isAppInForeground() {
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        return lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    static boolean isFirstTime() {
        return IS_FIRST_TIME;
    }

    private static void killBackgroundServiceWithDelay() {
        // Cancelling first keeps at most one kill pending, so repeated background events restart
        // the 6-second wait instead of stacking tasks.
        cancelKillBackgroundServiceTimer();
        imKillTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Foreground is checked when the task runs, not when it is scheduled. An app that
                // returns to the foreground within the 6 seconds keeps its service running.
                if (!isAppInForeground()) {
                    Context context = ZalteriaSDK.getContext();
                    ServiceCommander.killService(context);
                    WatchDogUtility.stopWatchDogForPlingmService(context);
                }
            }
        };
        imKillTimer.schedule(task, 6 * 1000);
    }

    /**
     * Immediate form of the delayed kill, with no foreground check.
     */
    static void killZalteriaService() {
        Context context = ZalteriaSDK.getContext();
        ServiceCommander.killService(context);
        WatchDogUtility.stopWatchDogForPlingmService(context);
    }

    public static void notifyAppInBackground() {
        // Only ever set to true in this class.
        isUIHandlingLifeCycle = true;
        notifyAppState(true);
        EncryptionUtil.deleteAttachmentTempEncFolder();
    }

    public static void notifyAppInForeground() {
        isUIHandlingLifeCycle = true;
        notifyAppState(false);
        // Legacy files are encrypted only for a user who has completed registration.
        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            ZKFileStorage.encryptAllLegacyFiles();
        }
    }

    /**
     * true means the app went to the background and false means it came to the foreground. In the
     * background, a logged-in user gets the delayed service kill and, if enabled, background work;
     * otherwise any phone number verification in progress is stopped. In the foreground, a
     * logged-in user's background work is cancelled and login is forced to bring IM and SIP back.
     */
    static void notifyAppState(boolean state) {
        if (state) {
            if (SettingsManager.getInstance().hasUserLoggedIn()) {
                killBackgroundServiceWithDelay();

                // Periodic background work only runs when enabled in the configuration
                if (ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
                    ZKWorkManager workManager = new ZKWorkManager();
                    workManager.startWork();
                }
            } else {
                // Stop an ongoing phone number verification
                if (PhoneNumberVerifier.isVerifying()) {
                    PhoneNumberVerifier.stopActionVerify(ZalteriaSDK.getContext());
                }
            }
        } else {
            if (SettingsManager.getInstance().hasUserLoggedIn()) {
                // Periodic background work only runs when enabled in the configuration
                if (ZKConfigHelper.getInstance().isBackgroundSyncEnabled()) {
                    ZKWorkManager workManager = new ZKWorkManager();
                    workManager.cancelWork();
                }

                ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(3);
            }
        }
    }

    public static void playConnectingToneForVoIPCalls(boolean shouldPlay) {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (clientConfig == null) {
            return;
        }

        // Creating a missing call config here means the flag still takes effect when no call
        // settings existed before.
        ClientConfig.CallConfig callConfig = getCallConfig(clientConfig);
        callConfig.setCanPlay(shouldPlay);
    }

    public static void setArchiveMessageFetchAccount(int count) {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (clientConfig == null) return;
        // The count is stored through setMessageCount of the IM config.
        getIMConfig(clientConfig).setMessageCount(count);
    }

    public static void setBackendConfig(String backendUrl, String port) {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (clientConfig == null) return;
        ClientConfig.DomainConfig domainConfig = clientConfig.getDomainConfig();
        domainConfig.setBackendUrl(backendUrl);
        domainConfig.setPort(port);
    }

    public static void setCustomizedImageFolderName(String customizedImageFolderName) {
        ZKFileStorage.setCustomizedImageFolderName(customizedImageFolderName);
    }

    public static void setCustomizedProfileFolderName(String customizedProfileFolderName) {
        ProfileImageHandler.setCustomizedProfileFolderName(customizedProfileFolderName);
    }

    public static void setCustomizedProfileImageFolderName(
            String customizedProfileImageFolderName) {
        ZKFileStorage.setCustomizedProfileImageFolderName(customizedProfileImageFolderName);
    }

    public static void setCustomizedProfileThumbnailFolderName(
            String customizedProfileThumbnailFolderName) {
        ZKFileStorage.setCustomizedProfileThumbnailFolderName(customizedProfileThumbnailFolderName);
    }

    public static void setCustomizedProfileVoiceMailFolderName(
            String customizedProfileVoiceMailFolderName) {
        ZKFileStorage.setCustomizedProfileVoiceMailFolderName(
                customizedProfileVoiceMailFolderName);
    }

    public static void setCustomizedVideoFolderName(String customizedVideoFolderName) {
        ZKFileStorage.setCustomizedVideoFolderName(customizedVideoFolderName);
    }

    public static void setExposeImageFolderToGalleryOrNot(boolean exposeImageFolderToGalleryOrNot) {
        ZKFileStorage.setExposeImageFolderToGalleryOrNot(exposeImageFolderToGalleryOrNot);
    }

    public static void setExposeVideoFolderToGalleryOrNot(boolean exposeVideoFolderToGalleryOrNot) {
        ZKFileStorage.setExposeVideoFolderToGalleryOrNot(exposeVideoFolderToGalleryOrNot);
    }

    public static void setExternalStorageFolder(String externalStorageFolder) {
        ZKFileStorage.setExternalStorageFolder(externalStorageFolder);
    }

    public static void setLogStorageFolder(String logStorageFolder) {
        ZKFileStorage.setLogStorageFolder(logStorageFolder);
    }

    public static void setPackageNameForLog(boolean packageNameForLog) {
        ZKFileStorage.setPackageNameForLog(packageNameForLog);
    }

    public static void setS3Credentials(String key, String secret, String bucketName) {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (clientConfig == null) return;
        getStorage(clientConfig).setStorageCredentials(key, secret, bucketName);
    }

    public static void setShouldRequestReceipt(boolean shouldRequestReceipt) {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (clientConfig == null) return;
        getIMConfig(clientConfig).setRequestReceipt(shouldRequestReceipt);
    }

    public static void setSupportArchivedGroupChat(boolean shouldSupport) {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (clientConfig == null) return;
        // The value is stored as the IM config's notify-enabled flag.
        getIMConfig(clientConfig).setNotifyEnabled(shouldSupport);
    }

    public static void shouldQueryLastActive(boolean shouldFetch) {
        ClientConfig clientConfig = ZKConfigHelper.getInstance().getConfigurationCompatibility();
        if (clientConfig == null) return;
        // The value is stored as the IM config's badge-enabled flag.
        getIMConfig(clientConfig).setBadgeEnabled(shouldFetch);
    }

    /**
     * The start time is recorded before anything else so that updateFirstInstall has it to store.
     * The database is initialized before IM starts. IM starts here only for a registered user with
     * the app in the foreground; otherwise a later foreground transition handled by notifyAppState
     * forces login.
     */
    public static void start(
            Context appContext,String vendorName,
            String userName,String password,boolean isProduction) {
        mAppStartedTs = System.currentTimeMillis();
        startWatchingLifeCycle();

        WebApiClientV2.initialize(vendorName,userName,password,isProduction);

        initFileDirs();
        ZKSDKDataManager.initDataBase(appContext);
        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration() && isAppInForeground()) {
            ZKIMProcessHandler.getInstance().startIMService();

            XmppUtils.fireXMPPConnecting();
        }
        handleException();
    }

    /**
     * Each call adds one more observer, so calling start or startWithConfig more than once
     * registers duplicates. androidx Lifecycle requires addObserver to be called on the main
     * thread.
     */
    private static void startWatchingLifeCycle() {
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.addObserver(new ZKApplicationStateHandler());
    }

    /**
     * Same sequence as start, but the credentials come from ZKConfigHelper. The web client is
     * initialized only when both a configuration and its domain config exist, so without them the
     * database and IM still start on an uninitialized client.
     */
    public static void startWithConfig(Context appContext) {
        mAppStartedTs = System.currentTimeMillis();
        startWatchingLifeCycle();

        initFileDirs();
        if (ZKConfigHelper.getInstance().getConfiguration() != null &&
                ZKConfigHelper.getInstance().getConfiguration().getDomainConfig() != null) {
            WebApiClientV2.initializeV1( ZKConfigHelper.getInstance().getDomainName(),
                    ZKConfigHelper.getInstance().getUserName(),
                    ZKConfigHelper.getInstance().getPassword(),
                    ZKConfigHelper.getInstance().getEnvironment(),"", "",
                    ZKConfigHelper.getInstance().getCustomUrl());
        }

        ZKSDKDataManager.initDataBase(appContext);
        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration() && isAppInForeground()) {
            ZKIMProcessHandler.getInstance().startIMService();

            XmppUtils.fireXMPPConnecting();
        }
        handleException();
    }

    /**
     * Re-initializes the web client from ZKConfigHelper without the configuration check that
     * startWithConfig makes, then makes sure the base folder exists.
     */
    public static void updateDomainConfig() {
        WebApiClientV2.initializeV1( ZKConfigHelper.getInstance().getDomainName(),
                ZKConfigHelper.getInstance().getUserName(),
                ZKConfigHelper.getInstance().getPassword(),
                ZKConfigHelper.getInstance().getEnvironment(),"", "",
                ZKConfigHelper.getInstance().getCustomUrl());
        initFileDirs();
    }

    /**
     * Writes only when no install time is stored, so the first stored value is kept, and caches
     * what it writes. IS_FIRST_TIME becomes true only in the process that wrote it.
     */
    public static void updateFirstInstall() {
        String stringTime = SettingsManager.getInstance().fetchString(FIRST_INSTALL_TIME_KEY);
        if (TextUtils.isEmpty(stringTime)) {
            // mAppStartedTs is 0 until start or startWithConfig has run. Calling this earlier
            // stores "0" as the install time, and that value is then kept.
            SettingsManager.getInstance().saveString(
                    FIRST_INSTALL_TIME_KEY, String.valueOf(mAppStartedTs));
            mInstallTimeInMilliSecond = mAppStartedTs;
            IS_FIRST_TIME = true;
        }
    }

    /**
     * Re-applies a changed configuration while the SDK is running: folders, web client and
     * database. For a registered user it then stops SIP and XMPP before forcing login, so both
     * come back up with the new settings. An unregistered user's services are left untouched.
     */
    public static void updateWithConfig(Context appContext) {
        initFileDirs();

        if (ZKConfigHelper.getInstance().getConfiguration() != null &&
                ZKConfigHelper.getInstance().getConfiguration().getDomainConfig() != null) {
            WebApiClientV2.initializeV1( ZKConfigHelper.getInstance().getDomainName(),
                    ZKConfigHelper.getInstance().getUserName(),
                    ZKConfigHelper.getInstance().getPassword(),
                    ZKConfigHelper.getInstance().getEnvironment(),"", "",
                    ZKConfigHelper.getInstance().getCustomUrl());
        }

        // reload database
        ZKSDKDataManager.initDataBase(appContext);

        // restart SIP and IM with the new configuration
        if (!ZKAccountManagerImpl.getInstance().userNeedsRegistration()) {
            ZKSipProcessHandler.getInstance().stopSip();
            ZKIMProcessHandler.getInstance().stopXMPP();
            ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(3);
        }
    }

}
