/*
 * Runs as a started Android service that keeps the IM (XMPP) connection and the SIP stack running
 * and carries out commands sent to it by intent. onCreate sets up network monitoring, SIP and XMPP
 * initialisation, GSM call-state listening, a doze-mode receiver and connection-state listeners,
 * and onDestroy tears them down again. Each start intent carries either the watchdog action or a
 * "paramCommand" string extra, and executeCommand dispatches on it. Work that starts or pings
 * connections is skipped until the user has logged in. The service stores the IM and SIP states
 * reported by the notifiers and stops itself once both are down, the app is in the background and
 * no call is ongoing.
 */
package com.zalteria.sdk.android.internal.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.im.IMConnectionChangesNotifier;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.WatchDogUtility;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageUtils;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSyncManager;
import com.zalteria.sdk.android.internal.service.sip.SipConnectionChangeNotifier;
import com.zalteria.sdk.android.internal.service.sip.ZKSipManager;
import com.zalteria.sdk.android.internal.service.sip.model.SipAccountState;

public class ZalteriaService extends Service
{
    protected static final String TAG = "[SIP] -" + ZalteriaService.class.getSimpleName();

    /**
     * Intent action that executeCommand checks before it reads any command extra; such intents run
     * the watchdog ping path and nothing else.
     */
    public static final String ACTION_WATCH_DOG = "com.zalteria.sdk.android.service.WATCHDOG";
    private static final boolean DBG = false;
    /**
     * Static, so callers can query it through isServiceRunning() without an instance; set at the
     * start of onCreate and cleared as the last step of onDestroy.
     */
    private static boolean isServiceRunning = false;

    /**
     * Both fields start in a "down" state, so checkAndShutDown treats nothing as connected until a
     * notifier reports otherwise.
     */
    private boolean isIMConnected = false;
    private SipAccountState sipAccountState = SipAccountState.REG_STATE_NONE;
    private ServiceNetworkMonitor mNetworkMonitor;
    private BatteryPowerListener mBatteryPowerListener;
    private IMConnectionListener imConnectionListener;
    private SipAccountStateListener sipAccountStateListener;

    /**
     * Kept so stopMonitoringGSMPhoneState can pass the same listener with LISTEN_NONE; non-null
     * means call-state monitoring is active.
     */
    private PhoneStateListener mGsmPhoneStateListener;
    /**
     * Both callbacks return immediately before login; the rest of the SDK state is only meaningful
     * for a logged-in user.
     */
    private final ServiceNetworkMonitor.NetworkConnectivityListener mNetworkStateListener = new ServiceNetworkMonitor.NetworkConnectivityListener()
    {
        @Override
        public void onNetworkConnected(NetworkInfo netInfo)
        {
            //should not do anything before login
            if (!SettingsManager.getInstance().hasUserLoggedIn())
            {
                return;
            }
            //change network change only if no XMPP connection
            // otherwise ping is enough
            if (!ZKIMManagerImpl.getInstance().hasIMConnection())
            {
                // The native layer is told the network is back only when no IM connection exists;
                // with a live connection a ping is enough.
                JNIBridge.getBridge().changeNetworkState(true);
            }

            //resync missed call
            MissedCallSyncManager.getInstance().syncMissedCall();

            //upload pending uploads
            ContactImageUtils.getInstance().retryAllFailedOperation();
            ZKProfileManagerImpl.getInstance().retryAllFailedProfileUpload();
            ZKIMManagerImpl.retryAllFailedGroupChatUpload();
        }

        @Override
        public void onNetworkDisconnected()
        {
            //should not do anything before login
            if (!SettingsManager.getInstance().hasUserLoggedIn())
            {
                return;
            }
            //change network change only if XMPP connection
            if (ZKIMManagerImpl.getInstance().hasIMConnection())
            {
                // The opposite rule from onNetworkConnected: loss of network is reported to the
                // native layer only while an IM connection is reported present.
                JNIBridge.getBridge().changeNetworkState(false);
            }
        }
    };

