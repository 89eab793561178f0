package com.zalteria.sdk.android;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Useful to read android Broadcast send from the SDK
 *
 */
public class BroadcastConstants {

    /**
     * corresponding intents for each broadcast type will be delivered using this action value
     */
    public static final String ACTION = "com.zalteria.sdk.android.action.BROADCAST";

    /**
     * unique identifier for each broadcast
     */
    public enum BroadcastType implements Parcelable {
        /**
         * getBroadcastType() returns this when the intent or its broadcast type extra is missing.
         */
        Unknown,

        /**
         * Signifies an incoming call
         */
        IncomingCall,

        /**
         * Signifies a missed call
         */
        MissedCall,

        /**
         * Signifies a custom push message has been received
         */
        CustomizedPushMessage,

        /**
         * Signifies IM(instant message) view needs to be updated (badge count e.t.c)
         */
        IMBadgesChanged,

        /**
         * Signifies SMS(text message) needs to be updated (badge count, SMS chat e.t.c)
         */
        SMSBadgesChanged,

        /**
         * Signifies voiceMail needs to updated (voiceMails count, message e.t.c)
         */
        VoiceMailBadgesChanged,

        /**
         * Award details have been updated
         */
        AwardDetailUpdated,

        /**
         * An award has been received
         */
        AwardReceived,

        /**
         * Contact joined notification
         */
        ContactJoined,

        /**
         * Contact unjoined notification
         */
        ContactUnJoined,

        /**
         * For any custom system message
         */
        CustomSystemMessage,

        /**
         * This is broadcast when the balance for current user is updated
         *
         */
        BalanceUpdated,

        /**
         * This broadcast signifies that the user needs to log in again
         */
        UserUnAuthorized,

        /**
         * When tls connection failure is notified SDK gives this broadcast for any handling
         */
        TLSConnectionFailed;

        /**
         * A parcel carries only the ordinal, so the declaration order of the constants is the
         * format. Reordering or inserting in the middle changes the meaning of parcelled values.
         * For example, TLSConnectionFailed is 14.
         */
        public static final Parcelable.Creator<BroadcastType> CREATOR = new Parcelable.Creator<BroadcastType>() {
            public BroadcastType createFromParcel(final Parcel source) {
                // values() returns a fresh array on each call. An int outside 0 to 14 throws
                // ArrayIndexOutOfBoundsException.
                return BroadcastType.values()[source.readInt()];
            }

            public BroadcastType[] newArray(final int size) {
                return new BroadcastType[size];
            }
        };

        public int describeContents() {
            // No file descriptors are written, so 0 is returned.
            return 0;
        }

        public void writeToParcel(final Parcel dest, final int flags) {
            // Must stay in step with createFromParcel(), which reads back exactly one int.
            dest.writeInt(ordinal());
        }
    }

    /*
     * Extra data used by BroadcastType id
     */

    /**
     * Holds the phone number to which intent is meant for
     *
     * @see BroadcastType#IncomingCall
     * @see BroadcastType#MissedCall
     */
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";

    /**
     * Holds the call-type;
     */
    public static final String EXTRA_CALL_TYPE = "call_type";

    /**
     * Holds the call destination type;
     */
    public static final String EXTRA_CALL_DESTINATION_TYPE = "call_destination_type";

    /**
     * Holds the call-log index
     */
    public static final String EXTRA_CALL_LOG_INDEX = "call_log_index";


    /**
     * Holds true, if call is of type <b>VideoCall</b>;
     *
     * @see BroadcastType#IncomingCall
     */
    public static final String EXTRA_HAS_VIDEO_CALL = "has_video_call";

    /**
     * Holds true, if call is of type <b>PSTN Call</b>;
     *
     * @see BroadcastType#IncomingCall
     */
    public static final String EXTRA_IS_PSTN_CALL = "is_pstn_call";

    /**
     * Holds the phone number of the profile;
     *
     * @see BroadcastType#IncomingCall
     */
    public static final String EXTRA_PROFILE_PHONE_NUMBER = "profile_phoneNumber";

    /**
     * Holds the customized-message that has been sent via push notification
     * 
     * @see BroadcastType#CustomizedPushMessage
     */
    public static final String EXTRA_CUSTOMIZED_MSG = "customizedMsg";

    /**
     * Holds phone-number of the terminal associated with "EXTRA_CUSTOMIZED_MSG"
     *
     * @see #EXTRA_CUSTOMIZED_MESSAGE_TERMINAL_NUMBER
     * @see BroadcastType#CustomizedPushMessage
     */
    @Deprecated
    public static final String EXTRA_CUSTOMIZED_MESSAGE_TERMINAL_NUMBER_OLD = "param_customized_message_terminal_numner";

    /**
     * Holds phone-number of the terminal associated with "EXTRA_CUSTOMIZED_MSG"
     *
     * @see BroadcastType#CustomizedPushMessage
     */
    public static final String EXTRA_CUSTOMIZED_MESSAGE_TERMINAL_NUMBER = "param_customized_message_terminal_number";

    /**
     * Award text
     *
     * @see BroadcastType#AwardDetailUpdated
     * @see BroadcastType#AwardReceived
     */
    public static final String EXTRA_AWARD_TEXT = "param_award_text";

    /**
     * Phone number of the joined contact
     *
     * @see BroadcastType#ContactJoined
     */
    public static final String EXTRA_CONTACT_JOINED = "param_contact_joined";

    /**
     * Custom system message
     *
     * @see BroadcastType#CustomSystemMessage
     */
    public static final String EXTRA_CUSTOM_SYSTEM_MESSAGE = "param_custom_system_message";

    /**
     * Extra to identify broadcasted message.
     */
    public static final String EXTRA_BROADCAST_SMS_PROFILE = "PARAM_BROADCAST_SMS_PROFILE";

    /**
     * Helper method to get the BroadcastType from intent
     *
     * @param intent
     *
     * @return BroadCastType , Incase of error an {@link BroadcastType#Unknown}
     */
    public static BroadcastType getBroadcastType(Intent intent) {
        // The extra key "broadcastType" is a literal, not a constant, and is read twice. A null
        // intent or a missing extra both give Unknown.
        if (null == intent)
            return BroadcastType.Unknown;
        else
            return intent.getParcelableExtra("broadcastType") == null
                    ? BroadcastType.Unknown
                    : (BroadcastType) intent
                    .getParcelableExtra("broadcastType");
    }
}
