/*
 * Carries call-setup signalling over the IM channel through the native bridge. Outgoing invite and
 * cancel go out as the literal strings "invite" and "cancel", and incoming ones return through the
 * bridge callback into onReceiveXmppCallingSignal. The methods with bodies, except that callback,
 * first check the config's IM-disabled flag and do nothing, or return false, when IM is off.
 */
package com.zalteria.sdk.android.internal.service.xmpp;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;

public class TringXmppManagerImpl implements XmppManagerIntf, JNIBridge.OnXmppCallingSignalListener {

    private static final boolean DBG = false;
    private static final String TAG = "TringXmppManagerImpl";

    private CallSignalListener mCallSignalListener;

    /**
     * Registers this instance with the bridge so incoming calling signals reach
     * onReceiveXmppCallingSignal; cancel signals are handed on to the listener given here.
     */
    public TringXmppManagerImpl(CallSignalListener mCallSignalListener) {
        this.mCallSignalListener = mCallSignalListener;
        JNIBridge.getBridge().setCallingSignalListener(this);
    }

    @Override
    public void sendInviteForCall(String to, final String callId) {
        if (isIMDisabled()) return;
        JNIBridge.getBridge().sendSignalForCalling(to, "invite");
    }

    @Override
    public void sendCancelMessage(String to) {
        if (isIMDisabled()) return;
        JNIBridge.getBridge().sendSignalForCalling(to, "cancel");
    }

    @Override
    public void sendByeMessage(String to) {

    }

    @Override
    public void sendDismissMessage(String to) {

    }

    @Override
    public void sendStatusMessage(final String callId, final String status, String from,
            String to) {
    }

    @Override
    public void connect() {

    }

    @Override
    public void connectInBackground() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void disconnectInBackground() {
        if (isIMDisabled()) return;

        if(ZKIMManagerImpl.getInstance() != null) {
            ZKIMManagerImpl.getInstance().stopIMService();
        }
    }

    @Override
    public void onReceiveXmppCallingSignal(String signal, String from) {
        // Without a listener every incoming signal is ignored, invite included.
        if (mCallSignalListener == null) return;

        if ("invite".equals(signal)) { // invite

            // An incoming invite starts the SDK telephony manager with the SDK context rather than
            // calling the listener.
            ZalteriaSDK.getTelephonyManager().start(ZalteriaSDK.getContext());

        } else if ("cancel".equals(signal)) { // cancel
            // A signal other than invite or cancel matches neither branch and is dropped.
            mCallSignalListener.onCancel(from);
        }
    }

    @Override
    public boolean sendPingToServer() {
        boolean isIMDisabled = ZKConfigHelper.getInstance().isIMDisabled();
        if (isIMDisabled)
            return false;
        
        // A false result can mean IM is disabled, there is no IM connection, or the ping itself
        // failed.
        boolean hasIMConnection = ZKIMManagerImpl.getInstance().hasIMConnection();
        if (!hasIMConnection) {
            return false;
        }
        
        int pingResult = JNIBridge.getBridge().sendPingToServer();
        // The bridge reports success as 0; any nonzero code counts as a failed ping.
        if (pingResult == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        if (isIMDisabled()) return false;
        return ZKIMManagerImpl.getInstance().hasIMConnection();
    }

    @Override
    public boolean isConnectedOrConnecting() {
        if (isIMDisabled()) return false;
        // Uses the same connection check as isConnected, with no separate connecting state.
        return ZKIMManagerImpl.getInstance().hasIMConnection();
    }

    private boolean isIMDisabled() {
        if (ZKConfigHelper.getInstance().isIMDisabled()) {
            return true;
        }
        return false;
    }
}