    /**
     * Stores each new SIP registration state and re-runs the shutdown check, so an unregistration
     * while in the background can stop the service.
     */
    private class SipAccountStateListener implements ZKSipManager.AccountStateListener
    {
        @Override
        public void onAccountStateChanged(SipAccountState newAccountState)
        {
            sipAccountState = newAccountState;
            checkAndShutDown();
        }
    }

    /**
     * Stores the latest IM connection flag and re-runs the shutdown check, mirroring the SIP
     * listener.
     */
    private class IMConnectionListener implements IMManager.IMConnectionListener
    {
        @Override
        public void onIMConnectionChanged(boolean isConnected)
        {
            isIMConnected = isConnected;
            checkAndShutDown();
        }
    }

    /**
     * The checks run in a fixed order: foreground app, then an ongoing call, then connection
     * state. Example: app in background, no call, IM disconnected and SIP REG_STATE_UNREGISTERED
     * gives stopSelf(); the same with SIP in any other state keeps the service running.
     */
    private void checkAndShutDown()
    {
        if (InnerZalteriaSDK.isAppInForeground())
        {
            return;
        }

        if (ZKSipProcessHandler.getInstance().isInCall())
        {
            return;
        }

        // all connections are down, stop the service
        if (!isIMConnected && (sipAccountState == SipAccountState.REG_STATE_UNREGISTERED || sipAccountState == SipAccountState.REG_STATE_NONE))
        {
            stopSelf();
        }
    }

