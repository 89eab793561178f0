/*
 * Stand-in for the native keysip/jeventsip SIP engine (no library here): its Java side, written
 * from the SDK's callers (ZKSipManager, SipEventAgent). Pure Java, no native code, no network.
 *
 * Like the native engine there is one engine per process: every instance shares the command
 * handling and the event queue, so the reader thread of the first SipEventAgent also sees the
 * events caused by later instances. KEYSIP commands are answered with queued events:
 *   APP_START                -> APP_STARTED, then ACCOUNT_STATE if an account is configured
 *   APP_ADD_ACCOUNT_CONFIG   -> ACCOUNT_STATE once the engine is started (registration below)
 *   APP_CLEAR_ACCOUNT_CONFIG -> ACCOUNT_STATE REG_STATE_UNREGISTERED if it was registered
 *   ACCOUNT_GET_STATE        -> ACCOUNT_STATE with the current state
 *   APP_STOP                 -> APP_STOPPED; a call still on the line goes with the stopped engine
 *                               (no further event)
 *   CALL_DIAL, CALL_ANSWER, CALL_HANGUP, CALL_HOLD -> CALL_STATE (the SipCallState/SipMediaState
 *                               names, SIP_STATUS, LINE, REMOTE_URI, SIP_CALL_ID, durations)
 *   CALL_GET_STATE -> CALL_STATE; CALL_GET_STATISTICS -> CALL_STATISTICS
 *   CALL_SEND_DTMF           -> the digits reach the far end (farEndDigits())
 *   AUDIO_SET/GET_MUTE -> AUDIO_MUTE; AUDIO_SET/GET_LEVEL -> AUDIO_LEVEL
 *   START_RECORDING / STOP_RECORDING -> a WAV file (silence: no audio device) at FILE_NAME
 * Other config, codec and video commands are accepted without events.
 *
 * Registration: the REGISTRAR "sip:<domain>" names the backend stand-in (stubs/backend) that
 * handed out that domain at login; CRED_USERNAME/CRED_DATA must be the SIP user and token of that
 * login (REG_STATE_REGISTERED 200), else REG_STATE_FAILURE 403, or 408 when no such backend runs.
 * A registered account's calls are routed by that backend to this engine (Backend.sipRegister);
 * APP_STOP and APP_CLEAR_ACCOUNT_CONFIG unregister it.
 *
 * Calls (one at a time; the dialed URI is sip:*2N@domain or *1N for free calls, *300N for paid
 * ones, N the callee's digits). The callee's device is played by this rule:
 *   - not registered here: ON_HOOK 408 at once;
 *   - a paid call whose caller's balance at the backend is below a minute of N's rate
 *     (Backend.sipCanPay): CALLING 100, then DECLINED 402 (Payment Required); N is not reached;
 *   - N owned by no backend user (number or virtual number): CALLING 100, then DECLINED 404;
 *   - N's owner is not logged in on a device (offline): CALLING 100, then DECLINED 480, and the
 *     backend records a missed call (Backend.callEnded(from, N, false));
 *   - N's owner is registered and the backend routes the call to its engine, whose line is taken
 *     (busy; with one engine per process that is this engine, so a call to the account's own
 *     number): CALLING 100, then DECLINED 486;
 *   - otherwise the device rings (CALLING 180) and answers after RING_MILLIS (IN_CALL 200,
 *     MEDIA_ACTIVE). The far end never hangs up or holds by itself.
 * CALL_HANGUP ends a ringing call (ON_HOOK 487; a missed call at the backend), a talking one
 * (ON_HOOK 200 with CONNECT_DURATION and TOTAL_DURATION in seconds; Backend.callEnded(.., true))
 * or frees the line of a declined one (ON_HOOK with the decline status). CALL_HOLD HOLD=1/0 moves a
 * talking call to MEDIA_LOCAL_HOLD / back to MEDIA_ACTIVE.
 * Incoming: incomingCall(from) is a peer dialing this account (CALL_STATE_INCOMING), as the backend
 * routes a registered peer's call to it (Backend.sipInvite); CALL_ANSWER CODE 180 keeps it ringing,
 * 200 (or no CODE) takes it (IN_CALL), 486/603 declines it (ON_HOOK with that status); CALL_HANGUP
 * on a ringing incoming call declines it with 603; the peer giving up first (Backend.sipCancel)
 * ends it with ON_HOOK 487.
 */
package se.nordevo.keysip.app;

import android.view.Surface;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.SrtpKeyCallback;

public class SipEventApp {

