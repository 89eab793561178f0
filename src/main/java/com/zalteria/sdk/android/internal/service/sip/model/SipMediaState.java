package com.zalteria.sdk.android.internal.service.sip.model;

/**
 * Media state of a call reported by the SIP engine. ZKSipManager parses the engine's MEDIA_STATE
 * values with valueOf, so the constant names must match the engine's strings exactly.
 */
public enum SipMediaState {
    MEDIA_INACTIVE,
    MEDIA_ACTIVE,
    MEDIA_LOCAL_HOLD,
    MEDIA_REMOTE_HOLD
}
