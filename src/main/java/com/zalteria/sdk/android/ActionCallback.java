package com.zalteria.sdk.android;

/**
 * Interface definition for a callback to be invoked when
 * a corresponding action is performed.
 */

public interface ActionCallback {
	/**
	 * Called when the action has succeeded
	 */
	void onComplete();
	
	/**
	 * Called when the action has failed
	 */
	void onFailure(String error);
}