    private static final String KEYSIP = "KEYSIP";
    private static final String ACCOUNT_ID = "0";
    /** how long the callee's device rings before it answers */
    public static final long RING_MILLIS = 1000;

    /** one call on one line */
    private static final class Call {
        final String id = UUID.randomUUID().toString(), remoteUri, peer;
        final int line;
        final boolean incoming;
        final long started = System.currentTimeMillis();
        long answered;
        String state = "CALL_STATE_CALLING", media = "MEDIA_INACTIVE";
        int status = 100;

        Call(int line, String remoteUri, String peer, boolean incoming) {
            this.line = line;
            this.remoteUri = remoteUri;
            this.peer = peer;
            this.incoming = incoming;
        }
    }

    // Engine state, shared by all instances (the native engine is a process-wide singleton).
    private static final Object LOCK = new Object();
    private static final LinkedBlockingQueue<Message> EVENTS = new LinkedBlockingQueue<>();
    private static final Map<Integer, Surface> PREVIEW_SURFACES = new HashMap<>();
    private static final Map<Integer, Surface> INCOMING_SURFACES = new HashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "keysip stand-in");
        t.setDaemon(true);
        return t;
    });
    private static volatile SrtpKeyCallback sSrtpKeyCallback;
    private static boolean sStarted;
    private static Message sAccountConfig;
    private static String sRegState = "REG_STATE_NONE";
    private static Backend sRegistrar;
    private static String sUser, sDomain;
    private static Call sCall;
    private static final StringBuilder sFarEndDigits = new StringBuilder();
    private static boolean sMuted;
    private static String sMicLevel = "1.0", sSpeakerLevel = "1.0";
    private static String sRecording;
    private static long sRecordingStarted;

    /** this engine's contact at the registrar: the calls the backend routes to its account */
    private static final Backend.SipContact CONTACT = new Backend.SipContact() {
        public boolean ring(String from) {
            return incomingCall(from);
        }

        public void cancel(String from) {
            synchronized (LOCK) {
                if (sCall != null && sCall.incoming && sCall.peer.equals(from) && "CALL_STATE_INCOMING".equals(sCall.state)) {
                    end(sCall, 487);
                }
            }
        }
    };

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

    /**
     * A peer (digits or +number) dials this engine's registered account. Returns false when the
     * account is not registered or its line is taken (the peer then hears busy).
     */
    public static boolean incomingCall(String from) {
        synchronized (LOCK) {
            if (!"REG_STATE_REGISTERED".equals(sRegState) || sCall != null) {
                return false;
            }
            String digits = from.replaceAll("[^0-9]", "");
            sCall = new Call(0, "sip:00" + digits + "@" + sDomain, digits, true);
            sCall.state = "CALL_STATE_INCOMING";
            postCallState(sCall);
            return true;
        }
    }

    /** The DTMF digits the far end of the calls so far has received, oldest first. */
    public static String farEndDigits() {
        synchronized (LOCK) {
            return sFarEndDigits.toString();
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
                stopRecording();
                sCall = null;
                unregister();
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
                unregister();
                if ("REG_STATE_REGISTERED".equals(sRegState)) {
                    postAccountState("REG_STATE_UNREGISTERED", "200", "OK");
                }
                sRegState = "REG_STATE_NONE";
                break;
            case "ACCOUNT_GET_STATE":
                postAccountState(sRegState, "200", "OK");
                break;
            case "CALL_DIAL":
                dial(param(command, "URI"), param(command, "LINE"));
                break;
            case "CALL_ANSWER":
                answer(param(command, "CODE"));
                break;
            case "CALL_HANGUP":
                hangup();
                break;
            case "CALL_HOLD":
                if (sCall != null && "CALL_STATE_IN_CALL".equals(sCall.state)) {
                    sCall.media = "1".equals(param(command, "HOLD")) ? "MEDIA_LOCAL_HOLD" : "MEDIA_ACTIVE";
                    postCallState(sCall);
                }
                break;
            case "CALL_SEND_DTMF":
                if (sCall != null && "CALL_STATE_IN_CALL".equals(sCall.state) && param(command, "DIGITS") != null) {
                    sFarEndDigits.append(param(command, "DIGITS"));
                }
                break;
            case "CALL_GET_STATE":
                if (sCall != null) {
                    postCallState(sCall);
                }
                break;
            case "CALL_GET_STATISTICS":
                if (sCall != null) {
                    Message stats = new Message(KEYSIP, "CALL_STATISTICS", ACCOUNT_ID);
                    stats.addParam(new MessageParam("LINE", String.valueOf(sCall.line)));
                    stats.addParam(new MessageParam("CONNECT_DURATION", String.valueOf(connectSeconds(sCall))));
                    stats.addParam(new MessageParam("TOTAL_DURATION", String.valueOf(seconds(sCall.started))));
                    postEvent(stats);
                }
                break;
            case "AUDIO_SET_MUTE":
                sMuted = "1".equals(param(command, "MUTE"));
                // falls through: the new state is reported
            case "AUDIO_GET_MUTE": {
                Message mute = new Message(KEYSIP, "AUDIO_MUTE", ACCOUNT_ID);
                mute.addParam(new MessageParam("MUTED", sMuted ? "1" : "0"));
                postEvent(mute);
                break;
            }
            case "AUDIO_SET_LEVEL":
                sMicLevel = param(command, "MIC_LEVEL") != null ? param(command, "MIC_LEVEL") : sMicLevel;
                sSpeakerLevel = param(command, "SPEAKER_LEVEL") != null ? param(command, "SPEAKER_LEVEL") : sSpeakerLevel;
                // falls through: the new levels are reported
            case "AUDIO_GET_LEVEL": {
                Message level = new Message(KEYSIP, "AUDIO_LEVEL", ACCOUNT_ID);
                level.addParam(new MessageParam("MIC_LEVEL", sMicLevel));
                level.addParam(new MessageParam("SPEAKER_LEVEL", sSpeakerLevel));
                postEvent(level);
                break;
            }
            case "START_RECORDING":
                if (sRecording == null && param(command, "FILE_NAME") != null) {
                    sRecording = param(command, "FILE_NAME");
                    sRecordingStarted = System.currentTimeMillis();
                }
                break;
            case "STOP_RECORDING":
                stopRecording();
                break;
            default:
                // UA/media/log config, connection type, codec and video commands: accepted.
                break;
        }
    }

    /** Registers the configured account with the backend stand-in that serves its domain. */
    private static void register() {
        unregister();
        String registrar = param(sAccountConfig, "REGISTRAR");
        sDomain = registrar == null ? null : registrar.replaceFirst("^sip:", "");
        sUser = param(sAccountConfig, "CRED_USERNAME");
        sRegistrar = Backend.sipDomain(sDomain);
        if (sRegistrar == null) {
            sRegState = "REG_STATE_FAILURE";
            postAccountState(sRegState, "408", "Request Timeout");
        } else if (!sRegistrar.sipRegister(sUser, param(sAccountConfig, "CRED_DATA"), CONTACT)) {
            sRegState = "REG_STATE_FAILURE";
            postAccountState(sRegState, "403", "Forbidden");
        } else {
            sRegState = "REG_STATE_REGISTERED";
            postAccountState(sRegState, "200", "OK");
        }
    }

    private static void unregister() {
        if (sRegistrar != null) {
            sRegistrar.sipUnregister(sUser, CONTACT);
        }
    }

    private static void dial(String uri, String lineParam) {
        int line = lineParam == null ? 0 : Integer.parseInt(lineParam);
        if (sCall != null) {
            Message failed = new Message(KEYSIP, "ERR_COMMAND_FAILED", ACCOUNT_ID);
            failed.addParam(new MessageParam("COMMAND", "CALL_DIAL"));
            postEvent(failed);
            return;
        }
        String user = uri == null ? "" : uri.replaceFirst("^sip:", "").replaceFirst("@.*$", "");
        String number = user.startsWith("*300") ? user.substring(4)
                : user.startsWith("*2") || user.startsWith("*1") ? user.substring(2) : user;
        Call call = new Call(line, uri, number.replaceAll("[^0-9]", ""), false);
        if (!"REG_STATE_REGISTERED".equals(sRegState)) {
            call.state = "CALL_STATE_ON_HOOK";
            call.status = 408;
            postCallState(call);
            return;
        }
        sCall = call;
        postCallState(call);
        Boolean reach = sRegistrar.sipReach(call.peer);
        int declined = user.startsWith("*300") && !sRegistrar.sipCanPay(sUser, call.peer) ? 402
                : reach == null ? 404 : !reach ? 480
                : Boolean.FALSE.equals(sRegistrar.sipInvite(sUser, call.peer)) ? 486 : 0;
        later(call, 100, () -> {
            if (declined != 0) {
                if (declined != 402) sRegistrar.callEnded(sUser, call.peer, false);
                call.state = "CALL_STATE_DECLINED";
                call.status = declined;
                postCallState(call);
            } else {
                call.status = 180;
                postCallState(call);
                later(call, RING_MILLIS, () -> {
                    call.state = "CALL_STATE_IN_CALL";
                    call.media = "MEDIA_ACTIVE";
                    call.status = 200;
                    call.answered = System.currentTimeMillis();
                    postCallState(call);
                });
            }
        });
    }

    /** Runs a step of a call after a delay, unless that call has ended meanwhile. */
    private static void later(Call call, long millis, Runnable step) {
        TIMER.schedule(() -> {
            synchronized (LOCK) {
                if (sCall == call && "CALL_STATE_CALLING".equals(call.state)) {
                    step.run();
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    private static void answer(String code) {
        Call call = sCall;
        if (call == null || !"CALL_STATE_INCOMING".equals(call.state) || "180".equals(code)) {
            return;
        }
        if (code == null || "200".equals(code)) {
            call.state = "CALL_STATE_IN_CALL";
            call.media = "MEDIA_ACTIVE";
            call.status = 200;
            call.answered = System.currentTimeMillis();
            postCallState(call);
        } else {
            end(call, Integer.parseInt(code));
        }
    }

    private static void hangup() {
        Call call = sCall;
        if (call == null) {
            return;
        }
        if ("CALL_STATE_DECLINED".equals(call.state)) {
            end(call, call.status);
        } else if ("CALL_STATE_INCOMING".equals(call.state)) {
            end(call, 603);
        } else if (call.answered == 0) {
            end(call, 487);
            sRegistrar.callEnded(sUser, call.peer, false);
        } else {
            end(call, 200);
            if (!call.incoming) {
                sRegistrar.callEnded(sUser, call.peer, true);
            }
        }
    }

    private static void end(Call call, int status) {
        stopRecording();
        call.state = "CALL_STATE_ON_HOOK";
        call.media = "MEDIA_INACTIVE";
        call.status = status;
        sCall = null;
        postCallState(call);
    }

    private static long seconds(long since) {
        return (System.currentTimeMillis() - since) / 1000;
    }

    private static long connectSeconds(Call call) {
        return call.answered == 0 ? 0 : seconds(call.answered);
    }

    private static void postCallState(Call call) {
        Message event = new Message(KEYSIP, "CALL_STATE", ACCOUNT_ID);
        event.addParam(new MessageParam("LINE", String.valueOf(call.line)));
        event.addParam(new MessageParam("CALL_STATE", call.state));
        event.addParam(new MessageParam("MEDIA_STATE", call.media));
        event.addParam(new MessageParam("SIP_STATUS", String.valueOf(call.status)));
        event.addParam(new MessageParam("REMOTE_URI", call.remoteUri));
        event.addParam(new MessageParam("SIP_CALL_ID", call.id));
        event.addParam(new MessageParam("CONNECT_DURATION", String.valueOf(connectSeconds(call))));
        event.addParam(new MessageParam("TOTAL_DURATION", String.valueOf(seconds(call.started))));
        postEvent(event);
    }

    /** Closes the recording: a 16-bit mono 8 kHz WAV of silence as long as the recording ran. */
    private static void stopRecording() {
        if (sRecording == null) {
            return;
        }
        int dataBytes = (int) (System.currentTimeMillis() - sRecordingStarted) * 16;
        try (RandomAccessFile wav = new RandomAccessFile(sRecording, "rw")) {
            wav.setLength(0);
            wav.writeBytes("RIFF");
            wav.writeInt(Integer.reverseBytes(36 + dataBytes));
            wav.writeBytes("WAVEfmt ");
            wav.writeInt(Integer.reverseBytes(16));
            wav.writeShort(Short.reverseBytes((short) 1));
            wav.writeShort(Short.reverseBytes((short) 1));
            wav.writeInt(Integer.reverseBytes(8000));
            wav.writeInt(Integer.reverseBytes(16000));
            wav.writeShort(Short.reverseBytes((short) 2));
            wav.writeShort(Short.reverseBytes((short) 16));
            wav.writeBytes("data");
            wav.writeInt(Integer.reverseBytes(dataBytes));
            wav.setLength(44L + dataBytes);
        } catch (IOException e) {
            Message error = new Message(KEYSIP, "ERR_EXCEPTION", ACCOUNT_ID);
            error.addParam(new MessageParam("COMMAND", "STOP_RECORDING"));
            postEvent(error);
        }
        sRecording = null;
    }

    private static String param(Message message, String name) {
        for (MessageParam p : message.getParameters()) {
            if (name.equals(p.getName())) {
                return p.getValue();
            }
        }
        return null;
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
