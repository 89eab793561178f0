package com.zalteria.sdk.android;

/**
 * ProfileChatSummary is an entity to provide Chat summary.
 *
 */
public class ProfileChatSummary extends ChatSummary {

    /**
     * Adds the chat type and profile id to ChatSummary. ProfileManager.readBadgeInfoFromIntent()
     * returns this type.
     */
    private Chat.ChatType chatType;
    private String profileId;

    /**
     * Returns chat-type.
     * @return chat-type
     */
    public Chat.ChatType getChatType() {
        return chatType;
    }

    /**
     * Returns profile-id.
     * @return profile-id
     */
    public String getProfileId() {
        return profileId;
    }

    /**
     * Sets chat-type.
     * @param cType - chat-type
     */
    public void setChatType(Chat.ChatType cType) {
        chatType = cType;
    }

    /**
     * Sets profile-id.
     * @param profileId - profile-id
     */
    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

}
