/*
 * Turns the app's call-control requests into telephony-service commands. Each command is an Intent
 * built by getTelephonyIntent with an operation code, usually the fixed line id 0, and is handed
 * to ServiceCommander. Outgoing-call methods check their input first. An empty target or a missing
 * microphone permission sends an in-app broadcast with an error event and the invalid line id, and
 * no command goes out. Phone numbers are converted to leading-plus form and checked against the IM
 * blocked list. Video layout state sits in a ZKVideoCallManager that exists only after
 * setVideoCallCallback; until then the local video methods do nothing.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SipPhoneHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IATelephony;
import com.zalteria.sdk.android.internal.service.sip.ZKSipManager;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.SrtpKeyCallback;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.VideoSurfaceProvider;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;

/**
 * Top level class of Telephony component's java interface. 
 * One can control TelephonyService's state through this. 
 *
 */
public class ZKTelephonyImpl implements CallController, IATelephony{
	private static final String TAG = "ZKTelephonyImpl";
	private static final boolean DBG = false;
	
	// This ID is for telephony agent started in this mode, only one single instance is running
	//for now.  
	private static final int DEFAULT_LINE_ID   = 0;
	
	/**
	 * Holds the one instance that getInstance creates lazily and then keeps returning.
	 */
	private static ZKTelephonyImpl mInstance;

	/**
	 * Stays null until setVideoCallCallback runs. Every method that uses it checks for null and
	 * skips its local video work, so video setup calls made earlier are dropped without any error.
	 */
	private ZKVideoCallManager mVideoCallManager ; 
	/**
	 * Kept only so getVideoSurfaceCallback can hand it back; this class never calls it.
	 */
	private VideoSurfaceProvider mZkVideoSurfaceCallback;
	/**
	 * Starts false and is only read back through isCallStatisticsEnabled; nothing in this class
	 * acts on it.
	 */
	private boolean mIsCallStatisticsEnabled;
	
	private ZKTelephonyImpl(){
		
	}
	
	/**
	 * Factory method of this class
	 * @return the shared instance, created on first use
	 */
	public static ZKTelephonyImpl getInstance(){
		if( null == mInstance ){
			mInstance = new ZKTelephonyImpl();
		}
		return mInstance;
	}
	
	/**
	 * Generates a new plain intent with specified telephony operation extra data in it.
	 * @param telephonyOp code of the telephony operation
	 * @return Intent Generated Intent
	 */
	private static Intent getTelephonyIntent(int telephonyOp){
		// The intent has no action or component, only the operation code. Callers add the line id
		// and parameters, and ServiceCommander decides how it is delivered.
		Intent intent = new Intent();
		intent.putExtra(SipPhoneHelper.PARAM_TELEPHONY_OPERATION, telephonyOp);
		return intent;
	}
	