    /**
     * Registered in onCreate only on API 23+ for ACTION_DEVICE_IDLE_MODE_CHANGED, because
     * isDeviceIdleMode needs that level. Entering idle mode stops the IM service; leaving it does
     * nothing here.
     */
    private class BatteryPowerListener extends BroadcastReceiver
    {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isDeviceIdleMode())
            {
                //kill xmpp
                ZKIMManagerImpl.getInstance().stopIMService(true);
            }
        }
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        isServiceRunning = true;

        //Monitor network state
        mNetworkMonitor = ServiceNetworkMonitor.getInstance(this);
        // The monitor is started before the listener is registered; both must be undone in
        // onDestroy through stopMonitoring.
        mNetworkMonitor.startMonitoring();
        mNetworkMonitor.registerNetworkListener(mNetworkStateListener);

        //Initialise sip
        ZKSipProcessHandler.getInstance().initSip();

        //Initialise xmpp
        ZKIMProcessHandler.getInstance().initXMPP();

        //Start monitoring gsm phone state
        startMonitoringGSMPhoneState();

        //register to changes on doze mode (device idle mode)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            mBatteryPowerListener = new BatteryPowerListener();
            registerReceiver(mBatteryPowerListener, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }

        // The connection listeners are registered last, after SIP and XMPP initialisation, so
        // their callbacks can reach checkAndShutDown.
        imConnectionListener = new IMConnectionListener();
        IMConnectionChangesNotifier.getInstance().register(imConnectionListener);
        sipAccountStateListener = new SipAccountStateListener();
        SipConnectionChangeNotifier.getInstance().register(sipAccountStateListener);
    }

    /**
     * Stops XMPP, SIP, call-state monitoring, the watchdog and the XMPP disconnect alarm, then
     * releases receivers and listeners. The null checks cover parts onCreate may not have created,
     * such as the battery receiver below API 23.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        ZKIMProcessHandler.getInstance().stopXMPP();
        ZKSipProcessHandler.getInstance().stopSip();
        stopMonitoringGSMPhoneState();
        WatchDogUtility.stopWatchDogForPlingmService(this);
        WatchDogUtility.stopAlarmToDisconnectXMPP(this);

        if (mNetworkMonitor != null)
        {
            mNetworkMonitor.stopMonitoring();
            mNetworkMonitor = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (mBatteryPowerListener != null)
            {
                unregisterReceiver(mBatteryPowerListener);
            }
        }

        if (imConnectionListener != null)
        {
            IMConnectionChangesNotifier.getInstance().unregister(imConnectionListener);
        }

        if (sipAccountStateListener != null)
        {
            SipConnectionChangeNotifier.getInstance().unregister(sipAccountStateListener);
        }

        // Cleared only after all teardown, so isServiceRunning() stays true while cleanup is in
        // progress.
        isServiceRunning = false;
    }

    /**
     * With START_STICKY the system recreates the service after killing it and may call this with a
     * null intent. The null check means such a restart only runs onCreate's initialisation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            executeCommand(intent, flags, startId);
        }
        //Call to service will restart it
        return START_STICKY;
    }

    /**
     * A missing or unknown "paramCommand" value matches no branch, since equals is called on the
     * string literals, so the intent does nothing.
     */
    private void executeCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_WATCH_DOG.equals(intent.getAction()))
        {
            doWhenWatchDogTrigger();
            return;
        }

        boolean loggedIn = SettingsManager.getInstance().hasUserLoggedIn();
        String exeCommand = intent.getStringExtra("paramCommand");
        if ("cmdTelephonyOp".equals(exeCommand))
        {
            // Telephony operations are dropped silently before login; after login the IM side is
            // also triggered before the SIP command is handled.
            if (loggedIn)
            {
                ZKIMProcessHandler.getInstance().fireIfNeeded();
                ZKSipProcessHandler.getInstance().handleSipCommand(intent);
            }
        }
        else if ("cmdStartSip".equals(exeCommand))
        {
            doStartSip();
            // The watchdog starts even when doStartSip returned early for a logged-out user; the
            // watchdog trigger then stops it and kills the service.
            WatchDogUtility.startWatchDogForService(this);
        }
        else if ("cmdLogin".equals(exeCommand))
        {
            doStartSip();
            WatchDogUtility.startWatchDogForService(this);
            startXMPP();
        }
        else if ("cmdStopSip".equals(exeCommand))
        {
            // If app is available in foreground never reply on service as a manager to XMPP/SIP
            if (InnerZalteriaSDK.isAppInForeground())
            {
                return;
            }
            ZKSipProcessHandler.getInstance().stopSip();
            WatchDogUtility.stopWatchDogForPlingmService(this);
        }
        else if ("cmdStartService".equals(exeCommand))
        {
            startXMPPConnection();
        }
        else if ("cmdStartForeGroundService".equals(exeCommand))
        {
            doWhenShouldInFG();
        }
        else if ("cmdStartWorkForeGroundService".equals(exeCommand))
        {
            doForeGroundService();
        }
        else if ("xmppPing".equals(exeCommand))
        {
            // connectXMPPServer runs on a new thread because onStartCommand runs on the main
            // thread and the IM start or wakeup may block.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    connectXMPPServer();
                }
            }).start();
        }
        else if ("cmdStopService".equals(exeCommand))
        {
            // Never stop while a call is ongoing
            if (ZKSipProcessHandler.getInstance().isInCall())
            {
                return;
            }
            // Unlike cmdStopSip, this path does not check whether the app is in the foreground or
            // whether the user is logged in.
            ZKIMProcessHandler.getInstance().stopXMPP();
            ZKSipProcessHandler.getInstance().stopSip();
        }
    }

    public static boolean isServiceRunning()
    {
        return isServiceRunning;
    }

    /**
     * For a logged-out user the watchdog has nothing to keep alive, so it is stopped and the
     * service is killed instead of pinged.
     */
    private void doWhenWatchDogTrigger()
    {
        if (SettingsManager.getInstance().hasUserLoggedIn())
        {
            // If user logged in.. do ping
            // Do ping to check if sip stack running
            // If not reinitialize service
            ZKIMProcessHandler.getInstance().sendPing();
            ZKSipProcessHandler.getInstance().sendPing();
        }
        else
        {
            WatchDogUtility.stopWatchDogForPlingmService(this);
            ServiceCommander.killService(this);
        }
    }

    /**
     * Starts the SIP stack if the user has logged in.
     */
    private void doStartSip()
    {
        if (!SettingsManager.getInstance().hasUserLoggedIn())
        {
            return;
        }
        // The IM manager's logout-processing flag is cleared before the SIP stack starts, because
        // this path starts a session again.
        ZKIMManagerImpl.getInstance().updateLogOutProcessing(false);
        ZKSipProcessHandler.getInstance().startSipStack();
    }

    /**
     * The trailing comment on startSipStack says a repeated call returns at once, so this can run
     * on every foreground request.
     */
    private void doWhenShouldInFG()
    {
        if (!SettingsManager.getInstance().hasUserLoggedIn())
        {
            return;
        }
        ZKIMProcessHandler.getInstance().fireIfNeeded();
        ZKSipProcessHandler.getInstance().startSipStack();//If SIP already started, it will return only.
    }

    /**
     * XMPP is initialised and fired before the service is promoted to the foreground; below API 26
     * the promotion step returns without doing anything.
     */
    private void doForeGroundService()
    {
        if (!SettingsManager.getInstance().hasUserLoggedIn())
        {
            return;
        }
        ZKIMProcessHandler.getInstance().initXMPP();
        ZKIMProcessHandler.getInstance().fireIfNeeded();
        startForegroundService();
    }

    /**
     * Creates an IM connection when none exists, otherwise only wakes the existing one, so
     * repeated "xmppPing" commands do not open duplicate connections.
     */
    private void connectXMPPServer()
    {
        // Service should not handle anything before user is login
        if (!SettingsManager.getInstance().hasUserLoggedIn())
        {
            return;
        }
        if (!ZKIMManagerImpl.getInstance().hasIMConnection())
        {
            //Do xmpp connection
            ZKIMProcessHandler.getInstance().startIMService();
        }
        else
        {
            ZKIMProcessHandler.getInstance().wakeup();
        }
    }

    /**
     * The non-null guard makes repeated calls harmless. If TelephonyManager is unavailable the
     * field stays null, so stopMonitoringGSMPhoneState also does nothing.
     */
    private void startMonitoringGSMPhoneState()
    {
        if (mGsmPhoneStateListener != null)
        {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return;
        }
        // Only the call state is forwarded to the SIP handler; the phone number argument is
        // ignored.
        PhoneStateListener listener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String phoneNumber)
            {
                ZKSipProcessHandler.getInstance().handleGSMPhoneStateChange(state);
            }
        };
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        mGsmPhoneStateListener = listener;
    }

    /**
     * The field is reset to null only after unregistering, so a later startMonitoringGSMPhoneState
     * can register a fresh listener.
     */
    private void stopMonitoringGSMPhoneState()
    {
        if (mGsmPhoneStateListener == null)
        {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return;
        }
        telephonyManager.listen(mGsmPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mGsmPhoneStateListener = null;
    }

    /**
     * Only initialises XMPP, as cmdLogin needs; startXMPPConnection is the variant that fires the
     * connection.
     */
    private void startXMPP()
    {
        // Service should not handle anything before user is login
        if (!SettingsManager.getInstance().hasUserLoggedIn())
        {
            return;
        }

        ZKIMProcessHandler.getInstance().initXMPP();
    }

    private void startXMPPConnection()
    {
        // Service should not handle anything before user is login
        if (!SettingsManager.getInstance().hasUserLoggedIn())
        {
            return;
        }
        ZKIMProcessHandler.getInstance().fireIfNeeded();
    }

    /**
     * Builds the notification channel and notification and promotes the service to the foreground.
     * Title and text come from ZKConfigHelper, and tapping the notification opens the app's
     * launcher activity.
     */
    private void startForegroundService()
    {
        //In case of API below 26 just ignore all the stuff and return back
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        // The NotificationManager is taken from the SDK context, not from the service itself.
        Context context = ZalteriaSDK.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String foreGroundServiceChannelId = ZKConfigHelper.getInstance().getBackgroundSyncChannelId();

        NotificationChannelHelper.createChannel(notificationManager, foreGroundServiceChannelId);

        // Create intent which redirects to the application's home screen
        Intent homeScreen = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0 /* Request Code */, homeScreen, 0);

        Notification notification = new Notification.Builder(this, foreGroundServiceChannelId)
                .setContentTitle(ZKConfigHelper.getInstance().getBackgroundSyncNotificationTitle())
                .setContentText(ZKConfigHelper.getInstance().getBackgroundSyncNotificationContent())
                .setContentIntent(contentIntent).build();

        // startForeground requires a non-zero id; using the same fixed id means repeated calls
        // replace one notification instead of adding new ones.
        final int SOME_RANDOM_NUMBER = 100000;
        startForeground(SOME_RANDOM_NUMBER, notification);
    }
}
