/*
 * Drives ZalteriaService by starting it with explicit intents that carry a command name in an
 * extra. Each public method returns at once on a null context and otherwise builds the intent from
 * the application context. Most methods then start the service through startServiceSafely, which
 * swallows IllegalStateException, so the caller gets no sign that a start was refused. killService
 * is the exception: when the service is not running and no call is in progress, it stops SIP and
 * XMPP itself and calls stopService. The two SIP and login starters send nothing until
 * SettingsManager reports SIP container info.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.service.ZalteriaService;

/**
 * Every command is an explicit intent to ZalteriaService, with the command name stored under
 * PARAM_COMMAND_NAME. Calls with a null context do nothing.
 */
public class ServiceCommander {
    public static final String COMMAND_START_SERVICE = "cmdStartService";
    public static final String COMMAND_START_SIP = "cmdStartSip";
    public static final String COMMAND_STOP_SIP = "cmdStopSip";
    public static final String COMMAND_STOP_SERVICE = "cmdStopService";
    public static final String COMMAND_LOGIN = "cmdLogin";
    public static final String COMMAND_WATCH_DOG = "cmdWatchDog";
    public static final String COMMAND_WORK_FOREGROUND_SERVICE = "cmdStartWorkForeGroundService";
    public static final String COMMAND_START_FOREGROUND_SERVICE = "cmdStartForeGroundService";

    public static final String COMMAND_TELEPHONY_OPERATION = "cmdTelephonyOp";

    public static final String COMMAND_XMPP_PING = "xmppPing";

    public static final String PARAM_COMMAND_NAME = "paramCommand";

    public static final String ACTION_SUFFIX_SIP = "sip";

    /**
     * Targeting the component by class makes the intent explicit, and the application context
     * avoids tying the intent to a short-lived caller context.
     */
    private static Intent getServiceIntent(Context context) {
        return new Intent(context.getApplicationContext(), ZalteriaService.class);
    }

    /**
     * If the service is running, the stop is sent as a command so the service handles its own
     * shutdown; otherwise the method acts directly here.
     */
    public static void killService(Context context) {
        if (context == null) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        if (ZalteriaService.isServiceRunning()) {
            serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_STOP_SERVICE);
            startServiceSafely(context, serviceIntent);
            return;
        }
        // During an active call nothing is stopped and the method returns without effect.
        if (!ZKSipProcessHandler.getInstance().isInCall()) {
            ZKSipProcessHandler.getInstance().stopSip();
            ZKIMProcessHandler.getInstance().stopXMPP();
            context.stopService(serviceIntent);
        }
    }

    public static void sendTelephonyCommand(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // The caller's intent is reused: its other extras are kept, any earlier command name is
        // replaced, and it is retargeted to ZalteriaService.
        intent.putExtra(PARAM_COMMAND_NAME, COMMAND_TELEPHONY_OPERATION);
        setIntentClass(context, intent);
        startServiceSafely(context, intent);
    }

    public static void sendXMPPPingCommand(Context context) {
        if (context == null) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_XMPP_PING);
        startServiceSafely(context, serviceIntent);
    }

    /**
     * Replaces any component the caller had already set on the intent.
     */
    private static void setIntentClass(Context context, Intent intent) {
        intent.setClass(context.getApplicationContext(), ZalteriaService.class);
    }

    /**
     * Despite its name, this sends the foreground command through an ordinary startService call on
     * every API level.
     */
    public static void startForegroundService(Context context) {
        if (context == null) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_START_FOREGROUND_SERVICE);
        startServiceSafely(context, serviceIntent);
    }

    public static void startService(Context context) {
        if (context == null) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_START_SERVICE);
        startServiceSafely(context, serviceIntent);
    }

    /**
     * Only IllegalStateException is caught, such as a background start being refused; any other
     * exception still reaches the caller.
     */
    private static void startServiceSafely(Context context, Intent serviceIntent) {
        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            // It may be IllegalStateException: Not allowed to start service
        }
    }

    public static void startSipAgent(Context context) {
        if (context == null) {
            return;
        }
        // Without SIP container info no intent is built and the call is silently ignored.
        if (!SettingsManager.getInstance().hasSipContainerInfo()) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_START_SIP);
        startServiceSafely(context, serviceIntent);
    }

    public static void startWorkForegroundService(Context context) {
        if (context == null) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_WORK_FOREGROUND_SERVICE);
        // From Android O on, startForegroundService is called outside the try block, so its
        // exceptions propagate, and the service must then call startForeground promptly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            startServiceSafely(context, serviceIntent);
        }
    }

    public static void startXMPPAndSipIfNeed(Context context) {
        if (context == null) {
            return;
        }
        if (!SettingsManager.getInstance().hasSipContainerInfo()) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        // Sends the login command, not COMMAND_START_SIP, behind the same container-info check as
        // startSipAgent.
        serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_LOGIN);
        startServiceSafely(context, serviceIntent);
    }

    /**
     * Unlike startSipAgent, stopping has no container-info check.
     */
    public static void stopSipAgent(Context context) {
        if (context == null) {
            return;
        }
        Intent serviceIntent = getServiceIntent(context);
        serviceIntent.putExtra(PARAM_COMMAND_NAME, COMMAND_STOP_SIP);
        startServiceSafely(context, serviceIntent);
    }
}
