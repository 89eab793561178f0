package com.zalteria.sdk.android;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

/**
 *
 * ProfileManager SDK APIs
 *
 */
public interface ProfileManager {

    /**
     * Added with registerProfileUpdateListener() and removed with
     * unregisterProfileUpdateListener(). Unregister a listener when it is no longer needed.
     */
    public interface ProfileUpdateListener {
        /**
         * Takes no arguments and says nothing about which profile changed. A listener must re-read
         * whatever profile state it shows.
         */
        public void profileUpdated();
    }

    /**
     *
     * Returns profile with corresponding msisdn
     *
     * @param msisdn
     *            : Unique phone number for every profile.
     * @return {@link Profile}
     */
    public Profile getProfileForPhoneNumber(String msisdn);

    /**
     *
     * Returns profile with corresponding profile Id
     *
     * @param profileId: unique ID for every profile.
     * @return {@link Profile}
     */
    public Profile getProfileForProfileId(String profileId);

    /**
     *
     * Returns profile with corresponding primary key
     *
     * @param profileRecordId
     *            : primary key of the profile.
     * @return {@link Profile}
     */
    public Profile getProfileForProfilePkId(long profileRecordId);

    /**
     * Gets all inactive profiles
     *
     * @return {@link Profile} list
     */
    public ArrayList<Profile> getAllInActiveProfile();

    /**
     *
     * Gets all non-sim profiles
     *
     * @return {@link Profile} list
     */
    public ArrayList<Profile> getAllNonSimProfile();

    /**
     * This API is used to get all the profiles.
     *
     * @return Collection of {@link Profile}
     */
    public ArrayList<Profile> getAllProfile();

    /**
     * This API is used to get the names of all the profiles which contain the contact.
     *
     * @return Collection of profile names
     */
    public ArrayList<String> getAllProfileNamesForContact(long contactId);

    /**
     * This api is used to get all the sms for particular phone number
     *
     * @param phoneNumber - phone number to be used for querying
     * @return Cursor on the result list. Its the responsibility of the caller to close the cursor
     *         when not using it.
     */
    public Cursor getAllSMS(String phoneNumber);

    /**
     * This api is used to get all the voice mail for particular phone number
     *
     * @param phonenumber - phone number to be used for querying
     * @return Cursor on the result list. Its the responsibility of the caller to close the cursor
     *         when not using it.
     */
    public Cursor getAllVoiceMail(String phonenumber);

    /**
     * Returns the {@link Profile} which is currently selected.
     *
     * @return the current selected profile.
     */
    public Profile getActiveProfile();

    /**
     * Returns the {@link Profile} object for the sim profile.
     *
     * @return Profile object for the sim profile.
     */
    public Profile getSimProfile();

    /**
     *
     * This API is used to fetch the number of unread-SMS from a profile
     *
     * @param managedProfilePkId- managed number of the Profile
     * @return int - no of unread SMS
     *
     */
    public int getSMSBadgeCount(String managedProfilePkId);

    /**
     * @return number of unseen calllogs for a given {@link Profile} primary key
     */
    public int getTotalUnseenCallLogs(long profileRecordId);

    /**
     *
     * This API is used to fetch the number of unread-voice mails from a profile
     *
     * @param managedProfilePkId- managed number of the Profile
     * @return int - no of unread voicemail
     *
     */
    public int getVoiceMailBadgeCount(String managedProfilePkId);

    /**
     * Returns true if the user profile contains current contact.
     *
     * @param profile - the profile
     * @param contactId - contact id associated with the profile
     */
    public boolean isContactInProfile(Profile profile, long contactId);

    /**
     * Adds a contact to the profile
     *
     * @param profile - profile to which a contact is added to
     * @param contactId - contact id associated with the profile
     */
    public void addContactToProfile(Profile profile, long contactId);

    /**
     * Removes a contact from the profile
     *
     * @param profile - profile from which a contact is removed
     * @param contactId - contact id associated with the profile
     */
    public void removeContactFromProfile(Profile profile, long contactId);

    /**
     * Registers ProfileUpdateListener to get notified about the profile status.
     *
     * @param listener: See definition above
     * @see ProfileUpdateListener
     */
    public void registerProfileUpdateListener(
            ProfileUpdateListener listener);

    /**
     * Unregisters ProfileUpdateListener to get notified about the profile status.
     *
     * @param listener: See definition above
     * @see ProfileUpdateListener
     */
    public void unregisterProfileUpdateListener(
            ProfileUpdateListener listener);

    /**
     * Sets active profile for the application.
     */
    public void setCurrentProfile(Profile profile);

    /**
     * Renews the given profile.
     */
    public void renewProfile(int durations, String profileMsisdn, Callbacks.VoidCallback callback);

    /**
     * Composes an SMS chat with the given participants.
     *
     * @param participants - list of participants.
     *
     * @return long value of the chatId.
     */
    public long composeSMSChatWithParticipants(ArrayList<Participant> participants,
                                               String chatName);

    /**
     * Sync all profiles.
     */
    public void syncAllProfiles();

    /**
     * Reads the broadcast intent, which contains Badge summary for user's
     * 'SMS Inbox' and/or 'VoiceMail Inbox'.
     *
     * @param intent - SMS broadcast intent
     * @param chatType - chat type to read broadcast for
     * @param receivedBadgeCount - received badge count
     *
     * @see BroadcastConstants
     * @see ProfileChatSummary
     */
    public ProfileChatSummary readBadgeInfoFromIntent(Intent intent,
                                                      Chat.ChatType chatType, int receivedBadgeCount);

    /**
     * A Listener to start listening for profile image download.
     *
     * @param listener - downloadListener
     */
    public void registerProfileImageDownloadListener(FileTransferListener listener);

    /**
     * Unregister's a profile download listener.
     *
     * @param listener - unregisters and stops listening for profile image download
     */
    public void unregisterProfileImageDownloadListener(
            FileTransferListener listener);

    /**
     * Set the last call log as read for profile
     */
    public void setRecentCallAsReadForProfile(long lastCallRecordId, long profileRecordId);
}
