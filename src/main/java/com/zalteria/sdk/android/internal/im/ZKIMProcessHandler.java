/*
 * Gates instant-messaging requests on the state of one lazily created XMPP manager. Each request
 * method reads the manager field once into a local and returns if it is null. It then forwards to
 * the native bridge only while the manager is connected and no logout is in progress. initXMPP or
 * startIMService must run first. stopXMPP disconnects and drops the manager, so later calls do
 * nothing until it is recreated, and call-signal events from the XMPP layer are routed to the SIP
 * handler.
 */
package com.zalteria.sdk.android.internal.im;

import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.service.xmpp.TringXmppManagerImpl;
import com.zalteria.sdk.android.internal.service.xmpp.XmppManagerIntf;

public class ZKIMProcessHandler {
    private static final boolean DBG = false;
    protected static final String TAG = "[SIP] -" + ZKIMProcessHandler.class.getSimpleName();
    private XmppManagerIntf mXmppManager;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ZKIMProcessHandler instance;

    /**
     * Handed to the XMPP manager in initXMPP. An invite confirms the SIP active state, a cancel
     * cancels the SIP call with the same id, and bye and dismiss are ignored.
     */
    private final XmppManagerIntf.CallSignalListener mXmppCallSignalListener = new XmppManagerIntf.CallSignalListener() {

        @Override
        public void onInvite(String callId) {
            ZKSipProcessHandler.getInstance().confirmActiveState();
        }

        @Override
        public void onCancel(String callId) {
            ZKSipProcessHandler.getInstance().cancelCall(callId);
        }

        @Override
        public void onBye(String callId) {
        }

        @Override
        public void onDismiss(String callId) {
        }
    };

    private ZKIMProcessHandler() {

    }

    public static ZKIMProcessHandler getInstance() {
        if (instance == null) {
            instance = new ZKIMProcessHandler();
        }
        return instance;
    }

    public void fireIfNeeded() {
        // Reading the field once into a local means a stopXMPP that nulls the field between the
        // check and the use cannot lead to a null dereference here.
        XmppManagerIntf manager = mXmppManager;
        if (manager == null) {
            return;
        }
        // Reconnects only when the manager is neither connected nor connecting and a user is
        // logged in, so a logged-out session is not brought back up.
        if (!manager.isConnectedOrConnecting() && SettingsManager.getInstance().hasUserLoggedIn()) {
            manager.connectInBackground();
        }
    }

    public void getRoomConfiguration(String roomName) {
        XmppManagerIntf manager = mXmppManager;
        if (manager == null) {
            return;
        }
        if (manager.isConnected() && !isLogoutProcessing()) {
            JNIBridge.getBridge().getRoomConfiguration(roomName);
        }
    }

    public void getRoomParticipants(String roomName) {
        XmppManagerIntf manager = mXmppManager;
        if (manager == null) {
            return;
        }
        if (manager.isConnected() && !isLogoutProcessing()) {
            JNIBridge.getBridge().getRoomParticipants(roomName);
        }
    }

    public void getUpdatedArchives(String latestMessageArchivedID) {
        XmppManagerIntf manager = mXmppManager;
        if (manager == null) {
            return;
        }
        if (manager.isConnected() && !isLogoutProcessing()) {
            JNIBridge.getBridge().getUpdatedArchives(latestMessageArchivedID);
        }
    }

    public void initXMPP() {
        if (mXmppManager == null) {
            mXmppManager = new TringXmppManagerImpl(mXmppCallSignalListener);
        }
    }

    public boolean isIMInitializationInProgress() {
        XmppManagerIntf manager = mXmppManager;
        if (manager == null) {
            return false;
        }

        // This branch returns manager.isConnected() itself. Disconnected gives false, but
        // connected during a logout gives true, so initialization is reported as in progress until
        // the logout finishes.
        if (!manager.isConnected() || isLogoutProcessing()) {
            return manager.isConnected();
        }

        return JNIBridge.getBridge().isIMInitializationInProgress();
    }

    public boolean isLogoutProcessing() {
        return ZKIMManagerImpl.getInstance().isLogOutProcessing();
    }

    public void markIMInitializationAsStarted(boolean isStarted) {
        XmppManagerIntf manager = mXmppManager;
        if (manager == null) {
            return;
        }

        // Uses the same gate as the request methods: with no live connection, or during logout,
        // the flag is not passed to the bridge.
        if (!manager.isConnected() || isLogoutProcessing()) {
            return;
        }

        JNIBridge.getBridge().markIMInitializationAsStarted(isStarted);
    }

    public void requestArchiveMessages(String latestMessageArchivedID, boolean isGroupChat,
            String chatID, int messagesCount) {
        XmppManagerIntf manager = mXmppManager;
        if (manager == null) {
            return;
        }

        if (!manager.isConnected() || isLogoutProcessing()) {
            return;
        }

        JNIBridge.getBridge().requestArchiveMessages(latestMessageArchivedID, isGroupChat,
                chatID, messagesCount);
    }

    /**
     * Sends a ping to the server.
     */
    public void sendPing() {
        XmppManagerIntf manager = mXmppManager;
        if (manager != null) {
            manager.sendPingToServer();
        }
    }

    public void startIMService() {
        // Builds the manager if needed, then runs the IM service start on a new thread so the
        // caller does not block.
        if (mXmppManager == null) {
            initXMPP();
        }
        Thread connectThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ZKIMManagerImpl.getInstance().startIMService();
            }
        });
        connectThread.start();
    }

    public void stopXMPP() {
        XmppManagerIntf manager = mXmppManager;
        if (manager != null) {
            manager.disconnectInBackground();
            // Clearing the field makes every request method return early until initXMPP builds a
            // fresh manager.
            mXmppManager = null;
        }
    }

    /**
     * Wakeup service.
     */
    public void wakeup() {
        XmppManagerIntf manager = mXmppManager;
        // A failed ping restarts the IM service. With no manager, nothing happens, so wakeup never
        // creates one.
        if (manager != null && !manager.sendPingToServer()) {
            startIMService();
        }
    }
}
