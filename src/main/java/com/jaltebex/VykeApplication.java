/*
 * Runs once per process, before activities, services or receivers are created. It stores itself as
 * the static instance first, then sets up preferences, logging, the SDK, notifications, calls and
 * analytics in that order, and finally schedules the repeating billing sync.
 */
package com.jaltebex;

import android.app.Application;

import com.belbelio.android.CallManager;
import com.belbelio.android.InAppBillingSync;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.sdkconfig.SdkConfigProvider;
import com.belbelio.android.util.AlarmScheduler;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppPreferences;
import com.melbezo.logger.ReleaseLogTree;
import com.zalteria.sdk.android.ZalteriaSDK;

import timber.log.Timber;

/**
 * The application: the one place that sets up what the screens, services and receivers use.
 */
public class VykeApplication extends Application {

    /** Seconds between pending-purchase syncs. */
    private static final long BILLING_SYNC_INTERVAL = 60 * 60;

    private static VykeApplication instance;

    public static VykeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so the setup calls below and later components can reach getInstance;
        // before this line it returns null.
        instance = this;
        AppPreferences.init(this);
        Timber.plant(new ReleaseLogTree());
        ZalteriaSDK.startWithConfig(this, new SdkConfigProvider().getSdkConfig());
        NotificationHelper.init(this);
        CallManager.init(this);
        AnalyticsTracker.init(this);
        // 60 * 60 = 3600 seconds, so the sync repeats hourly.
        AlarmScheduler.scheduleRepeating(this, InAppBillingSync.class, BILLING_SYNC_INTERVAL);
    }
}
