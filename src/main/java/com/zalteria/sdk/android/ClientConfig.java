/*
 * Collects the SDK's startup settings in five nested holders: domain and server, logging, storage,
 * message sync and calling. Each holder is a plain mutable bean attached to a ClientConfig through
 * its setter, and any of them may stay null. The domain, log and storage setters also check
 * whether ZKConfigHelper already holds a configuration and, if so, call an update method right
 * away; the IM and call setters only store the reference.
 */
package com.zalteria.sdk.android;

import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every holder field below starts null; the constructors set at most the domain config.
 */
public class ClientConfig {
    /**
     * The constructor fixes the domain name, user name and password, which have no setters;
     * backendUrl, appId and baseUrlMigration stay null until their setters run.
     */
    public static class DomainConfig {
        /**
         * Default: Production
         */
        private ServerEnvironment environment = ServerEnvironment.Production;

        /**
         * Default: empty
         * */
        private String port = "";

        /**
         * Default: false
         * */
        private boolean verifyCertificate = false;

        private String domainName;
        private String userName;
        private String password;
        private String backendUrl;
        private String appId;
        private BaseUrlMigration baseUrlMigration;

        public DomainConfig(String domainName, String userName, String password) {
            this.domainName = domainName;
            this.userName = userName;
            this.password = password;
        }

        public boolean isVerifyCertificate() {
            return verifyCertificate;
        }

        public String getAppId() {
            return appId;
        }

        public BaseUrlMigration getBaseUrlMigration() {
            return baseUrlMigration;
        }

        public String getBackendUrl() {
            return backendUrl;
        }

        public String getDomainName() {
            return domainName;
        }

        public ServerEnvironment getEnvironment() {
            return environment;
        }

