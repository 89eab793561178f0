package com.zalteria.sdk.android.internal.service.sip.model;

/**
 * Call state reported by the SIP engine. ZKSipManager parses the engine's CALL_STATE values with
 * valueOf, so the constant names must match the engine's strings exactly.
 */
public enum SipCallState {
    CALL_STATE_ON_HOOK,
    CALL_STATE_CALLING,
    CALL_STATE_INCOMING,
    CALL_STATE_IN_CALL,
    CALL_STATE_DECLINED
}
