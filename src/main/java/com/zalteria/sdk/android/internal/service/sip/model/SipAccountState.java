package com.zalteria.sdk.android.internal.service.sip.model;

/**
 * Registration state of the SIP account. ZKSipManager parses the engine's REG_STATE values with
 * valueOf, so the constant names must match the engine's strings exactly.
 */
public enum SipAccountState {
    REG_STATE_NONE,
    REG_STATE_REGISTERED,
    REG_STATE_UNREGISTERED,
    REG_STATE_FAILURE
}
