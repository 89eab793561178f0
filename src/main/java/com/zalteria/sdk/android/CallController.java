package com.zalteria.sdk.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.HashMap;

/**
 * Defines the relevant methods and listeners for call management functionality.
 * one can perform various operations on ongoing or new calls.
 */
public interface CallController {
    /**
     * Parcelled as its ordinal: UNKNOWN 0, RED 1, ORANGE 2, GREEN 3. Inserting or reordering
     * constants changes what an existing parcel decodes to.
     */
    enum CallQualityRating implements Parcelable {
        UNKNOWN, RED, ORANGE, GREEN;
        public static final Parcelable.Creator<CallQualityRating> CREATOR = new Parcelable.Creator<CallQualityRating>() {
            public CallQualityRating createFromParcel(final Parcel source) {
                // An int outside 0 to 3 throws ArrayIndexOutOfBoundsException; there is no
                // fallback to UNKNOWN.
                return CallQualityRating.values()[source.readInt()];
            }

            @Override
            public CallQualityRating[] newArray(final int size) {
                return new CallQualityRating[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }


    /**
     * Types of call events
     */
    enum CallEvent implements Parcelable {
        /**
         * Event is unknown.
         */
        Unknown,

        /**
         * Event sent out when making call starts
         */
        StartCalling,
        /**
         * Event sent out when call start ringing
         */
        StartRinging,
        /**
         * Event sent out when peer answers the call
         */
        InCall,
        /**
         * Event sent out when call ended either due to peer ended call or due to network issue.
         */
        CallEnded,
        /**
         * Error code indicating that peer rejected call with busy code
         */
        UserIsBusy,
        /**
         * Indicates that an incoming call has been missed
         */
        MissedCal,
        /**
         * Event sent by SDK which denotes call quality rating between peers.
         */
        CallQuality,
        /**
         * Error occurred during telephony.
         */
        TelephonyError,
        /**
         * An event reporting call statistics
         */
        CallStatistics,
        /**
         * This code indicates that your account is potentially blocked due to outstanding bill.
         */
        PaymentRequired,


        /**
         * This code indicates that your device couldn't find any MicroPhone to stream audio to receiver
         */
        NoMicroPhoneAccess,
        /**
         * This event is sent when video orientation changes during call
         */
        VideoOrientationChange,

        /**
         * This event is sent when incoming call is blocked
         */
        Blocked,


        /**
         * This event is for video calls
         */
        VideoCallStarted,
        /**
         * This event is triggered when making outgoing Gsm call
         */
        MadeGSMCall;

        /**
         * Parcelled as its ordinal: Unknown is 0, StartCalling 1 and so on up to MadeGSMCall 15.
         * New events must go at the end to keep existing values.
         */
        public static final Parcelable.Creator<CallEvent> CREATOR = new Parcelable.Creator<CallEvent>() {
            public CallEvent createFromParcel(final Parcel source) {
                // An int outside 0 to 15 throws ArrayIndexOutOfBoundsException instead of
                // returning Unknown.
                return CallEvent.values()[source.readInt()];
            }

            @Override
            public CallEvent[] newArray(final int size) {
                return new CallEvent[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Denotes all destination type of call
     */

    enum DestinationType {
        /**
         * Uses explicit ids rather than ordinals, so these values do not depend on declaration
         * order.
         */
        UNKNOWN(0), FREE(1), MOBILE(2), LANDLINE(3), FREE_VIDEO(4);

        private final int id;
        DestinationType(int id) { this.id = id; }
        public int getValue() { return id; }

        /**
         * False for FREE_VIDEO; to test for both free kinds, use !isPSTN().
         */
        public boolean isFree() {
            return id == FREE.getValue();
        }

        /**
         * True for UNKNOWN, MOBILE and LANDLINE; only FREE and FREE_VIDEO are non-PSTN.
         */
        public boolean isPSTN() {
            return id != FREE.getValue() && id != FREE_VIDEO.getValue();
        }

        public boolean isVideo() {
            return id == FREE_VIDEO.getValue();
        }
        /**
         * Any int other than 1 to 4, including 0, maps to UNKNOWN, so this never throws.
         */
        public static DestinationType valueOf(int type) {
            switch (type) {
                case 1:
                    return FREE;
                case 2:
                    return MOBILE;
                case 3:
                    return LANDLINE;
                case 4:
                    return FREE_VIDEO;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Denotes different type of numbers e.g. mobile and landline
     */
    enum PhoneNumberType {
        UNKNOWN, MOBILE, LANDLINE
    }

    /**
     * This enum defines list of all call states for a normal call
     */
    enum CallState implements Parcelable {
        /**
         * Parcelled as its ordinal: UNKNOWN 0 through MEDIA_SURFACE_CHANGE 7. New states must go
         * at the end.
         */
        UNKNOWN, INACTIVE, ACTIVE, LOCAL_HOLD, LOCAL_UNHOLD, REMOTE_HOLD, REMOTE_UNHOLD, MEDIA_SURFACE_CHANGE;

        public static final Parcelable.Creator<CallState> CREATOR = new Parcelable.Creator<CallState>() {
            public CallState createFromParcel(final Parcel source) {
                // An int outside 0 to 7 throws ArrayIndexOutOfBoundsException.
                return CallState.values()[source.readInt()];
            }

            @Override
            public CallState[] newArray(final int size) {
                return new CallState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * answer incoming call
     */
    void answerCall();

    /**
     * Answer incoming FreeCall with or without video
     */
    void answerVideoCall(boolean withVideo);

    /**
     * end ongoing call
     */
    void endCall();

    /**
     * decline incoming call
     */
    void declineCall();

    /**
     * Sets the speaker on/off
     *
     * @param isSpeakerEnabled can be true to enable speaker otherwise speaker will be disabled
     */
    void setSpeakerEnabled(boolean isSpeakerEnabled);


    /**
     * Sets the call on Hold or on Unhold
     *
     * @param enableHold can be true to enable hold otherwise call will be on unhold.
     */
    void holdCall(boolean enableHold);

    /**
     * Starts a new call to a phone number
     *
     * @param targetPhone PTN to make call to
     * @param withVideo call with video preview or not
     */
    void makeCall(String targetPhone, boolean withVideo);

    /**
     * start a Call using callerId
     *
     * @param phoneNumber Actual phone number to dial
     * @param withVideo   start call with video preview or not
     * @param callerId    custom caller-id to report to receiver
     */
    void makeCall(String phoneNumber, boolean withVideo, String callerId);

    /**
     * unhold call
     */
    void switchCurrentCall(boolean unHold);

    /**
     * Plays digit tones one by one on call both user can listen to the tone
     */
    void keyPadPressed(char digit);

    /**
     * Mute microphone for the call.
     *
     * @param mute whether to mute microphone or not
     */
    void muteMicrophone(boolean mute);

    /**
     * Toggles the video capture device
     */
    void toggleCaptureDevice(boolean toggle);

    void makeUUIDCall(String calleeNumber, HashMap<String, String> headers);

    /**
     * Makes a video call
     *
     * @param number number to dial
     */
    void makeVideoCall(String number, final boolean isEmergency);

    /**
     * Makes a video call
     *
     * @param phoneNumber  number to dial
     * @param simCardIndex Sim subscriber number e.g 0 for sim 1
     */
    void makeVideoCall(String phoneNumber, final boolean isEmergency, int simCardIndex);

    /**
     * This API Sends call quality call details.
     *
     * @param callId     Unique key for the Call to which quality is related.
     * @param qualityVal Reported call quality value, Red, Orange and Green.
     */
    void sendCallQualityRating(String callId, int qualityVal, final Callbacks.VoidCallback listener);

    /**
     * register a call event receiver
     *
     * @param context   Context to pass into receiver
     * @param myReceiver {@link BroadcastReceiver} listener
     */
    void registerTelephonyEventReceiver(Context context, BroadcastReceiver myReceiver);

    /**
     * unregister telephony listener
     *
     * @param context  Context listener
     * @param receiver {@link BroadcastReceiver} listener to remove
     */

    void unregisterEventReceiver(Context context, BroadcastReceiver receiver);


    /**
     * Does SDK initialization if missed
     *
     * @param context must be instance of Service or {@link Activity}
     */
    void start(final Context context);

    /**
     * Pauses telephony service.
     *
     * @param context must be instance of Service or Activity
     */
    void stop(final Context context);

    /**
     * Sets the value of SrtpKeyCallback interface
     */
    void setSrtpKeyCallback(SrtpKeyCallback srtpKeyCallback);

    /**
     * Set video call UI callback to CallController
     *
     * @param activity     current activity to get the call.
     * @param videoContent VideoSurface provider to show video
     */
    void setVideoCallCallback(Activity activity, VideoSurfaceProvider videoContent);


    /**
     * Sets up video surfaces to be used for video calls.
     *
     * @param previewSurface   surface to show captured video
     * @param rendererSurface  surface to use to render video from remote peer
     */
    void setVideoSurface(View previewSurface, View rendererSurface);

    /**
     * Called when the video surface changes.
     */
    void onVideoSurfaceChange();

    /**
     * Called when the preview surface changes.
     */
    void onPreviewSurfaceChange();

    /**
     * Updates the preview size, e.g. when device orientation changes.
     * @param width new width of video surface
     * @param height new height of video surface
     */
    void setPreviewSize(int width, int height);

    /**
     * Enable captured video preview
     */
    void enableVideoPreview(boolean enable);

    /**
     * Method needs to be called as soon as camera permission is granted.
     */
    void grantedCameraPermission();

    /**
     * Starts the telephony service in foreground
     *
     * @param context context to start with
     */
    void startForeground(Context context);

    /**
     * This must be called from Activity's onConfigurationChanged()
     *
     * @param newConfig configuration object passed to Activity
     */
    void onConfigurationChanged(Configuration newConfig);
}
