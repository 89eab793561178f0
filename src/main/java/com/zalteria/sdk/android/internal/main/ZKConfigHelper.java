/*
 * Keeps one process-wide ClientConfig in a static field and answers typed questions about it. Each
 * getter reads the field on every call and, when the config or the section it needs (IM, call,
 * domain or storage) is null, returns a fixed default instead of failing. updateConfig replaces
 * the config and then pushes its storage and log settings into ZKFileStorage. Changes to
 * ZKFileStorage happen only through updateConfig, updateStorage or updateLog; getters never touch
 * it. getConfigurationCompatibility is the one getter that writes the field, installing a minimal
 * config when none is set.
 */
package com.zalteria.sdk.android.internal.main;

import android.text.TextUtils;

import com.zalteria.sdk.android.ClientConfig;
import com.zalteria.sdk.android.internal.common.ZKLogToFile;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.ServerEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ZKConfigHelper {
    /**
     * Created lazily by getInstance; it carries no state of its own, since the configuration lives
     * in a static field.
     */
    private static ZKConfigHelper mInstance = null;
    /**
     * Static, so it is shared by every caller. It stays null until updateConfig or
     * getConfigurationCompatibility sets it, and every getter below treats null as "use the
     * default".
     */
    private static ClientConfig configuration;

    /**
     * Group-chat archive page size, used when the IM config is missing or reports a message count
     * of -1.
     */
    private static final int DEFAULT_TOTAL_CHAT_FETCH_COUNT = 15;
    /**
     * One-to-one archive page size, used under the same conditions as the group default.
     */
    private static final int DEFAULT_TOTAL_1_1_CHAT_FETCH_COUNT = 50;

    private ZKConfigHelper() {
    }

    /**
     * Builds the helper on first call and returns that same object afterwards.
     */
    public static ZKConfigHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ZKConfigHelper();
        }
        return mInstance;
    }

    /**
     * Returns the IM section's retry interval, or 4 when there is no config or no IM section.
     */
    public int backgroundSyncInitialDelay() {
        return (configuration == null || configuration.getImConfig() == null) ? 4
                : configuration.getImConfig().getRetryInterval();
    }

    /**
     * Returns the IM section's sync interval, with the same fallback of 4 as the initial delay.
     */
    public int backgroundSyncInterval() {
        return (configuration == null || configuration.getImConfig() == null) ? 4
                : configuration.getImConfig().getSyncInterval();
    }

    boolean canDiscardLeftChatOnArchiveFetch() {
        return (configuration == null || configuration.getImConfig() == null) ? false
                : configuration.getImConfig().isVerifyOnly();
    }

    /**
     * Returns the IM section's badge flag; false when there is no IM section.
     */
    public boolean canFetchLastActiveState() {
        return (configuration == null || configuration.getImConfig() == null) ? false
                : configuration.getImConfig().isBadgeEnabled();
    }

    public boolean canPlayConnectingToneForVoIPCalls() {
        return (configuration == null || configuration.getCallConfig() == null) ? false
                : configuration.getCallConfig().isCanPlay();
    }

    /**
     * Defaults to true, unlike most boolean getters here, so receipts are requested when no IM
     * section exists.
     */
    public boolean canRequestReceipt() {
        return (configuration == null || configuration.getImConfig() == null) ? true
                : configuration.getImConfig().isRequestReceipt();
    }

    /**
     * Defaults to false when the domain section is absent.
     */
    public boolean canVerifyTLSServer() {
        return (configuration == null || configuration.getDomainConfig() == null) ? false
                : configuration.getDomainConfig().isVerifyCertificate();
    }

    public String getAppId() {
        return (configuration == null || configuration.getDomainConfig() == null) ? null
                : configuration.getDomainConfig().getAppId();
    }

    /**
     * A count of -1, whether from a missing IM section or set in the config, is replaced by a
     * default. For example, with no config a group chat gets 15 and a one-to-one chat gets 50. Any
     * other value, including 0, is returned unchanged.
     */
    public int getArchiveMessageFetchAccount(boolean isGroupChat) {
        int count = (configuration == null || configuration.getImConfig() == null)
                ? -1 : configuration.getImConfig().getMessageCount();
        if (count == -1) {
            count = isGroupChat ? DEFAULT_TOTAL_CHAT_FETCH_COUNT : DEFAULT_TOTAL_1_1_CHAT_FETCH_COUNT;
        }
        return count;
    }

    /**
     * The three background-sync notification getters fall back to fixed strings, so they return
     * null only if the configured IM section itself holds null.
     */
    public String getBackgroundSyncChannelId() {
        return (configuration == null || configuration.getImConfig() == null)
                ? "IM-Sync"
                : configuration.getImConfig().getSyncChannelName();
    }

    public String getBackgroundSyncNotificationContent() {
        return (configuration == null || configuration.getImConfig() == null)
                ? "Sync.."
                : configuration.getImConfig().getNotificationText();
    }

    public String getBackgroundSyncNotificationTitle() {
        return (configuration == null || configuration.getImConfig() == null)
                ? "Messages"
                : configuration.getImConfig().getNotificationTitle();
    }

    public ClientConfig.DomainConfig.BaseUrlMigration getBaseUrlMigration() {
        return (configuration == null || configuration.getDomainConfig() == null)
                ? null : configuration.getDomainConfig().getBaseUrlMigration();
    }

    /**
     * May return null; use getConfigurationCompatibility when a non-null config is required.
     */
    public ClientConfig getConfiguration() {
        return configuration;
    }

    /**
     * Never returns null. The first call without a config stores a ClientConfig whose DomainConfig
     * is built from three empty strings. From then on the domain getters read that object instead
     * of returning their null defaults, while other sections stay as that ClientConfig sets them.
     */
    public ClientConfig getConfigurationCompatibility() {
        if (configuration == null) {
            configuration = new ClientConfig(new ClientConfig.DomainConfig("", "", ""));
        }
        return configuration;
    }

    public String getCustomUrl() {
        return (configuration == null || configuration.getDomainConfig() == null) ? null
                : configuration.getDomainConfig().getBackendUrl();
    }

    public String getDBPassword() {
        return (configuration == null || configuration.getStorageConfig() == null) ? null
                : configuration.getStorageConfig().getDbPassword();
    }

    String getDomainName() {
        return (configuration == null || configuration.getDomainConfig() == null) ? null
                : configuration.getDomainConfig().getDomainName();
    }

    ServerEnvironment getEnvironment() {
        return (configuration == null || configuration.getDomainConfig() == null)
                ? null : configuration.getDomainConfig().getEnvironment();
    }

    /**
     * When the IM section is missing, returns a new empty list rather than null, so callers can
     * iterate without a null check.
     */
    public List<Integer> getIgnoreCountryCodeForVerification() {
        return (configuration == null || configuration.getImConfig() == null)
                ? new ArrayList<Integer>()
                : configuration.getImConfig().getIgnoredCountryCodes();
    }

    String getPassword() {
        return (configuration == null || configuration.getDomainConfig() == null) ? null
                : configuration.getDomainConfig().getPassword();
    }

    /**
     * Returns -1 when there is no call section, which callers can treat as "no ringtone resource".
     */
    public int getRingtoneResourceId() {
        return (configuration == null || configuration.getCallConfig() == null)
                ? -1 : configuration.getCallConfig().getResourceId();
    }

    String getS3AccessKey() {
        return (configuration == null || configuration.getStorageConfig() == null) ? null
                : configuration.getStorageConfig().getAccessKey();
    }

    String getS3BucketName() {
        return (configuration == null || configuration.getStorageConfig() == null) ? null
                : configuration.getStorageConfig().getBucketName();
    }

    String getS3SecretKey() {
        return (configuration == null || configuration.getStorageConfig() == null) ? null
                : configuration.getStorageConfig().getSecretKey();
    }

    /**
     * Like the ignored country codes, returns a fresh empty list when the call section is missing.
     */
    public ArrayList<String> getSubscribedForCallEvents() {
        return (configuration == null || configuration.getCallConfig() == null) ?
                new ArrayList<String>() : configuration.getCallConfig().getCallEvents();
    }

    String getUserName() {
        return (configuration == null || configuration.getDomainConfig() == null) ? null
                : configuration.getDomainConfig().getUserName();
    }

    public int getVendorSupportChatNameResId() {
        return (configuration == null || configuration.getImConfig() == null)
                ? -1 : configuration.getImConfig().getNameResId();
    }

    /**
     * True only when the IM section exists and its identifier is neither null nor empty.
     */
    public boolean hasVendorChatIdentifierSet() {
        return (configuration == null || configuration.getImConfig() == null)
                ? false : !TextUtils.isEmpty(configuration.getImConfig().getIdentifier());
    }

    public boolean isBackgroundSyncEnabled() {
        return (configuration == null || configuration.getImConfig() == null)
                ? false : configuration.getImConfig().isSyncFinished();
    }

    public boolean isDisableSRTP_AES_128() {
        return (configuration == null || configuration.getCallConfig() == null) ?
                false : configuration.getCallConfig().isIgnored();
    }

    boolean isFetchArchiveOnReceivingGroupChatInvitationSupported() {
        return (configuration == null || configuration.getImConfig() == null)
                ? false
                : configuration.getImConfig().isNotifyEnabled();
    }

    public boolean isIMDisabled() {
        return (configuration == null || configuration.getImConfig() == null)
                ? false : configuration.getImConfig().isStopped();
    }

    /**
     * Defaults to true, so with no IM section the initial archive fetch counts as disabled.
     */
    boolean isInitArchiveFetchDisabled() {
        return (configuration == null || configuration.getImConfig() == null)
                ? true : configuration.getImConfig().isSyncStarted();
    }

    public boolean isProductionEnv() {
        return (configuration == null || configuration.getDomainConfig() == null)
                ? false : configuration.getDomainConfig().isProduction();
    }

    /**
     * Defaults to true when there is no call section, unlike the other call-section flags, which
     * default to false.
     */
    public boolean isScramblerEnable() {
        return (configuration == null || configuration.getCallConfig() == null) ?
                true : configuration.getCallConfig().isEnabled();
    }

    public boolean isSrtpMandatory() {
        return (configuration == null || configuration.getCallConfig() == null) ?
                false : configuration.getCallConfig().isSrtpMandatory();
    }

    /**
     * Compares two numbers while ignoring a single leading plus on either side. For example,
     * "+4412" against a configured "4412" compares "+4412" with "+" + "4412" and returns true. An
     * empty or null value on either side returns false, and only one "+" is ever added, so
     * "++4412" does not match "4412".
     */
    public boolean isVendorChatIdentifier(String desIdentifier) {
        if (configuration == null || configuration.getImConfig() == null) {
            return false;
        }
        String vcIdentifier = configuration.getImConfig().getIdentifier();
        if (TextUtils.isEmpty(desIdentifier) || TextUtils.isEmpty(vcIdentifier)) {
            return false;
        }
        if (desIdentifier.startsWith("+")) {
            if (vcIdentifier.startsWith("+")) {
                return desIdentifier.equals(vcIdentifier);
            } else {
                return desIdentifier.equals("+" + vcIdentifier);
            }
        } else {
            if (vcIdentifier.startsWith("+")) {
                return vcIdentifier.equals("+" + desIdentifier);
            } else {
                return desIdentifier.equals(vcIdentifier);
            }
        }
    }

    /**
     * The config is stored before updateStorage and updateLog run, because both read the static
     * field. Passing null clears the config, and both updates then return early, leaving
     * ZKFileStorage with whatever it was last given.
     */
    public void updateConfig(ClientConfig config) {
        configuration = config;
        updateStorage();
        updateLog();
    }

    /**
     * Applies the package-name flag and log folder, then calls ZKLogToFile.clearInstance last,
     * after both settings are in place. With no log section it does nothing.
     */
    public void updateLog() {
        if (configuration == null || configuration.getLogConfig() == null) {
            return;
        }
        ZKFileStorage.setPackageNameForLog(configuration.getLogConfig().isNeedPackageName());
        ZKFileStorage.setLogStorageFolder(configuration.getLogConfig().getFolderPath());
        ZKLogToFile.clearInstance();
    }

    /**
     * The single isExposeFolder flag controls gallery exposure for both videos and images. The
     * temp folder becomes the video folder name, the cache folder becomes the image folder name,
     * and the folder path becomes the external storage folder. With no storage section it does
     * nothing.
     */
    public void updateStorage() {
        if (configuration == null || configuration.getStorageConfig() == null) {
            return;
        }
        ZKFileStorage.setExposeVideoFolderToGalleryOrNot(
                configuration.getStorageConfig().isExposeFolder());
        ZKFileStorage.setCustomizedVideoFolderName(
                configuration.getStorageConfig().getTempFolder());
        ZKFileStorage.setExposeImageFolderToGalleryOrNot(
                configuration.getStorageConfig().isExposeFolder());
        ZKFileStorage.setCustomizedImageFolderName(
                configuration.getStorageConfig().getCacheFolder());
        ZKFileStorage.setExternalStorageFolder(
                configuration.getStorageConfig().getFolderPath());
    }
}
