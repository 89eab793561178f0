/*
 * Keeps the device's local profile records in step with a web API and answers profile,
 * contact-link, chat, badge and call-log queries by delegating to DAO singletons. Server calls run
 * on new background threads, and any callbacks are invoked from those threads. Responses that list
 * profiles all pass through insertOrUpdateProfile, which inserts or updates each profile, queues
 * avatar and voice-mail downloads, prunes stale rows on a full sync, removes duplicate rows and
 * then tells the update listeners. composeSMSChatWithParticipants builds either a one-to-one SMS
 * chat after phone-number validation or a multi-number SMS chat with a generated id.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.zalteria.sdk.android.Callbacks.VoidCallback;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileManager;
import com.zalteria.sdk.android.ProfileChatSummary;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileContactRelDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSyncManager;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ProfileSyncListener;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.FileTransferListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so every method reads and writes state only through the DAOs and other
 * singletons it calls.
 */
public class ZKProfileManagerImpl implements ProfileManager {
    private static final String TAG = "ZKProfileManagerImpl";

    private static final boolean DBG = false;

    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static volatile ZKProfileManagerImpl mInstance = null;

    private ZKProfileManagerImpl() {

    }

    /**
     * Creates the single instance lazily on first use; later calls return the same object.
     */
    public static ZKProfileManagerImpl getInstance() {
        if (null == mInstance) {
            mInstance = new ZKProfileManagerImpl();
        }
        return mInstance;
    }

