package com.zalteria.sdk.android.internal.call;

import android.content.Intent;

import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.internal.service.sip.SipPhoneController;

/**
 * Holds at most one SipPhoneController. Every call except initSip and startSipStack does nothing
 * while no controller exists.
 */
public class ZKSipProcessHandler {

	private static ZKSipProcessHandler instance = null;

	private SipPhoneController mSipPhone;

	private static final boolean DBG = false;

	protected static final String TAG = "[SIP] -"
			+ ZKSipProcessHandler.class.getSimpleName();

	private ZKSipProcessHandler() {
	}

	/**
	 * This method is used to create a single object of < sip process handler
	 * >.
	 */

	public static ZKSipProcessHandler getInstance() {
		if (instance == null) {

			instance = new ZKSipProcessHandler();
		}

		return instance;

	}

	/**
	 * This method is used to handle a received Sip command
	 * 
	 * @param intent
	 * 
	 *            Incoming intent(sip message)
	 */

	public void handleSipCommand(Intent intent) {

		if (mSipPhone != null) {
			mSipPhone.handleTelephonyCommandIntent(intent);

		}
	}

	/**
	 * This method is used to handle gsm state calls
	 * 
	 * @param newState
	 *            The state of the phone
	 * 
	 * 
	 */

	public void handleGSMPhoneStateChange(int newState) {

		if (mSipPhone != null) {
			mSipPhone.onGsmPhoneCallStateChanged(newState);
		}

	}

	/**
	 * This method is used to initialize the sip stack
	 * 
	 * 
	 * 
	 */

	public void initSip() {

		// Creates the controller and registers it for network changes. startSipStack calls this
		// only when there is no controller yet.
		mSipPhone = new SipPhoneController(ZalteriaSDK.getContext());

		ServiceNetworkMonitor.getInstance(ZalteriaSDK.getContext())
				.registerNetworkListener(mSipPhone);

	}

	/**
	 * This method is used to cancel the sip call for the given party
	 * 
	 * @param partyNumber
	 *            the number of the remote party
	 * 
	 * 
	 */
	public void cancelCall(String partyNumber) {

		if (mSipPhone != null) {
			mSipPhone.onCancel(partyNumber);
		}

	}

	/**
	 * This method is used to ping to sip stack to promote the pending requests
	 * 
	 * 
	 * 
	 */
	public void sendPing() {

		if (mSipPhone != null) {

			// Resources are checked for release before the keep-alive is refreshed.
			mSipPhone.checkAndReleaseResourceIfNecessary();
			mSipPhone.updateKeepAlive();
		}

	}

	/**
	 * This method is used to know whether a sip call is in progress
	 * 
	 * @return true if a sip call is in progress
	 * 
	 * 
	 */
	public boolean isInCall() {

		// No controller means no call can be in progress.
		if (mSipPhone == null) {
			return false;
		}
		return mSipPhone.isInCall();

	}

	/**
	 * This method is used to confirm that it is active and don't require
	 * further network updates
	 * 
	 * 
	 * 
	 */
	public void confirmActiveState() {
		if (mSipPhone != null) {
			mSipPhone.informActive();

		}

	}

	public void startSipStack() {

		// On first start the controller is created and told to start itself. Later starts reuse
		// the existing controller.
		if (mSipPhone == null) {
			initSip();
			if (mSipPhone != null) {
				mSipPhone.informToStartSipPhone();
			}
		} else {
		     
		        mSipPhone.startSipStack();
		}
	}

	public void stopSip() {

		if (mSipPhone != null) {

			mSipPhone.stopSipPhoneController();
			// Clearing the field makes the next startSipStack build a new controller through
			// initSip.
			mSipPhone = null;
		}
	}

}
