package com.zalteria.sdk.android.internal.common;

import android.text.TextUtils;

import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public class ContactsUtils {
    
    private static final String TAG = "ContactsUtils";
    private static final boolean DBG = false;
    
    private ContactsUtils(){
        
    }
    
    /**
     * A null participant is ignored. The contact id is set to 0. The name comes from the
     * configured resource, and "Support Team" is used when the id is -1. Needs ZalteriaSDK's context
     * to be set.
     */
    public static void fillVendorParticipant(final Participant participant){
        if(participant != null) {
            participant.setContactId(0L);
            int name_res_id = ZKConfigHelper.getInstance().getVendorSupportChatNameResId();
            if(name_res_id != -1) {
                participant.setDisplayName(ZalteriaSDK.getContext().getResources().getString(name_res_id));
            } else {
                participant.setDisplayName("Support Team");
            }
        }
    }

    /**
     * Filters out participants/contacts by removing duplicate based on
     * {@link Participant#getMobileNumber()} and removing the logged in user (self
     * user), if present.
     *
     * @param participantList
     *            list of participants
     *
     */
    public static List<Participant> filterParticipants(List<Participant> participantList){
        // The stored username is used as the self number.
        String profileNumber = SettingsManager.getInstance().getUsername();
        return filterParticipants(participantList, profileNumber);
    }

    /**
     * Filters out participants/contacts by removing duplicate based on
     * {@link Participant#getMobileNumber()} and removing the logged in user (self
     * user), if present.
     *
     * @param participantList
     *            list of participants
     * @param profileNumber
     *            Logged in user's profile number
     *
     */
    public static List<Participant> filterParticipants(List<Participant> participantList, String profileNumber){
        // Returns a new empty list, never null.
        if (participantList == null || participantList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Empty numbers are skipped before this comparison, so "" matches nothing.
        if (profileNumber == null) {
            profileNumber = "";
        }
        Set<String> numbers = new HashSet<>(participantList.size());
        List<Participant> filteredList = new ArrayList<>(participantList.size());
        for (Participant participant : participantList) {
            String number = participant.getMobileNumber();
            // Duplicates are compared in bare format, so differently formatted copies of one
            // number collapse. The first occurrence wins and order is kept. profileNumber is not
            // converted, so it matches only if it is already in bare format.
            number = ZKPhoneNumberUtil.toBareFormat(number);
            if (TextUtils.isEmpty(number) || numbers.contains(number) || profileNumber.equals(number)) {
                continue;
            }
            numbers.add(number);
            filteredList.add(participant);
        }
        return filteredList;
    }

    public static boolean isVendorChatParticipant(final String profileNumber) {
        return ZKConfigHelper.getInstance().isVendorChatIdentifier(profileNumber);
    }

}
