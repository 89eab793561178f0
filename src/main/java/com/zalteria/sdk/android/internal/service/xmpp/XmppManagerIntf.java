/*
 * Contract for a call-signalling transport: sending invite, cancel, bye, dismiss and status
 * signals, connecting, disconnecting and pinging the server, plus a nested listener for incoming
 * signals.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

public interface XmppManagerIntf {

    /**
     * Each callback receives the sender address of the incoming signal.
     */
    public interface CallSignalListener {
        void onInvite(String from);

        void onCancel(String from);

        void onBye(String from);

        void onDismiss(String from);
    }

    void sendInviteForCall(final String to, final String callId);

    void sendCancelMessage(final String to);

    void sendByeMessage(final String to);

    void sendDismissMessage(final String to);

    void sendStatusMessage(final String caller, final String calleId, final String status,
            final String destAddress);

    void connect();

    void disconnect();

    void connectInBackground();

    void disconnectInBackground();

    public boolean sendPingToServer();

    boolean isConnected();

    boolean isConnectedOrConnecting();
}
