package com.zalteria.sdk.android;

import android.net.Uri;

import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;

/**
 *
 * Profile SDK APIs
 *
 */
public interface Profile {

    /**
     * Represents the list of all possible availability statuses for a profile
     */
    public enum AvailabilityStatus {
        On,
        Off,
        DoNotDisturb;

    }

    /**
     * Represents the list of all possible voice mail settings for a profile
     */
    public enum VoiceMailSetting {
        Default,
        Off,
        Custom;

    }

    /**
     * Represents the list of all possible states for a profile
     */
    public enum ProfileState {
        Created,
        Deleting;
    }

    /**
     * @return- profile Id of the associated Profile
     */
    public String getProfileId();

    /**
     * Returns the number associated with this profile
     */
    public String getProfileNumber();

    /**
     * Returns profile table id
     */
    public long getId();

    /**
     * Returns the availability status for the profile
     *
     * @return - availability status
     */
    public AvailabilityStatus getAvailabilityStatus();

    /**
     * Returns the name of the profile
     */
    public String getProfileName();

    /**
     * used to enable the default voice mail for the profile
     */
    public void enableDefaultVoiceMail();

    /**
     * used to disable the voice mail message for the profile
     */
    public void disableVoiceMail();

    /**
     * @return - true if the profile is active
     */
    public boolean isActive();

    /**
     * Returns true for the profile created from the sim of the mobile
     */
    public boolean isSimProfile();

    /**
     * Returns the voice mail setting of the profile.
     *
     * @return voice mail setting
     */
    public VoiceMailSetting getVoiceMailSetting();

    /**
     * When voice mail setting is of type custom then returns the file path of the custom voice mail
     *
     * @return path of local file
     */
    public String getVoiceMailPath();

    /**
     * @return - returns the URI of the profile image
     */
    public Uri getProfileImageUri();

    /**
     * Updates the existing profile image with a new image.
     */
    public void updateProfileImage(Uri uri);

    /**
     * used to update the profile name of profile
     */
    public void updateProfileName(String profileName);

    /**
     * Updates Availability status for the profile
     *
     * @param status - Updated availability status
     */
    public void updateAvailabilityStatus(AvailabilityStatus status);

    /**
     * Sets the custom voice mail.
     *
     * @param file
     *             - path of the local voice mail recorded
     */
    public boolean setCustomVoiceMail(String file);

    /**
     * Deletes the given profile.
     */
    public void deleteProfile(Callbacks.VoidCallback callback);

    /* Returns country for the profile */
    public String getCountry();

    /*
     * @return - returns the profile expire date and time
     */
    public String getExpire();

    /* Returns city for the profile */
    public String getCity();

    /**
     * Redeclared here for documentation only. Object already supplies toString(), so implementers
     * are not forced to provide one.
     */
    @Override
    public String toString();

    /**
     * Holds all values of a new profile; used in createProfile to create the profile.
     *
     */
    public static class ProfileBuilder {

        private static final String TAG = "ProfileBuilder";
        private static final boolean DBG = false;

        private Callbacks.VoidCallback callback;
        private int cityId;
        /**
         * 0 is the default and stays until setDurationId() is called.
         */
        private int durationId = 0;
        private int regionCode;
        private boolean isActive;
        private boolean isDefault;
        private boolean isSimProfile;
        private boolean isVoiceMailEnabled;
        private int priority;
        private int status;
        private String city;
        private String country;
        private String imageUrl;
        private String profileName;
        private String state;
        private String profileId;
        private String voiceMailNumber;
        private String voiceMailPath;
        private int simSlot;
        private ProfileState profileState;
        private int accessType;
        private long createdTimestamp;
        private long expiryTimestamp;

        /**
         * Only the name is required. Every other field keeps its Java default (0, false or null)
         * until a setter runs.
         */
        public ProfileBuilder(String name) {
            profileName = name;
            isActive = false;
        }

        /**
         * Creates the profile from the values of this builder.
         */
        public void create() {
            // Passes this builder itself to the profile manager; no copy is taken here. Set the
            // callback and other values before calling create().
            ZKProfileManagerImpl.getInstance().createProfile(this);
        }

        public Callbacks.VoidCallback getCallback() {
            return callback;
        }

        public String getCity() {
            // A null city is replaced by "" and stored back, so this getter also writes to the
            // builder.
            if (city == null) {
                city = "";
            }
            return city;
        }

        public int getCityId() {
            return cityId;
        }

        public String getCountry() {
            // Unlike getCity() and getState(), this can return null.
            return country;
        }

        public int getDurationId() {
            return durationId;
        }

        public String getProfileName() {
            return profileName;
        }

        public String getState() {
            // A null state is replaced by "" and stored back, as in getCity().
            if (state == null) {
                state = "";
            }
            return state;
        }

        /**
         * Each setter returns this, so calls can be chained before create().
         */
        public ProfileBuilder setCallback(Callbacks.VoidCallback callback) {
            this.callback = callback;
            return this;
        }

        public ProfileBuilder setCity(String city) {
            this.city = city;
            return this;
        }

        public ProfileBuilder setCityId(int cityId) {
            this.cityId = cityId;
            return this;
        }

        /**
         * The value is stored unchanged in country and read back through getCountry().
         */
        public ProfileBuilder setCountry(String countryCode) {
            this.country = countryCode;
            return this;
        }

        public ProfileBuilder setDurationId(int durationId) {
            this.durationId = durationId;
            return this;
        }

        public ProfileBuilder setState(String state) {
            this.state = state;
            return this;
        }

    }

}
