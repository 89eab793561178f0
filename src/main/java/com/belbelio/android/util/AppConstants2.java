package com.belbelio.android.util;

/**
 * Shared intent actions, extra keys, request codes and selection limits; the private constructor
 * blocks instantiation.
 */
public class AppConstants2 {
    public static final String ACTION_UPDATE_CREDIT_INFO = "com.belbelio.update_credit_info";

    public static final String ACTION_NEW_CONTACT = "com.belbelio._new_contact";
    public static final String ACTION_INVITE_PENDING_REWARDS = "com.belbelio.invite.pending_rewards";
    public static final String ACTION_CAMPAIGN_UPDATE = "com.belbelio.campaign.update";


    // group private
    public static final String HOME_SCREEN_GROUP_PRIVATE = "COM.VOCA.ANDROID.HOME_SCREEN_GROUP_PRIVATE";
    public static final String COLLEAGUES_GROUP_PRIVATE = "COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE";
    public static final String FAMILY_GROUP_PRIVATE = "COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE";

    /**
     * 101–104 do not overlap the 501–509 permission request codes in PermissionUtils.
     */
    public static final int REQUEST_CODE_101 = 101;
    public static final int REQUEST_CODE_102 = 102;
    public static final int REQUEST_CODE_103 = 103;
    public static final int REQUEST_CODE_104 = 104;

    public static final int DEFAULT_LIMIT = 2000;

    /**
     * Selection-mode value 2 means multi-select.
     */
    public static final int SELECTION_MODE_MULTI = 2;

    public static final String EXTRA_CURRENT_SELECTED_COUNT = "CURRENT_SELECTED_COUNT";

    public static final String TYPE_MESSAGE = "TYPE_MESSAGE";

    public static final String EXTRA_SELECTED_TYPE = "SELECTED_TYPE";

    public static final String TYPE_RECENT_CALL = "TYPE_RECENT_CALL";

    public static final String TYPE_CONTACT = "TYPE_CONTACT";

    /**
     * Upper bound of 7 on selected items.
     */
    public static final int MAX_SELECTION_COUNT = 7;

    public static final int SELECTION_TYPE_1 = 1;

    public static final int SELECTION_TYPE_2 = 2;

    public static final int SELECTION_TYPE_3 = 3;

    public static final int SELECTION_TYPE_4 = 4;

    public static final String EXTRA_PHONE_NUMBER = "PARAM_PHONE_NUMBER";

    /**
     * Constants only; never instantiated.
     */
    private AppConstants2() {
    }

}
