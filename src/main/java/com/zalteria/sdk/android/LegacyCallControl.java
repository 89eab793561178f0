package com.zalteria.sdk.android;

/**
 * Legacy call controls.
 */
public interface LegacyCallControl {
    /**
     * Enable SRTP security on call.
     */
    @Deprecated
    void setSrtpMandatory(boolean srtpMandatory);

    /**
     * Disables Voice scrambling option.
     */
    @Deprecated
    void disableScrambler();

    /**
     * Disables use of SRTP with AES_128 cipher
     */
    @Deprecated
    void disableUsingSRTP_AES_128();

    /**
     * Sets the vendor chat identifier, it is required for vendor chat
     *
     * @param identifier of vendor chat
     * @param nameResId   prefix name, e.g "safety", "security message" etc
     */
    @Deprecated
    void setVendorChatIdentifier(String identifier, int nameResId);
}
