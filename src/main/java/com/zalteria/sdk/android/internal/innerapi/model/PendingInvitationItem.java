package com.zalteria.sdk.android.internal.innerapi.model;

/**
 * Plain holder for a pending_invitation row: its _id, the comma-joined numbers still to invite,
 * and how often sending them has been tried.
 */
public class PendingInvitationItem {
    public long id;
    public String contacts;
    public int count;
}