    /**
     * Expects JSON shaped as {"profiles": {profileId: {...}}}. When isUpdateProfile is true the
     * response is taken as partial, so local profiles missing from it are kept; when false it is a
     * full list and missing ones are deleted. Malformed JSON or a missing "profiles" object
     * returns without touching the database or notifying listeners.
     */
    private void insertOrUpdateProfile(final String responseValue, boolean isUpdateProfile) {
        JSONObject profileWrapper = null;
        Iterator<String> iterator;
        ArrayList<String> allIdsToBeDeleted;

        try {
            final JSONObject jsonObject = new JSONObject(responseValue);
            profileWrapper = jsonObject.optJSONObject("profiles");
            if (null == profileWrapper) {
                return;
            }

            iterator = profileWrapper.keys();
            String encThumbnailImageFolder = ProfileImageHandler.getInstance().getEncTempProfileImageFolder();
            String encVoiceMailImageFolder = ProfileImageHandler.getInstance().getEncTempProfileVoiceMailFolder();
            // Starts with every local profile id; each id seen in the response with a phone number
            // is removed, and whatever is left is deleted below. Example: local A, B, C and a
            // response with A and C leaves B to delete on a full sync.
            allIdsToBeDeleted = ProfileDAO.getInstance().getAllProfileIds();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                if (null == key) {
                    continue;
                }
                JSONObject profile = null;
                try {
                    // Looked up before the fields are read so the code can choose between insert
                    // and update for this server id.
                    Profile previousProfile = ProfileDAO.getInstance().getZKProfileUsingProfileId(key);
                    profile = profileWrapper.optJSONObject(key);
                    final String profileMno = profile.optString("phone_number");
                    // An entry without a phone number is skipped before its id leaves the delete
                    // list, so on a full sync such a profile is deleted locally.
                    if (TextUtils.isEmpty(profileMno)) {
                        continue;
                    }

                    // remove profile id from list
                    allIdsToBeDeleted.remove(key);

                    final String country = profile.optString("country");
                    final int isAvailable = profile.optInt("available");
                    final String city = profile.optString("city");
                    final String state = profile.optString("state");
                    final String expiryData = profile.optString("expiry");
                    final String displayName = profile.optString("name");
                    final String thumbNailImageName = profile.optString("avatar");
                    final String vmName = profile.optString("vm_path");
                    final int isVmName = profile.optInt("voice_mail", 0);
                    final int durationId = profile.optInt("durationID", -1);
                    final boolean principal = profile.optBoolean("principal", false);

                    // A missing durationID (default -1) marks the profile prepaid; any present
                    // value, e.g. 3, makes isPrepaid false.
                    boolean isPrepaid = (durationId == -1);

                    if (null == previousProfile) {
                        ProfileDAO.getInstance().insertProfile(key, profileMno, displayName, country, state, city, expiryData,
                                principal, isPrepaid, isVmName, isAvailable);
                        // Re-read after the insert so previousProfile carries the local primary
                        // key needed for the image and voice-mail path updates below.
                        previousProfile = ProfileDAO.getInstance().getZKProfileUsingProfileId(key);
                    } else {
                        ProfileDAO.getInstance().updateProfile(previousProfile, displayName, country, state, city, expiryData,
                                isPrepaid, isVmName, isAvailable, profileMno);
                    }

                    // If the avatar file is not already stored, the sync status is set to 0 and a
                    // download into the encrypted temp folder is queued, keyed by profile id.
                    // Otherwise the stored path is rebuilt as folder plus avatar name plus the
                    // image extension.
                    if (!TextUtils.isEmpty(thumbNailImageName)) {
                        boolean isNeedToDownload = !ProfileImageHandler.getInstance()
                                .isProfileItemExists(thumbNailImageName,ZKFileTransferManager.Category.ProfileImage);
                        if (isNeedToDownload) {
                            ProfileDAO.getInstance().updateProfileImageSyncStatus(key, 0);
                            ZKAmazonS3Manager.getInstance().downloadFile(key,encThumbnailImageFolder,thumbNailImageName,
                                    ZKMessage.AttachmentType.IMAGE, ZKFileTransferManager.Category.ProfileImage);
                        } else {
                            if (previousProfile != null) {
                                String path = encThumbnailImageFolder + thumbNailImageName
                                        + ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE);
                                ProfileDAO.getInstance().updateProfileImage(previousProfile.getId(), path);
                            }
                        }
                    }
                    // if profile is voice mail then and then only we
                    // should sync vm
                    if (!TextUtils.isEmpty(vmName) && isVmName == 2) {
                        boolean isNeedToDownload = !ProfileImageHandler.getInstance()
                                .isProfileItemExists(vmName,ZKFileTransferManager.Category.ProfileVoiceMail);
                        if (isNeedToDownload) {
                            ZKAmazonS3Manager.getInstance().downloadFile(vmName,encVoiceMailImageFolder,vmName,
                                    ZKMessage.AttachmentType.AUDIO,ZKFileTransferManager.Category.ProfileVoiceMail);
                        } else {
                            if (previousProfile != null) {
                                final String vmPath = ProfileImageHandler.getInstance().getEncProfileVoiceMailFolder()
                                        + vmName;
                                ProfileDAO.getInstance().updateProfileVoiceMail(previousProfile.getId(), vmPath);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // remove invalid/deleted profile
            if (null != allIdsToBeDeleted && allIdsToBeDeleted.size() > 0 && !isUpdateProfile) {
                for (int i = 0; i < allIdsToBeDeleted.size(); i++) {
                    final String profileId = allIdsToBeDeleted.get(i);
                    // An id equal to "principal", in any letter case, is never deleted by this
                    // pass.
                    if (!TextUtils.isEmpty(profileId) && !"principal".equalsIgnoreCase(profileId)) {
                        ProfileDAO.getInstance().deleteProfile(profileId);
                    }
                }
            }


            // Removes duplicate rows: the first row for each profile id in getAllProfile order is
            // kept, and later rows and rows with an empty id are deleted by primary key. Example:
            // rows (1,"A"), (2,"A"), (3,"") leave only row 1.
            ArrayList<Profile> allProfiles = ProfileDAO.getInstance().getAllProfile();
            if (null != allProfiles) {
                HashMap<String, Profile> profileHashMap = new HashMap<>();
                for (int i = 0; i < allProfiles.size(); i++) {
                    final Profile currentProfile = allProfiles.get(i);
                    if (currentProfile != null) {
                        final String profileId = currentProfile.getProfileId();
                        if (TextUtils.isEmpty(profileId)) {
                            ProfileDAO.getInstance().deleteProfileById(currentProfile.getId());
                        } else {
                            if (profileHashMap.containsKey(profileId)) {
                                ProfileDAO.getInstance().deleteProfileById(currentProfile.getId());
                            } else {
                                profileHashMap.put(profileId, currentProfile);
                            }
                        }
                    }
                }
            }
            // notify listeners
            ProfileSyncListener.getInstance().onProfileUpdated();
        } catch (JSONException e) {
        }
    }

    @Override
    public void syncAllProfiles() {
        // Passes false so a plain profile sync does not start IM, contact sync or missed-call
        // sync.
        getAllProfiles(false);
    }

    @Override
    public Profile getActiveProfile() {
        return ProfileDAO.getInstance().getCurrentActiveProfile();
    }

    @Override
    public ArrayList<Profile> getAllProfile() {
        return ProfileDAO.getInstance().getAllProfile();
    }

    @Override
    public Profile getProfileForPhoneNumber(final String phoneNumber) {
        return ProfileDAO.getInstance().getProfileForPhoneNumber(phoneNumber);
    }

    @Override
    public void setCurrentProfile(final Profile profile) {
        ProfileDAO.getInstance().setActiveProfile(profile);
    }

    @Override
    public boolean isContactInProfile(Profile profile, long contactId) {
        // Uses the profile's local primary key, not its server profile id, to look up the contact
        // link.
        return ProfileContactRelDAO.getInstance().isContactExists(profile.getId(), contactId);
    }

    @Override
    public void addContactToProfile(Profile profile, long contactId) {
        ProfileContactRelDAO.getInstance().insertContactInProfile(profile.getId(), contactId);
    }

    @Override
    public ArrayList<String> getAllProfileNamesForContact(long contactId) {
        // Returns null rather than an empty list when the contact belongs to no profile; profiles
        // whose name is empty are left out of the result.
        ArrayList<Long> profileIds = ProfileContactRelDAO.getInstance().getProfilesForContactId(contactId);
        if (profileIds == null || profileIds.size() == 0) return null;
        ArrayList<String> profileNames = new ArrayList<>();

        for (int i = 0; i < profileIds.size(); i++) {
            String profileName = ProfileDAO.getInstance().getProfileNameByPkId(profileIds.get(i));
            if (!TextUtils.isEmpty(profileName))
                profileNames.add(profileName);
        }
        return profileNames;
    }

    @Override
    public void removeContactFromProfile(Profile profile, long contactId) {
        ProfileContactRelDAO.getInstance().deleteContactFromProfile(profile.getId(), contactId);
    }

    @Override
    public Profile getSimProfile() {
        return ProfileDAO.getInstance().getSimProfile();
    }

    @Override
    public ArrayList<Profile> getAllNonSimProfile() {
        return ProfileDAO.getInstance().getAllNonSimProfile();
    }

    @Override
    public ArrayList<Profile> getAllInActiveProfile() {
        return ProfileDAO.getInstance().getAllInActiveProfile();
    }

    @Override
    public Profile getProfileForProfileId(String profileId) {
        return ProfileDAO.getInstance().getZKProfileUsingProfileId(profileId);
    }

    @Override
    public void registerProfileImageDownloadListener(FileTransferListener listtener) {
        ProfileSyncListener.getInstance().registerProfileImageTransferListListener(listtener);
    }

    @Override
    public void unregisterProfileImageDownloadListener(FileTransferListener listtener) {
        ProfileSyncListener.getInstance().unregisterProfileImageTransferListListener(listtener);
    }

    @Override
    public ProfileChatSummary readBadgeInfoFromIntent(Intent intent, Chat.ChatType chatType, int badge) {
        // The profile id comes from the "PARAM_BROADCAST_SMS_PROFILE" extra and is null if the
        // intent lacks it.
        final String profileId = intent.getStringExtra("PARAM_BROADCAST_SMS_PROFILE");
        return IMChatDAO.getInstance().getBadgeDetails(profileId, chatType, badge);
    }

    @Override
    public Profile getProfileForProfilePkId(long id) {
        return ProfileDAO.getInstance().getProfileForProfilePkId(id);
    }

    @Override
    public Cursor getAllSMS(String profileId) {
        return IMChatDAO.getInstance().getAllChats(Chat.ChatType.SMS, profileId);
    }

    @Override
    public void registerProfileUpdateListener(ProfileUpdateListener listener) {
        ProfileSyncListener.getInstance().registerProfileUpdateListListener(listener);
    }

    @Override
    public void unregisterProfileUpdateListener(ProfileUpdateListener listener) {
        ProfileSyncListener.getInstance().unregisterProfileUpdateListListener(listener);
    }

    @Override
    public Cursor getAllVoiceMail(String profileId) {
        return IMChatDAO.getInstance().getAllChats(Chat.ChatType.VoiceMail, profileId);
    }

    @Override
    public int getSMSBadgeCount(String profileId) {
        // The SMS and voice-mail badge counts both come from getBatchCount, differing only in chat
        // type.
        return IMChatDAO.getInstance().getBatchCount(profileId, Chat.ChatType.SMS);
    }

    @Override
    public int getVoiceMailBadgeCount(String profileId) {
        return IMChatDAO.getInstance().getBatchCount(profileId, Chat.ChatType.VoiceMail);
    }

    @Override
    public int getTotalUnseenCallLogs(long profileId) {
        return CallLogDAO.getInstance().getTotalUnseenLogsForProfile(profileId);
    }

    @Override
    public void setRecentCallAsReadForProfile(long callLogId, long profileId) {
        CallLogDAO.getInstance().updateLogAsSeen(callLogId, profileId);
    }

    /**
     * Returns the row id from createChat on success, -1 when there are no participants, no profile
     * id, no participant left after filtering or no IM connection for a multi-number chat, and -4
     * when a single number fails validation.
     */
    @Override
    public long composeSMSChatWithParticipants(ArrayList<Participant> participants, String profileId) {
        // if no participants then we cant create chat
        if (null == participants || participants.isEmpty())
            return -1;
        // if no profile id is send then we can not create the chat
        if (TextUtils.isEmpty(profileId))
            return -1;
        // Participants are filtered by ContactsUtils before any work; if none remain no chat can
        // be built.
        final List<Participant> filteredListWithoutContactNum = ContactsUtils.filterParticipants(participants, null);
        if (filteredListWithoutContactNum.isEmpty())
            return -1;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (filteredListWithoutContactNum.size() == 1) {
            String numberList = "";
            final Participant participant = filteredListWithoutContactNum.get(0);
            final String mobileNumber = participant.getMobileNumber();
            String number = ZKPhoneNumberUtil.toLeadingPlusFormat(mobileNumber);
            // The peer chat id is made from the plus-prefixed number before validation, and that
            // number also becomes the chat's number list.
            String chatIdForPeer = JNIBridge.getBridge().createPeerToPeerChat(number);
            numberList = number;
            String isoCode = SettingsManager.getInstance().getIsoCode();
            // With no stored ISO code, the default locale's country is used as the region for
            // parsing.
            if (TextUtils.isEmpty(isoCode)) {
                isoCode = Locale.getDefault().getISO3Country();
            }
            // 1. Parse the number with the available country
            try {
                // A NumberParseException is caught below, so a number libphonenumber cannot parse
                // goes on to chat creation unvalidated.
                Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(number, isoCode);
                boolean isValid = phoneUtil.isValidNumber(parsedNumber);
                // 2. If not valid then check for the countries
                // where we allow calling of short code
                if (!isValid) {
                    int countryCode = parsedNumber.getCountryCode();
                    // Only for country codes in the configured ignore list is an otherwise invalid
                    // number allowed. Every occurrence of the country-code digits is stripped from
                    // the raw number; e.g. code 44 turns "+4412345" into "+12345", 6 characters,
                    // which passes, while "+44123" becomes "+123", 4 characters, and returns -4.
                    // The plus sign counts toward the length.
                    if (ZKConfigHelper.getInstance().getIgnoreCountryCodeForVerification().contains(countryCode)) {
                        // Build a mobile from this number.
                        // skip the country code part.
                        String mobNumberWithoutCountryCode = mobileNumber.replace("" + parsedNumber.getCountryCode(), "");
                        // if the number is more than 4
                        // charectors then we will allow the call.
                        if (null != mobNumberWithoutCountryCode
                                && mobNumberWithoutCountryCode.length() >= 5) {
                        } else {
                            return -4;
                        }
                    } else {
                        // Other countries we can not call.
                        return -4;
                    }
                }
            } catch (NumberParseException e) {
            }
            // Falls back to the raw mobile number as the chat name when the participant has no
            // display name.
            String profileName = participant.getDisplayName();
            if (TextUtils.isEmpty(profileName)) {
                // We will be using the number as the profile name if
                // there is no contact linked or contact came without a
                // name
                profileName = participant.getMobileNumber();
            }
            // The boolean argument is false here and true in the multi-number branch below.
            return IMChatDAO.getInstance().createChat(numberList, chatIdForPeer, profileName, false,
                    Chat.ChatState.Created, Chat.ChatType.SMS, profileId);
        } else {
            // test the im connectivity
            final ZKIMManagerImpl imManagerImpl = ZKIMManagerImpl.getInstance();
            // A multi-number chat needs a live IM connection; without it -1 is returned before
            // anything is built.
            if (!imManagerImpl.hasIMConnection()) {
                return -1;
            }
            // create the number list.
            String numberList = "";
            // Joins the plus-prefixed numbers with commas, e.g. "+15551,+15552".
            for (int i = 0, m = filteredListWithoutContactNum.size(); i < m; i++) {
                final Participant participant = filteredListWithoutContactNum.get(i);
                if (i != 0) {
                    numberList += ",";
                }
                String number = participant.getMobileNumber();
                number = ZKPhoneNumberUtil.toLeadingPlusFormat(number);
                numberList += number;
            }

            // The chat id is a name-based UUID of the current time in milliseconds, with the
            // user's jid appended, then passed through SimpleCrypto.md5. The time makes ids differ
            // between calls and the jid makes them differ between users. The chat is created with
            // an empty name.
            final String jid = SettingsManager.getInstance().retrieveXmppContainer().safeGetValue(
                    XmppContainer.XmppContainerEnum.jid).trim();
            String chatId = UUID.nameUUIDFromBytes(
                    String.valueOf(System.currentTimeMillis()).trim().getBytes()).toString();
            chatId = chatId.trim();
            chatId += jid;
            chatId = SimpleCrypto.md5(chatId).trim();

            return (IMChatDAO.getInstance().createChat(numberList, chatId, "", true,
                    Chat.ChatState.Created, Chat.ChatType.SMS, profileId));
        }
    }

    public String getVoiceMailFolder() {
        return ZKFileStorage.getVoiceMailFolder();
    }

    /**
     * Sends one key/value change for a profile and does nothing unless all three strings are
     * non-empty. There is no callback, and a null or non-200 response leaves local data as it was.
     */
    public void updateProfile(final String profileId, final String key, final String value) {
        if (!TextUtils.isEmpty(profileId) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final NetworkUtility.Response response = WebApiClientV2.updateProfile(profileId, key, value);
                    if (null != response) {
                        if (response.responseCode == HttpURLConnection.HTTP_OK) {
                            // Merged with pruning off, since the response may hold only this
                            // profile.
                            insertOrUpdateProfile(response.responseValue, true);
                            if ("avatar".equalsIgnoreCase(key)) {
                                // Runs after insertOrUpdateProfile, which may have set the image
                                // sync status to 0 when the avatar file was not found locally;
                                // setting 1 here marks the image as in sync.
                                ProfileDAO.getInstance().updateProfileImageSyncStatus(profileId, 1);
                                ProfileImageHandler.getInstance().updateProfileFolder(value,
                                        ZKFileTransferManager.Category.ProfileImage);
                            } else if ("vm_path".equalsIgnoreCase(key)) {
                                ProfileImageHandler.getInstance().updateProfileFolder(value,ZKFileTransferManager.Category.ProfileVoiceMail);
                            }
                        }
                    }
                }
            }, "update_profile").start();
        }
    }

