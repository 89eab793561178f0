/*
 * Defines integer IDs from 0 through 33 for screens, dialogs, popups and bottom sheets. Each value
 * is used once and there are no gaps. Blank lines group related entries, such as the calling,
 * video conference and ADM screens. Interface fields are implicitly public static final, so
 * implementors and callers can use the names directly. A new entry must take the next free number,
 * 34, to keep the values unique.
 */
package com.belbelio.android.contract;

public interface ScreenIds {

    int PSTN_LOGIN_SCREEN = 0;

    int OPEN_SOURCE_CREDITS_DIALOG = 1;

    int ERROR_REPORT_SCREEN = 2;

    int TRANSLATION_POPUP = 3;

    int ABOUT_DIALOG = 4;


    int USER_PROFILE_SCREEN = 5;

    int ALBUM_PROFILE_SCREEN = 6;

    int ROBOT_SNAPSHOT_SCREEN = 7;

    int VIDEO_WALL_SCREEN = 8;

    int USER_VIDEO_LIST_SCREEN = 9;


    int VIDEO_GROUP_BROADCAST_POPUP = 10;

    int SET_PHOTO_SCREEN_VIDEO_WALL = 11;


    int CALLING_SCREEN = 12;

    int CALL_OPTIONS = 13;

    int BLOCKED_CALLER_LIST_SCREEN = 14;


    int VIDEO_CONFERENCE_INVITATION_SCREEN = 15;

    int VIDEO_CONFERENCE_VIEW_SCREEN = 16;


    int ADM_VIDEO_CALL_SCREEN = 17;

    int ADM_VIDEO_WALL_SCREEN = 18;

    int SET_PHOTO_SCREEN_ADM = 19;

    int PLAY_VIDEO_SCREEN_ADM = 20;

    int PRIVILEGE_ELEVATOR_ADM = 21;


    int CONFIRMATION_DIALOG = 22;

    int SET_PHOTO_SCREEN = 23;

    int CREATE_GUEST_POPUP = 24;

    int GUEST_QR_POPUP = 25;

    int DATE_AND_TIME_BOTTOM_SHEET = 26;

    int PICK_CONTACT_SCREEN = 27;


    int REPORT_EMERGENCY_POPUP = 28;


    int ROBOT_STATUS_INFO_SCREEN = 29;


    int BLOCKED_CONTACT_SCREEN = 30;


    int MESSAGE_THREADS_SCREEN = 31;

    int MESSAGE_THREAD_SCREEN = 32;

    int BOTTOMSHEET_MESSAGE_OPTIONS = 33;

}
