/*
 * Stand-in for the native keysip/jeventsip SIP engine (no library here): its Java side, written
 * from the SDK's callers (ZKSipManager, SipEventAgent). Pure Java, no native code, no network.
 *
 * Like the native engine there is one engine per process: every instance shares the command
 * handling and the event queue, so the reader thread of the first SipEventAgent also sees the
 * events caused by later instances. KEYSIP commands are accepted and answered with queued events:
 *   APP_START                -> APP_STARTED, then ACCOUNT_STATE if an account is configured
 *   APP_ADD_ACCOUNT_CONFIG   -> ACCOUNT_STATE (REG_STATE_REGISTERED, or REG_STATE_FAILURE without
 *                               a REGISTRAR) once the engine is started
 *   APP_CLEAR_ACCOUNT_CONFIG -> ACCOUNT_STATE REG_STATE_UNREGISTERED if it was registered
 *   ACCOUNT_GET_STATE        -> ACCOUNT_STATE with the current state
 *   APP_STOP                 -> APP_STOPPED
 * Everything else (calls, audio, codecs, video, recording) is accepted without events for now.
 */
package se.nordevo.keysip.app;

import android.view.Surface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.SrtpKeyCallback;

public class SipEventApp {

    private static final String KEYSIP = "KEYSIP";
    private static final String ACCOUNT_ID = "0";

    // Engine state, shared by all instances (the native engine is a process-wide singleton).
    private static final Object LOCK = new Object();
    private static final LinkedBlockingQueue<Message> EVENTS = new LinkedBlockingQueue<>();
    private static final Map<Integer, Surface> PREVIEW_SURFACES = new HashMap<>();
    private static final Map<Integer, Surface> INCOMING_SURFACES = new HashMap<>();
    private static volatile SrtpKeyCallback sSrtpKeyCallback;
    private static boolean sStarted;
    private static Message sAccountConfig;
    private static String sRegState = "REG_STATE_NONE";

    public SipEventApp() throws KeysipException {
    }

    public void sendCommand(Message command) throws KeysipException {
        sendCommand(command, 0);
    }

    /** Commands are handled at once; the timeout is accepted and not needed. */
    public void sendCommand(Message command, int timeout) throws KeysipException {
        if (command == null || !KEYSIP.equals(command.getType())) {
            throw new KeysipException("Not a KEYSIP command: " + command);
        }
        synchronized (LOCK) {
            handleCommand(command);
        }
    }

    /**
     * Waits up to timeout milliseconds for the next event. Returns null on timeout or interrupt;
     * a timeout of 0 or less only takes an event that is already queued.
     */
    public Message receiveEvent(int timeout) {
        try {
            return timeout > 0 ? EVENTS.poll(timeout, TimeUnit.MILLISECONDS) : EVENTS.poll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void setSrtpKeyCallback(SrtpKeyCallback callback) {
        sSrtpKeyCallback = callback;
    }

    protected static SrtpKeyCallback getSrtpKeyCallback() {
        return sSrtpKeyCallback;
    }

    public void setPreviewVideoSurface(int devId, Surface surface) throws KeysipException {
        synchronized (LOCK) {
            PREVIEW_SURFACES.put(devId, surface);
        }
    }

    public void setIncomingVideoSurface(int devId, Surface surface) throws KeysipException {
        synchronized (LOCK) {
            INCOMING_SURFACES.put(devId, surface);
        }
    }

    /** Queues an event for receiveEvent. */
    protected static void postEvent(Message event) {
        EVENTS.add(event);
    }

    private static void handleCommand(Message command) {
        switch (String.valueOf(command.getName())) {
            case "APP_START":
                sStarted = true;
                postEvent(new Message(KEYSIP, "APP_STARTED", command.getId()));
                if (sAccountConfig != null) {
                    register();
                }
                break;
            case "APP_STOP":
                sStarted = false;
                sRegState = (sAccountConfig != null) ? "REG_STATE_UNREGISTERED" : "REG_STATE_NONE";
                postEvent(new Message(KEYSIP, "APP_STOPPED", command.getId()));
                break;
            case "APP_ADD_ACCOUNT_CONFIG":
                sAccountConfig = command;
                if (sStarted) {
                    register();
                }
                break;
            case "APP_CLEAR_ACCOUNT_CONFIG":
                sAccountConfig = null;
                if ("REG_STATE_REGISTERED".equals(sRegState)) {
                    postAccountState("REG_STATE_UNREGISTERED", "200", "OK");
                }
                sRegState = "REG_STATE_NONE";
                break;
            case "ACCOUNT_GET_STATE":
                postAccountState(sRegState, "200", "OK");
                break;
            default:
                // Config, call, audio, codec, video and recording commands: accepted, no events
                // yet (call behaviour is still to be written).
                break;
        }
    }

    /** Registration always succeeds when the account names a registrar. */
    private static void register() {
        String registrar = null;
        for (MessageParam p : sAccountConfig.getParameters()) {
            if ("REGISTRAR".equals(p.getName())) {
                registrar = p.getValue();
                break;
            }
        }
        if (registrar == null || registrar.isEmpty()) {
            sRegState = "REG_STATE_FAILURE";
            postAccountState(sRegState, "400", "Bad Request");
        } else {
            sRegState = "REG_STATE_REGISTERED";
            postAccountState(sRegState, "200", "OK");
        }
    }

    private static void postAccountState(String regState, String sipStatus, String statusText) {
        Message event = new Message(KEYSIP, "ACCOUNT_STATE", ACCOUNT_ID);
        event.addParam(new MessageParam("ACCOUNT", ACCOUNT_ID));
        event.addParam(new MessageParam("REG_STATE", regState));
        event.addParam(new MessageParam("SIP_STATUS", sipStatus));
        event.addParam(new MessageParam("SIP_STATUS_TEXT", statusText));
        postEvent(event);
    }
}