    /**
     * Uploads the image and thumbnail paths for a profile; a 200 response is merged without
     * pruning, and the image sync status is then set to 1, overriding any 0 set during the merge.
     */
    public void updateProfileImage(final String profileId, final String profileImagePath, final String thumbnailImagePath) {
        if (!TextUtils.isEmpty(profileId) && !TextUtils.isEmpty(profileImagePath) && !TextUtils.isEmpty(thumbnailImagePath)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final NetworkUtility.Response response = WebApiClientV2.updateProfileImage(profileId, profileImagePath, thumbnailImagePath);
                    if (null != response) {
                        if (response.responseCode == HttpURLConnection.HTTP_OK) {
                            insertOrUpdateProfile(response.responseValue, true);
                            ProfileDAO.getInstance().updateProfileImageSyncStatus(profileId, 1);
                        }
                    }
                }
            }, "update_profile_image").start();
        }
    }

    /**
     * The callback may be null. A missing country fails at once with -1 on the calling thread;
     * everything else is reported from a background thread.
     */
    public void createProfile(final Profile.ProfileBuilder zkProfileBuilder) {
        // A null builder returns without calling anything, since the callback lives inside the
        // builder.
        if (zkProfileBuilder == null) return;
        final VoidCallback callback = zkProfileBuilder.getCallback();

        // Every error reported by this method passes this constant null as its message.
        final String validProfileInfo = null;
        if (TextUtils.isEmpty(zkProfileBuilder.getCountry())) {
            if (callback != null) {
                callback.onError(-1, "Country filed is mandatory");
            }
            return;
        }
        // On HTTP 200 or 201 the new profile is stored locally from the response; every other
        // outcome is reported to the callback as an error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final NetworkUtility.Response response = WebApiClientV2.createProfile(zkProfileBuilder);
                if (response != null) {
                    int responseCode = response.responseCode;
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            String responseValue = response.responseValue;
                            if (TextUtils.isEmpty(responseValue)) {
                                callback.onError(responseCode, validProfileInfo);
                            } else {
                                JSONObject resp;
                                try {
                                    resp = new JSONObject(responseValue);
                                    JSONObject profileOB = resp.optJSONObject("profiles");
                                    if (null != profileOB) {
                                        JSONObject profileIdOB = null;
                                        Iterator<String> keys = profileOB.keys();
                                        // Only the first key of "profiles" is read and taken as
                                        // the new profile's server id.
                                        String profileId = keys.next();
                                        profileIdOB = profileOB.optJSONObject(profileId);
                                        if (null != profileId) {
                                            // store the profile details
                                            final String country = profileIdOB.optString("country");
                                            final String city = profileIdOB.optString("city");
                                            final String state = profileIdOB.optString("state");
                                            final String expiryData = profileIdOB.optString("expiry");
                                            final String displayName = profileIdOB.optString("name");
                                            final String profileMno = profileIdOB.optString("phone_number");

                                            final int durationId = profileIdOB.optInt("durationID", -1);
                                            final boolean principal = profileIdOB.optBoolean("principal", false);

                                            boolean isPrepaid = (durationId == -1);

                                            // The new row is stored with the voice-mail flag and
                                            // availability both 0, whatever the response holds for
                                            // them.
                                            ProfileDAO.getInstance().insertProfile(profileId, profileMno, displayName, country, state, city, expiryData,
                                                    principal, isPrepaid, 0, 0);
                                            callback.onSuccess();
                                        } else {
                                            callback.onError(responseCode, validProfileInfo);
                                        }
                                    } else {
                                        callback.onError(responseCode, validProfileInfo);
                                    }
                                } catch (JSONException e) {
                                    callback.onError(responseCode, validProfileInfo);
                                }
                            }
                            break;
                        // For 422 the error code is taken from "result" in the error body when
                        // that body parses as JSON, e.g. {"result":37} gives 37 and a body without
                        // "result" gives 0. An empty or unparseable body keeps 422.
                        case 422:
                            if (callback != null) {
                                String errorMessage = response.errorMessage;
                                int backEndErrorCode = responseCode;
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    JSONObject errorJSON = null;
                                    try {
                                        errorJSON = new JSONObject(errorMessage);
                                        backEndErrorCode = errorJSON.optInt("result");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                callback.onError(backEndErrorCode, validProfileInfo);
                            }
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            if (callback != null) {
                                callback.onError(responseCode, validProfileInfo);
                            }
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            if (callback != null) {
                                callback.onError(responseCode, validProfileInfo);
                            }
                            break;
                        default:
                            if (callback != null) {
                                callback.onError(responseCode, validProfileInfo);
                            }
                            break;
                    }
                } else {
                    // A null response, with no HTTP code, is reported as UNKNOWN_ERROR.
                    if (callback != null) {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, validProfileInfo);
                    }
                }
            }
        }, "Create_profile").start();
    }

    /**
     * Runs a full sync, so local profiles missing from the server's list are deleted. When
     * needToStartIM is true and the response is 200, even with an empty body, IM with contact sync
     * starts and then missed-call sync. Non-200 responses do nothing.
     */
    public void getAllProfiles(final boolean needToStartIM) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final NetworkUtility.Response response = WebApiClientV2.getAllProfile();
                if (null != response) {
                    if (response.responseCode == HttpURLConnection.HTTP_OK) {
                        final String responseValue = response.responseValue;
                        if (!TextUtils.isEmpty(responseValue)) {
                            insertOrUpdateProfile(responseValue, false);
                        }
                        if (needToStartIM) {
                            ZKAccountManagerImpl.getInstance().startIMAndSyncContact();
                            // Start sync Manager.
                            MissedCallSyncManager.getInstance().syncMissedCall();
                        }
                    }
                }
            }
        }, "update_profile").start();
    }

    /**
     * Defaults to starting IM, unlike syncAllProfiles, which passes false.
     */
    public void getAllProfiles() {
        getAllProfiles(true);
    }

    /**
     * Asks the server to delete the profile without removing the local row, which stays until a
     * later full sync leaves this id out. The callback is called from the background thread.
     */
    public void deleteProfile(final String profileId, final VoidCallback callback) {
        if (!TextUtils.isEmpty(profileId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final NetworkUtility.Response response = WebApiClientV2.deleteProfile(profileId);
                    if (null != response) {
                        if (response.responseCode == HttpURLConnection.HTTP_OK) {
                            callback.onSuccess();
                        } else {
                            callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                        }
                    }
                }
            }, "delete_profile").start();
        }
    }

    /**
     * Requires a callback and returns at once without one. On HTTP 200 the JSON "result" decides
     * the outcome: 0 with an expiry date succeeds, 920 and 990 get their own messages, and
     * anything else is UNKNOWN_ERROR. Other HTTP codes are passed through as the error code.
     */
    @Override
    public void renewProfile(final int durationID, final String number, final VoidCallback callback) {
        if (null == callback)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final NetworkUtility.Response response = WebApiClientV2.renewProfile(number, durationID);
                if (null != response) {
                    int responseCode = response.responseCode;
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            String responseValue = response.responseValue;
                            JSONObject resp;
                            try {
                                resp = new JSONObject(responseValue);
                                int result = resp.optInt("result");
                                if (0 == result) {
                                    String expiryDate = resp.optString("expiry");
                                    if (!TextUtils.isEmpty(expiryDate)) {
                                        // The local expiry is updated by phone number before the
                                        // profile is read back by the same number to get its
                                        // server id.
                                        ProfileDAO.getInstance().updateProfileExpiryDate(number, expiryDate);
                                        Profile profile = ProfileDAO.getInstance().getProfileForPhoneNumber(number);
                                        // updateProfile runs on its own thread, so onSuccess fires
                                        // before the server has confirmed the expiry change.
                                        updateProfile(profile.getProfileId(), "expiry", expiryDate);
                                        callback.onSuccess();
                                    } else {
                                        callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                                    }
                                } else if (920 == result) {
                                    callback.onError(920, "Insufficient credit");
                                } else if (990 == result) {
                                    callback.onError(990, "Invalid product id");
                                } else {
                                    callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                                }
                            } catch (JSONException e) {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                            }
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            callback.onError(responseCode, null);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            callback.onError(responseCode, null);
                            break;
                        case 422:
                            callback.onError(responseCode, null);
                            break;
                        default:
                            callback.onError(responseCode, null);
                            break;
                    }
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                }

            }
        }, "bundle").start();
    }

    /**
     * Runs on the caller's thread and retries each queued upload that failed. An item is uploaded
     * only when decryptImage returns a path.
     */
    public void retryAllFailedProfileUpload() {
        ArrayList<ContactImageQueueDAO.ContactImageQueue> allFailedItems = ContactImageQueueDAO.getInstance().getAllFailedItems(ContactImageQueueDAO.TYPE_UPLOAD);
        if (null != allFailedItems) {
            for (ContactImageQueueDAO.ContactImageQueue item : allFailedItems) {

                final String profileImageLocalPath = item.imageUrl;
                // Takes the file name after the last slash and drops its last four characters,
                // e.g. "/a/b/img123.jpg" gives "img123"; a path whose name is shorter than four
                // characters makes substring throw.
                String profileImageName = profileImageLocalPath.substring(profileImageLocalPath.lastIndexOf("/") + 1, profileImageLocalPath.length() - 4);
                String encProfileImagePath = ProfileImageHandler.getInstance().decryptImage(profileImageName + ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE), ZKFileTransferManager.Category.ProfileImage);
                if (encProfileImagePath != null) {
                    // Passes the local file first and the path returned by decryptImage second,
                    // together with the image name and the item's phone number.
                    ZKAmazonS3Manager.getInstance().uploadProfile(Uri.fromFile(new File(profileImageLocalPath)), Uri.fromFile(new File(encProfileImagePath)), profileImageName, item.phoneNumber);
                }
            }
        }
    }

}
