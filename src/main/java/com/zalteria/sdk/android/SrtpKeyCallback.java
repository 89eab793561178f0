package com.zalteria.sdk.android;

/**
 * Defines callback interface for SDK to obtain SRTP keys from application.
 */
public interface SrtpKeyCallback {

    /**
     * Callback to get SRTP key for a call from application.
     * This is a synchronous call. If the application needs to query
     * keys from a remote server, this function must wait till keys are
     * received before returning.
     * @param isOutboundCall true if this is an outbound call.
     * @param callId The unique ID of the call for which keys are needed.
     * @param remoteDomain The remote domain identifier for the call.
     * @param remoteUser The remote user identifier for the call.
     * @param keySizeInBytes Size of keys needed for the call.
     * @return Key to be used for SRTP, or null if keys are not available.
     */
    String onSrtpKey(boolean isOutboundCall,
                     String callId,
                     String remoteDomain,
                     String remoteUser,
                     int keySizeInBytes);
}
