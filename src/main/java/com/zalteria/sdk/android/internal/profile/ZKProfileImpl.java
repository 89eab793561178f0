/*
 * Holds one profile's fields and turns each edit into two writes: a local one through ProfileDAO
 * and a remote one through ZKProfileManagerImpl, keyed by profileId. Name and availability changes
 * are written locally on the caller's thread, and the remote update is sent from a new background
 * thread. Voicemail changes update ProfileDAO, then this object's field, then call the manager on
 * the calling thread. Deletion runs the other way round: the remote delete goes first on a
 * background thread, and the local row is removed only if it succeeds. Plain setters only change
 * fields and persist nothing.
 */
package com.zalteria.sdk.android.internal.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.Callbacks;

import java.io.File;

public class ZKProfileImpl implements Profile {
    private static final String TAG = ZKProfileImpl.class.getSimpleName();

    private static final boolean DBG = false;

    private boolean isSimProfile;
    /**
     * Numeric key used for ProfileDAO updates and file uploads, distinct from profileId, which is
     * the key handed to ZKProfileManagerImpl.
     */
    private long id;

    private boolean isActive;
    private String profileId;
    private String profileName;
    private String profileNumber;

    private String country;
    private String city;
    private String state;

    /**
     * File path of the profile picture; getProfileImageUri builds its Uri from this, and only
     * setProfileImageUri assigns it.
     */
    private String profileLocalImagePath;

    private AvailabilityStatus availability;
    private Profile.VoiceMailSetting voiceMailSetting;
    private String voiceMailPath;
    private String expire;

