/*
 * Declares only public static final String constants and no behaviour: labels for analytics
 * events, the keys sent with them and the values those keys take. Several constants share one
 * value, such as the three "action" keys, the two "state" keys and the two "Canceled" values, so a
 * logged string alone cannot tell which constant produced it. The screen-view logging in
 * AnalyticsTracker uses none of them and passes its own literal names.
 */
package com.belbelio.android.util;

public class AnalyticsConstants {
    /**
     * Event labels mix two styles, upper case with underscores such as "CALL_END" and mixed-case
     * words such as "Recall". Values are matched as exact strings, so case and spacing matter.
     */
    public static final String RECALL_EVENT = "Recall";
    public static final String CALL_END_EVENT = "CALL_END";

    public static final String CALL_STATE_KEY = "state";
    public static final String ANSWERED_STATE = "Answered";
    public static final String CALL_CANCELED = "Canceled";
    public static final String DECLINED_STATE = "Declined";
    /**
     * This is the only call outcome whose text contains a space.
     */
    public static final String TIMED_OUT_STATE = "Timed out";

    public static final String PURCHASE_EVENT = "PURCHASE";
    public static final String PRODUCT_KEY = "product";

    public static final String OPERATION_KEY = "operation";

    public static final String VIEWED_STATE = "Viewed";
    public static final String PURCHASE_INITIATED_EVENT = "PurchaseInitiated";
    /**
     * PURCHASE_CANCELED has the same text as CALL_CANCELED, so the two compare equal even though
     * they sit in different groups.
     */
    public static final String PURCHASE_CANCELED = "Canceled";
    public static final String PURCHASED_STATE = "Purchased";
    public static final String VERIFICATION_FAILED_STATE = "VerificationFailed";

    public static final String INVITE_EVENT = "INVITE";
    public static final String MEDIA_KEY = "media";
    public static final String SMS_CHANNEL = "SMS";
    public static final String EMAIL_CHANNEL = "Email";

    /**
     * The three size values have no key declared next to them in this class.
     */
    public static final String SIZE_SMALL = "Small";
    public static final String SIZE_MEDIUM = "Medium";
    public static final String SIZE_LARGE = "Large";

    public static final String PSTN_CALLS_CHANNEL = "PSTN Calls";

    public static final String MESSAGING_ACTIVITY_NAME = "MESSAGING_ACTIVITY";
    /**
     * ACTION_KEY_MESSAGING, ACTION_KEY_APP and ACTION_KEY_RATE all hold "action", so any code that
     * uses only the string cannot tell them apart.
     */
    public static final String ACTION_KEY_MESSAGING = "action";
    public static final String MESSAGE_SENT_EVENT = "MessageSent";
    public static final String ATTACHMENT_SENT_EVENT = "AttachmentSent";

    public static final String APP_ACTIVITY_NAME = "APP_ACTIVITY";
    public static final String ACTION_KEY_APP = "action";

    public static final String RATE_ACTIVITY_NAME = "RATE_ACTIVITY";
    public static final String ACTION_KEY_RATE = "action";
    public static final String RATE_BAR_POSITIVE_ACTION_EVENT = "RateBarPositiveAction";
    public static final String RATE_BAR_NEGATIVE_ACTION_EVENT = "RateBarNegativeAction";

    public static final String LAUNCH_EVENT = "Launch";

    public static final String INVITE_BAR_PRESSED_EVENT ="InviteBarPressed";

    public static final String TOPUP_FROM_HOME_EVENT ="TopupFromHomeScreen";

    public static final String REG_SIGN_UP_EVENT = "REG_SIGN_UP";
    /**
     * STATE_KEY repeats CALL_STATE_KEY's "state", so the sign-up values below and the call
     * outcomes share one key name.
     */
    public static final String STATE_KEY = "state";
    /**
     * These three labels contain spaces, unlike the camel-case labels elsewhere in the class.
     */
    public static final String SMS_SENT_EVENT = "SMS Sent";
    public static final String CODE_OK_EVENT = "Code OK";
    public static final String CODE_WRONG_EVENT = "Code Wrong";
    public static final String MIGRATED_EVENT = "Migrated";

    public static final String CALL_ATTEMPT_EVENT = "CALL_ATTEMPT";
    public static final String TYPE_KEY = "type";
    public static final String VOIP_TYPE = "VOIP";
    public static final String PSTN_TYPE = "PSTN";

    public static final String DIRECTION_KEY = "direction";
    public static final String DIRECTION_OUT = "Out";
    public static final String DIRECTION_IN = "In";

    public static final String STARTED_FROM_KEY = "startedFrom";
    public static final String SCREEN_CONTACTS = "Contacts";
    public static final String SCREEN_CONTACT_DETAIL = "Contact Detail";
    public static final String SCREEN_KEYPAD = "Keypad";
    public static final String SCREEN_SINGLE_CHAT = "Single Chat";
    public static final String SCREEN_GROUP_CHAT = "Group Chat";
    public static final String SCREEN_RECENTS = "Recents";
    public static final String SCREEN_HOME = "Home";

    public static final String ONBOARDING_ACTIVITY_NAME = "ONBOARDING_ACTIVTY";
    public static final String ONBOARDING_KEY = "onboarding";
    public static final String PHONE_NUMBER_ENTERED_EVENT = "PhoneNumberEntered";
    public static final String PIN_NUMBER_ENTERED_EVENT = "PinNumberEntered";
    public static final String ALLOWED_NOTIFICATION_EVENT= "AllowedNotification";
    public static final String ALLOWED_CONTACTS_ACCESS_EVENT = "AllowedContactsAccess";
    public static final String ALLOWED_MICROPHONE_ACCESS_EVENT = "AllowedMicroPhoneAccess";

    public static final String GET_FREE_NUMBER_EVENT = "GetFreeNumber";

    public static final String CLICK_BUY_CREDITS_EVENT = "ClickBuyCredits";
    public static final String VIEWED_ALL_TIP_SCREENS_EVENT = "ViewedAllTipScreens";

    /**
     * These values are case-sensitive strings. Compare them through the constants rather than
     * retyped text so that the spelling always matches.
     */
    public static final String USER_ACTIVITY_TYPE_KEY = "USER_ACTIVTY_TYPE";
    public static final String USER_EVENT_TYPE_KEY = "UserEventType";
    public static final String INVITES_A_FRIEND_EVENT = "InvitesAFriend";
    public static final String MAKES_FREE_CALL_EVENT = "MakesAFreeCall";
    public static final String BUYS_CREDITS_EVENT = "BuysCredits";
    public static final String SENDS_MESSAGE_EVENT = "SendsAMessage";
    public static final String GETS_FREE_NUMBER_EVENT = "GetsFreeNumber";
    public static final String BUYS_NUMBER_EVENT = "BuysNumber";
    public static final String MAKES_CHARGEABLE_CALL_EVENT = "MakesChargableCall";
    public static final String MAKES_CHARGEABLE_SMS_EVENT = "MakesChargableSms";
}