	/**
	 * Returns true if the specified string is a phone number which already blocked
	 * by IM service, call to such number would be rejected. 
	 * @param phoneNum: E164 format phone number.
	 * @return boolean return true if the number is blocked, otherwise false
	 */
	private boolean isBlockedNumber(String phoneNum){ 
		// When the number is blocked, a Blocked event is broadcast with the invalid line id so
		// listeners learn why no call started. The caller must then return without sending a call
		// command.
		boolean number_blocked = ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(phoneNum);
		if(number_blocked){
			Intent call_event_intent = new Intent();
			call_event_intent.putExtra("eventType", (Parcelable) CallEvent.Blocked);
			call_event_intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
			InAppBroadcastHelper.sendInAppTelephonyBroadcast(ZalteriaSDK.getContext(), call_event_intent);
		}
		return number_blocked; 
	}
	@Override
	public void answerCall() {
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_ANSWER_CALL);
		intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}


    @Override
    public void answerVideoCall(boolean isVideoEnable) {
        Context context = ZalteriaSDK.getContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_ANSWER_CALL);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        // Uses the same answer operation as answerCall; the only difference is this extra flag.
        intent.putExtra("isVideoCallVideoEnable", isVideoEnable);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

	@Override
	public void declineCall() {
		
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_DECLINE_CALL);
		intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

    @Override
    public void enableVideoPreview(boolean enableVideo) {
        Context context = ZalteriaSDK.getContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_PREVIEW);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        intent.putExtra("enable_preview", enableVideo);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

	@Override
	public void endCall() {
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_END_CALL);
		intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

	@Override
	public void grantedCameraPermission() {
	    // No line id is added here, unlike the per-call commands.
	    ServiceCommander.sendTelephonyCommand(ZalteriaSDK.getContext(), getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_REFRESH));
	}

	@Override
	public void holdCall(boolean holdState) {
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_HOLD);
		intent.putExtra("holdState", holdState);
		intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

	/**
	 * This method is not an interface override. The value named delta goes unchanged into the
	 * "mode" extra, and no line id is attached.
	 */
	public void incMode(int delta) {
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_MODE);
		intent.putExtra("mode", delta);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

	@Override
	public void keyPadPressed(char pressedKeyChar) {
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_KEY_PRESSED);
		// No line id is attached, so the key is sent for whatever the service treats as the
		// current call.
		intent.putExtra("pressedKeyChar", pressedKeyChar);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

	@Override
	public void makeCall(String phoneNumber, boolean makePstnCall) {
		// Passes a null identifier, so the identifier extra is never set on this path.
		makeCall(phoneNumber, makePstnCall, null);
	}
	
    @Override
    public void makeUUIDCall (String uuid, HashMap<String,String> mapHdr){

        // The empty check runs before the permission check, so a null or empty uuid reports
        // TelephonyError even without microphone access. Each failure broadcasts and returns
        // without sending a command.
        if(TextUtils.isEmpty(uuid)){
            Intent broadcast_intent = new Intent();
            broadcast_intent.putExtra("eventType", 
                    (Parcelable) CallEvent.TelephonyError);
            broadcast_intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(ZalteriaSDK.getContext(), broadcast_intent);
            return;
        }
        
        if(!PermissionHelper.hasMicroPhonePermission(ZalteriaSDK.getContext())){
            Intent broadcast_intent = new Intent();
            broadcast_intent.putExtra("eventType", 
                    (Parcelable) CallEvent.NoMicroPhoneAccess);
            broadcast_intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(ZalteriaSDK.getContext(), broadcast_intent);
            return; 
        }

        Context context = ZalteriaSDK.getContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_MAKE_CALL);
        // The uuid travels in the same "phoneNumber" extra as a number. It skips plus-format
        // conversion and the blocked-number check, and isUUIDCall marks it for the service.
        intent.putExtra("phoneNumber" , uuid);
        intent.putExtra("isPstnCall", false);
        intent.putExtra("isUUIDCall", true);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        // The map is stored as a Serializable extra as given; null is allowed and is stored as
        // null.
        intent.putExtra("custom_headers", mapHdr);
        ServiceCommander.sendTelephonyCommand(context, intent); 
    }
    
    @Override
    public void makeCall(String phoneNumber, boolean makePstnCall, String identifier) {
        
        // TextUtils.isEmpty treats both null and "" as empty, so either posts TelephonyError.
        if(TextUtils.isEmpty(phoneNumber)){
            Intent broadcast_intent = new Intent();
            broadcast_intent.putExtra("eventType", 
                    (Parcelable) CallEvent.TelephonyError);
            broadcast_intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(ZalteriaSDK.getContext(), broadcast_intent);
            return;
        }
        
        if(!PermissionHelper.hasMicroPhonePermission(ZalteriaSDK.getContext())){
            Intent broadcast_intent = new Intent();
            broadcast_intent.putExtra("eventType", 
                    (Parcelable) CallEvent.NoMicroPhoneAccess);
            broadcast_intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(ZalteriaSDK.getContext(), broadcast_intent);
            return; 
        }
        
        // If the conversion returns null, the caller's string is kept unchanged, so both the
        // blocked check and the dialled value use the original text.
        String e164_number = ZKPhoneNumberUtil.toLeadingPlusFormat(phoneNumber);
        if(null != e164_number){
            phoneNumber = e164_number; 
        }
        
        // The blocked check runs after conversion, so the lookup sees the same form that would be
        // dialled.
        if(isBlockedNumber(phoneNumber) )
        {
            // A call event has been posted in isBlockedNumber function 
            return;
        }
        Context context = ZalteriaSDK.getContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_MAKE_CALL);
        intent.putExtra("phoneNumber" , phoneNumber);
        intent.putExtra("isPstnCall", makePstnCall);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        // A null or empty identifier leaves the extra absent rather than storing an empty value.
        if(!TextUtils.isEmpty(identifier))
            intent.putExtra("identifier", identifier);
        ServiceCommander.sendTelephonyCommand(context, intent);  
    }

    @Override
    public void makeVideoCall(String phoneNumber, boolean isVideoCallVideoEnable) {
        // Falls back to 0 degrees when no video manager exists yet, so the call can still be
        // placed.
        int orientationDegree =  0;
        if(null != mVideoCallManager){
            orientationDegree = mVideoCallManager.getOrientationDegree();
        }
        makeVideoCall(phoneNumber, isVideoCallVideoEnable, orientationDegree );
    }

    @Override
    public void makeVideoCall(String number, boolean isVideoCallVideoEnable, int videoOrientation) {

        if(TextUtils.isEmpty(number)){
            Intent broadcast_intent = new Intent();
            broadcast_intent.putExtra("eventType", 
                    (Parcelable) CallEvent.TelephonyError);
            broadcast_intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(ZalteriaSDK.getContext(), 
                    broadcast_intent);
            return;
        }
        
        if(!PermissionHelper.hasMicroPhonePermission(ZalteriaSDK.getContext())){
            Intent broadcast_intent = new Intent();
            broadcast_intent.putExtra("eventType", 
                    (Parcelable) CallEvent.NoMicroPhoneAccess);
            broadcast_intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, SipPhoneHelper.INVALID_SIP_LINE_ID);
            InAppBroadcastHelper.sendInAppTelephonyBroadcast(ZalteriaSDK.getContext(), broadcast_intent);
            return; 
        }
        
        String e164_number = ZKPhoneNumberUtil.toLeadingPlusFormat(number);
        if(null != e164_number){
            number = e164_number; 
        }
        
        if(isBlockedNumber(number) )
        {
            // A call event has been posted in isBlockedNumber function
            return;
        }
        
        Context context = ZalteriaSDK.getContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_MAKE_CALL);
        intent.putExtra("phoneNumber" , number);
        intent.putExtra("isPstnCall", false); //PSTN not support video call yet.
        // These extras mark the request as video; the validation before them matches makeCall.
        intent.putExtra("isVideoCall", true);
        intent.putExtra("isVideoCallVideoEnable", isVideoCallVideoEnable);
        intent.putExtra("videoOrientation", videoOrientation);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        ServiceCommander.sendTelephonyCommand(context, intent);  
    
    }

    @Override
	public void muteMicrophone(boolean muteState) {
		Context context = ZalteriaSDK.getContext();
		// Mute and speaker commands carry no line id.
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_MUTE);
		intent.putExtra("muteState", muteState);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

	@Override
	public void onPreviewSurfaceChange() {
		
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE);
		intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Recomputes the orientation in the manager, then pushes the new degree to the service so
	    // the outgoing video matches. Without a manager, a rotation is ignored.
	    if(mVideoCallManager != null ){
	        mVideoCallManager.updateOrientation();
	        setOrientation(mVideoCallManager.getOrientationDegree());
	    }
	    
	}
	
	@Override
	public void onVideoSurfaceChange() {
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_VIDEO_CALL_SURFACE);
		intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

	@Override
	public void registerTelephonyEventReceiver(Context context, BroadcastReceiver receiver) {
		InAppBroadcastHelper.registerTelephonyEventReceiver(context, receiver);
	}

	@Override
	public void sendCallQualityRating(final String callId, final int callRate, final Callbacks.VoidCallback callback) {

		// The callback must not be null. Validation errors are reported on the caller's thread
		// before any thread is started.
		if(TextUtils.isEmpty(callId)){
			callback.onError(ErrorCodes.INVALID_PARAMETER,"Call Id should not be empty" );
			return;
		}
		
		// Rating must be between 1 and 5
		if(!(callRate<=5 && callRate>=1)){
			callback.onError(ErrorCodes.INVALID_PARAMETER,"rating should be greater >= 1 and <=5" );
			return;                
		}
		
		
		// A new thread is started for each rating so the network request stays off the caller's
		// thread. onSuccess and onError therefore run on that background thread, and UI code in
		// the callback must switch threads itself.
		new Thread(new Runnable(){
			@Override
			public void run() {
				WebApiClientV2 client = new WebApiClientV2();
				// Any false result, whatever the cause, is reported as INTERNAL_ERROR with a
				// generic message.
				boolean isSuccess = client.sendCallRating(callId , callRate);
				if(isSuccess){
					callback.onSuccess();
				}else{
					callback.onError(ErrorCodes.INTERNAL_ERROR, "Internal error");
				}
			}
		}).start();
	}

    /**
     * Only updates the local manager; no command is sent to the service.
     */
    public void setBPartyVideoOrientationChange(int orientation) {
        if(mVideoCallManager != null ){
            mVideoCallManager.setBPartOrientation(orientation);
        }
    }
    
    public void setCallStatisticsEnable(boolean enable){
        mIsCallStatisticsEnabled = enable;
    }
    
    public boolean isCallStatisticsEnabled(){
        return mIsCallStatisticsEnabled ;
    }
    
    /**
     * Sends the degree whether or not a video manager exists. The surface, configuration and
     * camera-switch methods call this after changing orientation.
     */
    public void setOrientation(int degree){
        Context context = ZalteriaSDK.getContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_VIDEO_ORIENTATION);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        intent.putExtra("videoOrientation", degree);
        ServiceCommander.sendTelephonyCommand(context, intent);
    }

    @Override
    public void setPreviewSize(int width, int height) {
        // Local only; without a manager the size is discarded.
        if(mVideoCallManager!= null){
            mVideoCallManager.setPreviewSize(width, height);
        }
    }

    @Override
	public void setSpeakerEnabled(boolean enabled) {
		Context context = ZalteriaSDK.getContext();
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_SET_SPEAKER);
		intent.putExtra("speakerState", enabled);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}
	
    @Override
    public void setSrtpKeyCallback(SrtpKeyCallback callback) {
	    // Set on ZKSipManager's static state, not stored on this instance.
	    ZKSipManager.setSrtpKeyCallback(callback);
	}


    @Override
    public void setVideoCallCallback(Activity activity, VideoSurfaceProvider callback) {
        // Each call replaces the manager with a new one bound to the given activity, and the
        // earlier manager is dropped.
        mVideoCallManager = new ZKVideoCallManager(activity);
        mZkVideoSurfaceCallback = callback;
    }
    
    /**
     * Local only, like setPreviewSize; it is a no-op before setVideoCallCallback.
     */
    public void setVideoSize(int width, int height){
       if( null != mVideoCallManager ){
           mVideoCallManager.setSize(width, height);
       }
    }


    @Override
    public void setVideoSurface(View viewLocal, View viewRemote) {
        // After the views are attached, the current orientation is pushed so the service's video
        // matches the new surfaces.
        if(mVideoCallManager != null ){
            mVideoCallManager.setSurfaceView(viewLocal, viewRemote);
            setOrientation(mVideoCallManager.getOrientationDegree());
        }
    }

    
    /**
     * Returns 0 when no manager exists, the same default makeVideoCall uses.
     */
    public int getCurrentVideoCallOrientation(){
        int orientation = 0;
        if(mVideoCallManager != null ){
            orientation = mVideoCallManager.getOrientationDegree();
        }
        return orientation ;
    }
    
    public VideoSurfaceProvider getVideoSurfaceCallback(){
        return mZkVideoSurfaceCallback;
    }

	@Override
	public void start(Context context) {
        // When the app is not in the foreground, the foreground service is started. When it is in
        // the foreground, the SIP agent is started directly.
        if (!InnerZalteriaSDK.isAppInForeground()) {
            ServiceCommander.startForegroundService(context);
        } else {
            ServiceCommander.startSipAgent(context);
        }
	}
	
	@Override
	public void startForeground(Context context) {
        // Does nothing while the app is in the foreground.
        if (!InnerZalteriaSDK.isAppInForeground()) {
            ServiceCommander.startForegroundService(context);
        }
	}

	@Override
	public void startRecordingCall() {
	    // The recording start and stop commands carry only the operation code.
	    ServiceCommander.sendTelephonyCommand(ZalteriaSDK.getContext(), getTelephonyIntent(SipPhoneHelper.OPERATION_START_CALL_REC));
	}

	@Override
	public void stop(Context context) {
        // Stopping needs no foreground check, unlike start.
        ServiceCommander.stopSipAgent(context);
	}

	@Override
	public void stopRecordingCall() {
	    ServiceCommander.sendTelephonyCommand(ZalteriaSDK.getContext(), getTelephonyIntent(SipPhoneHelper.OPERATION_STOP_CALL_REC));
	}

	@Override
	public void switchCurrentCall(boolean isVideoCall) {		
		Context context = ZalteriaSDK.getContext();
		// Asks the service to switch the current call to or from video, depending on the flag.
		Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_CALL);
		intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        intent.putExtra("enable_video_call", isVideoCall);
		ServiceCommander.sendTelephonyCommand(context, intent);
	}

	@Override
	public void toggleCaptureDevice(boolean switchToFront) {
        // The local camera switch and orientation refresh happen only with a manager, but the
        // switch command below is sent to the service in every case.
        if (mVideoCallManager != null) {
            mVideoCallManager.switchCamera(switchToFront);
            setOrientation(mVideoCallManager.getOrientationDegree());
        }

        Context context = ZalteriaSDK.getContext();
        Intent intent = getTelephonyIntent(SipPhoneHelper.OPERATION_HANDLE_VIDEO_SWITCH);
        intent.putExtra(SipPhoneHelper.PARAM_LINE_ID, DEFAULT_LINE_ID);
        intent.putExtra("enable_video_switch", switchToFront);
        ServiceCommander.sendTelephonyCommand(context, intent);
	}

	@Override
	public void unregisterEventReceiver(Context context, BroadcastReceiver receiver) {
		// Pairs with registerTelephonyEventReceiver; pass the same receiver instance that was
		// registered.
		InAppBroadcastHelper.unregisterEventReceiver(context, receiver);
	}

}
