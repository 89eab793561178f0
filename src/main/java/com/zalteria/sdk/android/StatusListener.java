package com.zalteria.sdk.android;

/**
 * Both callbacks identify the user by JID and repeat the anonymous flag. This lets a listener
 * match each result to its request.
 */
public interface StatusListener {

    /**
     * The status has been set successfully.
     *
     * @param userJid
     *            The user
     * @param anonymous
     *            Whether the sender is anonymous
     * @param showpoints
     *            Whether to show the points for the sender
     */
    void onStatusUpdated(String userJid, boolean anonymous, String showpoints);

    /**
     * This operation failed, the application should tell the user that there
     * has been some failure
     *
     * @param userJid
     *            The user
     * @param anonymous
     *            Whether the sender is anonymous
     * @param errorReason
     *            Reason of the failure
     */
    void onStatusFailed(String userJid, boolean anonymous, String errorReason);

}