    /**
     * The caller's onSuccess runs before the local row is removed, so ProfileDAO may still hold
     * this profile inside that callback; on error the local row is kept.
     */
    @Override
    public void deleteProfile(final Callbacks.VoidCallback callback) {

        // Captured because inside the anonymous callback, this refers to the callback, not the
        // profile.
        final ZKProfileImpl currentProfile = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ZKProfileManagerImpl.getInstance().deleteProfile(getProfileId(), new Callbacks.VoidCallback() {

                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                        ProfileDAO.getInstance().deleteProfile(currentProfile);
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        callback.onError(errorCode, description);
                    }
                });
            }
        }, "Update_Name").start();
    }

    @Override
    public void disableVoiceMail() {
        ProfileDAO.getInstance().updateVoiceMailSettings(VoiceMailSetting.Off, this);
        // The field is set before the server call because updateVoiceMailInServer reads
        // voiceMailSetting to build its value.
        this.voiceMailSetting = VoiceMailSetting.Off;

        updateVoiceMailInServer();
    }

    @Override
    public void enableDefaultVoiceMail() {
        ProfileDAO.getInstance().updateVoiceMailSettings(VoiceMailSetting.Default, this);
        this.voiceMailSetting = VoiceMailSetting.Default;

        updateVoiceMailInServer();
    }

    @Override
    public AvailabilityStatus getAvailabilityStatus() {
        return availability;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getExpire() {
        return expire;
    }

    @Override
    public long getId() {
        return id;
    }


    @Override
    public String getProfileId() {
        return profileId;
    }

    @Override
    public Uri getProfileImageUri() {
        // A null or empty path yields null instead of a Uri for an empty file name.
        if (TextUtils.isEmpty(profileLocalImagePath)) {
            return null;
        }
        return Uri.fromFile(new File(profileLocalImagePath));
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public String getProfileNumber() {
        return profileNumber;
    }

    public String getState() {
        return state;
    }

    @Override
    public String getVoiceMailPath() {
        return voiceMailPath;
    }

    @Override
    public VoiceMailSetting getVoiceMailSetting() {
        return voiceMailSetting;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public boolean isSimProfile() {
        return isSimProfile;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public void setAvailability(AvailabilityStatus availability) {
        this.availability = availability;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * A null or empty filePath re-enables the custom voicemail already recorded: with a stored
     * voiceMailPath the setting becomes Custom and true is returned, and without one nothing
     * changes and false is returned.
     */
    @Override
    public boolean setCustomVoiceMail(String filePath) {

        if (TextUtils.isEmpty(filePath)) {

            if (TextUtils.isEmpty(this.voiceMailPath)) {
                return false;
            }

            ProfileDAO.getInstance().updateVoiceMailSettings(VoiceMailSetting.Custom, this);

            this.voiceMailSetting = VoiceMailSetting.Custom;

            updateVoiceMailInServer();

            return true;
        }

        // The local filePath goes to ProfileDAO before the upload; voiceMailPath is then replaced
        // by uploadFile's return value, not by filePath.
        ProfileDAO.getInstance().updateCustomVoiceMail(filePath, this);

        Uri fileUri = Uri.fromFile(new File(filePath));

        voiceMailPath = ProfileImageHandler.getInstance().uploadFile(fileUri, ZKFileTransferManager.Category.ProfileVoiceMail, this.getProfileId(), this.getId());

        voiceMailSetting = VoiceMailSetting.Custom;

        updateVoiceMailInServer();

        return true;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Stores the path returned by ProfileImageHandler, not fileUri itself; dbId is passed through
     * to the handler.
     */
    public void setProfileImageUri(String fileUri, long dbId) {
        profileLocalImagePath = ProfileImageHandler.getInstance().setProfileImageUri(fileUri, dbId);
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public void setSimProfile(boolean simProfile) {
        isSimProfile = simProfile;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setVoiceMailPath(String voiceMailPath) {
        this.voiceMailPath = voiceMailPath;
    }

    public void setVoiceMailSetting(VoiceMailSetting voiceMailSetting) {
        this.voiceMailSetting = voiceMailSetting;
    }

    /**
     * Includes every profile field except id; null fields appear as "null".
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("Profile Name :");
        sb.append(profileName);
        sb.append(" Number :");
        sb.append(profileNumber);
        sb.append(" isActive :");
        sb.append(isActive);
        sb.append(" isSimProfile :");
        sb.append(isSimProfile);
        sb.append(" country :");
        sb.append(country);
        sb.append(" city :");
        sb.append(city);
        sb.append(" state :");
        sb.append(state);
        sb.append(" profileId :");
        sb.append(profileId);
        sb.append(" profileLocalImagePath :");
        sb.append(profileLocalImagePath);
        sb.append(" availability :");
        sb.append(availability);
        sb.append(" voiceMailSetting :");
        sb.append(voiceMailSetting);
        sb.append(" voiceMailPath :");
        sb.append(voiceMailPath);
        sb.append(" expire :");
        sb.append(expire);

        return sb.toString();
    }

    /**
     * Returns before the remote update finishes; the server receives the enum ordinal as the
     * "available" field.
     */
    @Override
    public void updateAvailabilityStatus(final AvailabilityStatus availability) {

        ProfileDAO.getInstance().updateAvailabilityStatus(id, availability);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ZKProfileManagerImpl.getInstance().updateProfile(getProfileId(), "available", String.valueOf(availability.ordinal()));
            }
        }, "Update_Availability").start();
    }

    /**
     * Only starts the upload under the ProfileImage category; profileLocalImagePath, and so
     * getProfileImageUri, stays as it is until setProfileImageUri assigns it.
     */
    @Override
    public void updateProfileImage(Uri uri) {
        ProfileImageHandler.getInstance().uploadFile(uri, ZKFileTransferManager.Category.ProfileImage, this.getProfileId(), this.getId());
    }

    /**
     * A failed remote "name" update leaves the local name already changed, because the local write
     * is made first and is not undone.
     */
    @Override
    public void updateProfileName(final String name) {

        ProfileDAO.getInstance().updateProfileName(id, name);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ZKProfileManagerImpl.getInstance().updateProfile(getProfileId(), "name", name);
            }
        }, "Update_Name").start();

    }

    /**
     * Sends the ordinal of voiceMailSetting as "voice_mail", so each setting travels as its
     * position in VoiceMailSetting, and reordering that enum changes what is sent.
     */
    private void updateVoiceMailInServer() {
        ZKProfileManagerImpl.getInstance().updateProfile(this.getProfileId(), "voice_mail", String.valueOf(voiceMailSetting.ordinal()));
    }
}
