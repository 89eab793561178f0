package com.zalteria.sdk.android.internal.main.contacts;

/**
 * Start and end times, in epoch milliseconds, of the steps of the last contacts sync. Only
 * written; kept for debugging.
 */
public class ContactsTempStatics {

    private static final ContactsTempStatics sInstance = new ContactsTempStatics();

    public volatile long rootStart, rootEnd;
    public volatile long readAllStart, readAllEnd;
    public volatile long conGrpUpdateStart, conGrpUpdateEnd;
    public volatile long savingStart, savingEnd;
    public volatile long read1Start, read1End;
    public volatile long fesUpStart, fesUpEnd;
    public volatile long read2Start, read2End;
    public volatile long fesDownStart, fesDownEnd;

    private ContactsTempStatics() {
    }

    public static ContactsTempStatics getInstance() {
        return sInstance;
    }
}
