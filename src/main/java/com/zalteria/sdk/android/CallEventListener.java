package com.zalteria.sdk.android;

/**
 * CallEventListener provides callback interface to retrieve callIds of calls
 * being received or made.
 */
public interface CallEventListener {

    /**
     * Called once an outgoing Call starts.
     *
     * @param callId      unique call identifier for this call
     * @param peerId      Contact Id of the peer
     * @param isEmergency is the call emergency or not
     * @param domainName  Domain Name for outgoing call
     *
     */
    void onOutgoingCall(String callId,
                        long peerId,
                        boolean isEmergency,
                        String domainName);


    /**
     * Called once an incoming Call arrives.
     *
     * @param callId      unique call identifier of this call
     * @param peerId      Contact Id of the peer
     * @param isEmergency is the call emergency or not
     * @param domainName  Domain Name for incoming call
     *
     */

    void onIncomingCall(String callId,
                        long peerId,
                        boolean isEmergency,
                        String domainName);

}
