package com.zalteria.sdk.android.internal.innerapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SDK interface to provide the telephony operations in SDK.
 *
 */
public interface IATelephony {

    /**
     *  Possible call statistic values obtainable from an extra within the built intent {@code android.intent.action.PHONE_STATE}.
     *  Each of these value will be used as keys to obtain each of their values from the extra parameter in the intent.
     *
     *  @see IATelephonyHelper#getCallStatisticsValue(Intent, CallStatistics)
     */
    public enum CallStatistics implements Parcelable {
        /**
         * The declaration order is part of the parcel format, because writeToParcel stores the
         * ordinal.
         */
        USED_MODE,
        WANTED_MODE,
        CONNECT_DURATION,
        TOTAL_DURATION,
        PACKETS,
        RTT,
        JITTER,
        BYTES,
        LOSS;

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no special contents.
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            // Writes only the ordinal. Reordering or inserting constants changes the meaning of
            // parcels written before the change.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator< CallStatistics > CREATOR = new Parcelable.Creator< CallStatistics >() {
            @Override
            public CallStatistics createFromParcel( final Parcel in ) {
                // An int outside 0..values().length-1 throws ArrayIndexOutOfBoundsException. Each
                // call to values() also allocates a fresh array copy.
                return values()[ in.readInt() ];
            }

            @Override
            public CallStatistics[] newArray( final int size ) {
                return new CallStatistics[ size ];
            }
        };
    }

    /**
     * Creates call Recording Instance.
     */
    public void startRecordingCall();

    /**
     * Stops call Recording.
     */
    public void stopRecordingCall();
 }
