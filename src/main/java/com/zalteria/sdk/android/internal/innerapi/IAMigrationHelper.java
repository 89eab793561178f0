package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.Callbacks;

/**
 * Migration entry points. Failures are reported through MigrationFailureListener and
 * getPreviousFailureTs, and customer id changes through MigrationStateListener.
 */
public interface IAMigrationHelper {

    boolean isMigrationNeeded();

    void migrateOrContinueIfNeeded(Runnable callback);

    void tmpSetInfo(String key, String value, String id);

    void activateModule(String moduleName);

    /**
     * Clear and set act as a pair on the failure listener.
     */
    void clearMigrationFailureListener();
    void setMigrationFailureListener(MigrationFailureListener listener);

    void retryAccountMigrationIfNeeded();

    void triggerMigrationInBackground(Callbacks.VoidCallback callback);

    /**
     * Notified with the new customer id when a migration changes it.
     */
    public interface MigrationStateListener {
        void onCustomerIdChanged(String customerId);
    }

    void registerMigrationStateListener(MigrationStateListener listener);

    /**
     * Listener that should be notified upon first permanent failure during migration during an upgrade.
     */
    public interface MigrationFailureListener {
        void onMigrationFailure();
    }

    boolean copyBriefSettingsFromPlingm(final String authName);
    boolean hasLegacyPlingmSettings(final String pin);

    boolean hasAccountMigratedWithFES();

    /**
     * @return timestamp as Long of the last critical migration failure during the upgrade process.
     */
    long getPreviousFailureTs();
}
