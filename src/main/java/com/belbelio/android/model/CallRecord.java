package com.belbelio.android.model;

/**
 * Plain call-log entry. Setters store values as given, with no checks or conversions.
 */
public class CallRecord {
    private long    date;
    private String  phoneNumber;
    private int     duration;
    /**
     * incoming, missedCall and pstn are independent flags, and nothing here keeps them consistent
     * with each other.
     */
    private boolean incoming;
    private boolean missedCall;
    private boolean pstn;
    
    /**
     * Get the date of this record
     * 
     * @return long
     */
    public long getDate() {
        // Returned exactly as stored; this class applies no unit or time-zone conversion.
        return this.date;
    }
    
    /**
     * Get the duration of this call
     * 
     * @return int
     */
    public int getDuration() {
        return this.duration;
    }
    
    /**
     * Get the phone number associated with this call
     * 
     * @return String
     */
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * True if call was incoming
     *
     * @return boolean
     */
    public boolean isIncoming() {
        return this.incoming;
    }

    /**
     * True if call was missed
     * 
     * @return boolean
     */
    public boolean isMissedCall() {
        return this.missedCall;
    }

    /**
     * True if call was pstn
     * 
     * @return boolean
     */
    public boolean isPSTN() {
        return this.pstn;
    }

    public void setDate(long date) {
        this.date = date;
    }
    
    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setMissedCall(boolean missed) {
        this.missedCall = missed;
    }

    public void setPSTN(boolean pstn) {
        this.pstn = pstn;
    }
    
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
