package com.belbelio.android.model;

import android.content.Intent;

import com.zalteria.sdk.android.Profile;

/**
 * Plain holder for a notification's type, title, profile payload, intent, display flags and
 * timestamp.
 */
public class NotificationData {
    public int type;

    public String title;

    public Profile payload;

    public Intent intent;

    public boolean dismissible;

    public boolean sticky;

    public long timestamp;
}