        public String getPassword() {
            return password;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * True only for Production; QA or any other environment returns false.
         */
        public boolean isProduction() {
            return this.environment == ServerEnvironment.Production;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setBaseUrlMigration(BaseUrlMigration baseUrlMigration) {
            this.baseUrlMigration = baseUrlMigration;
        }
        public void setPort(String port) {
            this.port = port;
        }

        public void setBackendUrl(String backendUrl) {
            this.backendUrl = backendUrl;
        }

        /**
         * Sets both values in one call, whereas setBackendUrl alone leaves the previous port, ""
         * by default, in place.
         */
        public void setBackendUrlAndPort(String backendUrl, String port) {
            this.backendUrl = backendUrl;
            this.port = port;
        }

        /**
         * useProduction and useQa set this same field to fixed values, so whichever of the three
         * is called last wins.
         */
        public void setEnvironment(ServerEnvironment buildEnvironment) {
            this.environment = buildEnvironment;
        }

        public void useProduction() {
            this.environment = ServerEnvironment.Production;
        }

        public void useQa() {
            this.environment = ServerEnvironment.QA;
        }

        public void setVerifyCertificate(boolean verify) {
            this.verifyCertificate = verify;
        }

        /**
         * Supplied by the app through setBaseUrlMigration; DomainConfig only stores and returns it
         * and never calls its methods itself.
         */
        public interface BaseUrlMigration {
            boolean needsMigration(String profileUrl);

            String getTargetUrl();

            boolean isActive();
        }
    }

    /**
     * folderPath is required by both constructors and has no setter; needPackageName stays true
     * unless the two-argument constructor is used with false.
     */
    public static class LogConfig {
        private String folderPath;
        private boolean needPackageName = true;

        public LogConfig(String folderPath) {
            this.folderPath = folderPath;
        }

        public String getFolderPath() {
            return folderPath;
        }

        public boolean isNeedPackageName() {
            return needPackageName;
        }

        /**
         * Allows choosing whether the application id (package name)
         * is needed for the log file.
         */
        public LogConfig(String folderPath, boolean needPackageName) {
            this.folderPath = folderPath;
            this.needPackageName = needPackageName;
        }
    }

    /**
     * Has no constructor arguments, so every string field stays null until its own setter runs.
     */
    public static class StorageConfig {

        private String folderPath;
        private String dbPassword;
        private String cacheFolder;
        private String accessKey;
        private String secretKey;
        private String bucketName;
        private String tempFolder;
        /**
         * expose folder path to query a file
         * default false
         */
        private boolean exposeFolder = false;

        /**
         * expose database to open sqlite file manually
         * default false
         */
        private boolean exposeDatabase = false;

        public String getCacheFolder() {
            return cacheFolder;
        }

        public String getTempFolder() {
            return tempFolder;
        }

        public String getDbPassword() {
            return dbPassword;
        }

        public String getFolderPath() {
            return folderPath;
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public boolean isExposeFolder() {
            return exposeFolder;
        }

        public boolean isExposeDatabase() {
            return exposeDatabase;
        }

        /**
         * set folder
         */
        public void setCacheFolder(String folderName) {
            this.cacheFolder = folderName;
        }

        public void setTempFolder(String folderName) {
            this.tempFolder = folderName;
        }

        /**
         * set password, please think, how it will be secured
         *
         * @param dbPassword database password.
         */
        public void setDbPassword(String dbPassword) {
            this.dbPassword = dbPassword;
        }

        /**
         * expose folder, this will allow you or you third part
         * to query the file by path
         */
        public void setExposeFolder(boolean expose) {
            this.exposeFolder = expose;
        }

        /**
         * expose database to open sqlite file manually
         * default false
         */
        public void setExposeDatabase(boolean expose) {
            this.exposeDatabase = expose;
        }

        /**
         * specify folder to store data
         */
        public void setFolderPath(String folderPath) {
            this.folderPath = folderPath;
        }

        /**
         * set storage credentials to SDK
         */
        public void setStorageCredentials(String accessKey, String secretKey, String bucketName) {
            // All three credentials are replaced together, so passing null for one of them stores
            // null for it.
            this.bucketName = bucketName;
            this.secretKey = secretKey;
            this.accessKey = accessKey;
        }
    }

    /**
     * Message-sync settings. stop, startSync and finishSync only ever set stopped, syncStarted and
     * syncFinished to true, and no method here resets them, so a fresh ImConfig is needed to
     * return to the initial state.
     */
    public static class ImConfig {
        /**
         * Static, unlike every other field here, so it is shared by all ImConfig instances:
         * setting it through one instance changes getNameResId for every instance, while
         * identifier stays per instance.
         */
        private static int nameResId = -1;
        /**
         * Stays -1 until setMessageCount is called.
         */
        private int messageCount = -1;
        private boolean requestReceipt = true;
        private boolean syncStarted = false;
        private boolean syncFinished = false;
        private boolean notifyEnabled = false;
        private boolean badgeEnabled = false;
        private boolean stopped = false;
        private List<Integer> ignoredCountryCodes = new ArrayList<>();
        private String identifier = null;
        private boolean verifyOnly = false;
        /**
         * Both intervals are minutes, so 240 is 4 hours and 60 is 1 hour. Neither has a setter,
         * and neither do the channel name, title and text below, so these defaults cannot be
         * changed through this class.
         */
        private int retryInterval = 240; //in min
        private int syncInterval = 60;//in min
        private String syncChannelName = "Message-Sync";
        private String notificationTitle = "App Message";
        private String notificationText = "Syncing...";

        public boolean isSyncFinished() {
            return syncFinished;
        }

        public boolean isBadgeEnabled() {
            return badgeEnabled;
        }

        public void setRequestReceipt(boolean requestReceipt) {
            this.requestReceipt = requestReceipt;
        }

        public boolean isRequestReceipt() {
            return requestReceipt;
        }

        /**
         * stops the SDK from holding sync requests and sending outgoing messages
         */
        public void stop() {
            stopped = true;
        }

        /**
         * once this api is called then all incoming messages will be stored in db and its file transferred will hold
         */
        public void startSync() {
            syncStarted = true;
        }

        /**
         * once this api is called then sdk start processing the message and processing file transfer
         */
        public void finishSync() {
            syncFinished = true;
        }

        public void setNotifyEnabled(boolean enable) {
            notifyEnabled = enable;
        }

        /**
         * Channel name for the sync notification
         */
        public String getSyncChannelName() {
            return syncChannelName;
        }

        /**
         * Sync interval in minutes
         */
        public int getSyncInterval() {
            return syncInterval;
        }

        /**
         * Retry interval in minutes
         */
        public int getRetryInterval() {
            return retryInterval;
        }

        /**
         * Text for the sync notification
         */
        public String getNotificationText() {
            return notificationText;
        }

        /**
         * Title for the sync notification
         */
        public String getNotificationTitle() {
            return notificationTitle;
        }

        /**
         * This will set total number of messages that you want to download
         */
        public int getMessageCount() {
            return messageCount;
        }

        /**
         * Set country codes (Example-Pakistan is 92) that you want to ignore for sms verification
         */
        public List<Integer> getIgnoredCountryCodes() {
            // Returns the stored list itself rather than a copy, so a caller adding codes to it
            // changes this config. It starts as an empty list and is null only if
            // setIgnoredCountryCodes was given null.
            return ignoredCountryCodes;
        }

        public String getIdentifier() {
            return identifier;
        }

        /**
         * String resource id of the prefix name displayed in notification
         */
        public int getNameResId() {
            return nameResId;
        }

        /**
         * Sdk will only update status of the message
         */
        public boolean isVerifyOnly() {
            return verifyOnly;
        }

        public boolean isNotifyEnabled() {
            return notifyEnabled;
        }

        public boolean isStopped() {
            return stopped;
        }

        public boolean isSyncStarted() {
            return syncStarted;
        }

        public void setBadgeEnabled(boolean enable) {
            badgeEnabled = enable;
        }

        /**
         * This will set total number of messages that you want to download
         */
        public void setMessageCount(int count) {
            this.messageCount = count;
        }

        /**
         * Set country codes (Example-Pakistan is 92) that you want to ignore for sms verification
         */
        public void setIgnoredCountryCodes(List<Integer> ignoreCountryCodeForVerification) {
            // Keeps the caller's list reference instead of copying it, so later edits to that list
            // show up here.
            this.ignoredCountryCodes = ignoreCountryCodeForVerification;
        }

        /**
         * Provide the identifier and the string resource id of the prefix name
         * displayed in notification
         */
        public void setIdentifierAndNameResId(String identifier, int nameResId) {
            // Also writes the static nameResId, so the change is visible from every ImConfig
            // instance, not only this one.
            this.identifier = identifier;
            ImConfig.nameResId = nameResId;
        }
    }

    /**
     * enabled starts true, while ignored, canPlay and srtpMandatory start false and resourceId
     * starts at -1. ignore() and disable() set two separate flags, and nothing here reverses
     * either one.
     */
    public static class CallConfig {
        private int resourceId = -1;
        private boolean canPlay = false;
        private boolean srtpMandatory = false;
        private boolean ignored = false;
        private boolean enabled = true;
        private ArrayList<String> callEvents = new ArrayList<>();

        public boolean isCanPlay() {
            return canPlay;
        }

        /**
         * Skip initializing Call Controller
         */
        public void ignore() {
            ignored = true;
        }

        public void disable() {
            enabled = false;
        }

        public int getResourceId() {
            return resourceId;
        }

        /**
         * Returns the internal list itself. setCallEvents clears and refills this same instance,
         * so a reference obtained earlier sees the new contents.
         */
        public ArrayList<String> getCallEvents() {
            return callEvents;
        }

        public boolean isIgnored() {
            return ignored;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSrtpMandatory() {
            return srtpMandatory;
        }

        public void setCanPlay(boolean canPlay) {
            this.canPlay = canPlay;
        }

        public void setResourceId(int resourceId) {
            this.resourceId = resourceId;
        }

        public void setSrtpMandatory(boolean isSrtpMandatory) {
            this.srtpMandatory = isSrtpMandatory;

        }

        /**
         * Copies into the existing list instead of keeping the argument, so later changes to the
         * caller's list do not affect this config. Null or empty input leaves the list empty; for
         * example, passing null after ["a"] was set yields [].
         */
        public void setCallEvents(ArrayList<String> callEvents) {
            this.callEvents.clear();
            if (callEvents != null && callEvents.size() > 0)
                this.callEvents.addAll(callEvents);
        }
    }

    /**
     * Sets only the domain config and, unlike setDomainConfig, makes no ZKConfigHelper check or
     * update call.
     */
    public ClientConfig(DomainConfig domainConfig) {
        this.domainConfig = domainConfig;
    }

    public ClientConfig() {
    }

    private DomainConfig domainConfig = null;
    private ImConfig imConfig = null;
    private StorageConfig storageConfig = null;
    private LogConfig logConfig = null;
    private CallConfig callConfig = null;

    public CallConfig getCallConfig() {
        return callConfig;
    }

    public DomainConfig getDomainConfig() {
        return domainConfig;
    }

    public ImConfig getImConfig() {
        return imConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public StorageConfig getStorageConfig() {
        return storageConfig;
    }

    public void setCallConfig(CallConfig callConfig) {
        this.callConfig = callConfig;
    }

    /**
     * A null argument is stored and, once a configuration exists, still triggers the update call
     * the same way as a non-null one.
     */
    public void setDomainConfig(DomainConfig domain) {
        this.domainConfig = domain;
        if (ZKConfigHelper.getInstance().getConfiguration() != null) {
            InnerZalteriaSDK.updateDomainConfig();
        }
    }

    public void setImConfig(ImConfig imConfig) {
        this.imConfig = imConfig;
    }

    public void setLogConfig(LogConfig logConfig) {
        this.logConfig = logConfig;
        // Before ZKConfigHelper holds a configuration this is a plain assignment; afterwards every
        // call also runs updateLog, even when the same LogConfig is set again.
        if (ZKConfigHelper.getInstance().getConfiguration() != null) {
            ZKConfigHelper.getInstance().updateLog();
        }
    }

    public void setStorageConfig(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
        if (ZKConfigHelper.getInstance().getConfiguration() != null) {
            ZKConfigHelper.getInstance().updateStorage();
        }
    }
}
