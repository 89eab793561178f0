/*
 * Connects the keysip event channel inherited from SipEventApp to a single listener, and sends
 * commands back through the same app. The first construction starts one static reader thread. That
 * thread loops forever, blocking in receiveSipEvent, and passes each event typed "KEYSIP" to
 * whichever listener was stored last. Later constructions only replace the listener and reuse the
 * running thread. A KeysipException from sending is printed and swallowed, so callers are not told
 * that a send failed.
 */
package com.zalteria.sdk.android.internal.service.sip;

import se.nordevo.keymessages.Message;
import se.nordevo.keysip.KeysipException;
import se.nordevo.keysip.app.SipEventApp;

public class SipEventAgent extends SipEventApp {
    /**
     * Static and volatile: each new agent overwrites it for all instances, and the reader thread
     * sees the newest value on its next event.
     */
    private static volatile SipEventListener mEventlistener;
    /**
     * Created on the first construction and never cleared, so later agents skip the thread start.
     */
    private static volatile EventListenerThread mListeningThread;

    public interface SipEventListener {
        public void onSipEventReceived(Message event);
    }

    /**
     * valueOf on these names throws IllegalArgumentException for any string that is not an exact,
     * case-sensitive match.
     */
    public static enum SipEventType {
        CALL_STATE,
        ACCOUNT_STATE,
        CALL_DTMF,
        CONF_EVENT,
        MESSAGE_RECEIVED,
        ERR_EXCEPTION,
        VIDEO,
        VID_CALL_STARTED,
        APP_STARTED,
        APP_STOPPED,
        CALL_STATISTICS,
        CODEC_PRIO,
        AUDIO_MUTE,
        AUDIO_LEVEL,
        MODE,
        QOE,
        ERR_COMMAND_FAILED,
        ERR_BAD_COMMAND,
        INCOMING_CALL_REJECTED,
        STUN_TEST
    }

    private final static String TAG = "[SIP] -" + SipEventAgent.class.getSimpleName();

    private final static boolean DBG = false;

    public SipEventAgent(SipEventListener listener) throws KeysipException {
        mEventlistener = listener;
        if (mListeningThread == null) {
            mListeningThread = new EventListenerThread("SIP Event reader");
            mListeningThread.start();
        }
    }

    public Message receiveSipEvent(int timeout) {
        return receiveEvent(timeout);
    }

    void sendSipCommand(Message cmd) {
        try {
            super.sendCommand(cmd);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }

    public void sendSipCommand(Message message, int timeout) {
        try {
            super.sendCommand(message, timeout);
        } catch (KeysipException e) {
            e.printStackTrace();
        }
    }

    private class EventListenerThread extends Thread {

        public EventListenerThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (true) {
                // The timeout is 1000 * 60 * 60 = 3,600,000; a null result fails the check below
                // and the loop waits again.
                Message sipEvent = receiveSipEvent(1000 * 60 * 60);
                // Other message types are dropped; putting the constant first in equals keeps a
                // null type from throwing.
                if (sipEvent != null && "KEYSIP".equals(sipEvent.getType())) {
                    // Copied to a local so that a concurrent replacement cannot change the
                    // listener between the null check and the call.
                    SipEventListener listener = mEventlistener;
                    if (null != listener) {
                        listener.onSipEventReceived(sipEvent);
                    }
                }
            }
        }
    }
}
