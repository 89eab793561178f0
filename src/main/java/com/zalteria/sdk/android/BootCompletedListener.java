package com.zalteria.sdk.android;

/**
 * ZalteriaSDK.getEventsHandler returns an implementation of this interface.
 */
public interface BootCompletedListener {

	void onDeviceBootCompleted();

}
