package com.belbelio.android.util;

import android.app.Activity;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

/**
 * Creates chats for a set of participants, adds participants to a chat and opens chats, for the
 * new-message screens and the media senders they start.
 */
public class ChatParticipants {

    /**
     * Creates (or finds) the chat with these participants: an SMS chat under the active profile,
     * or an IM chat (one-to-one for one participant, a group for more). Returns its local id, or
     * a negative value after showing the error on the activity.
     */
    public static long createChat(ArrayList<Participant> participants, Activity activity, boolean isSms) {
        return createChatWithParticipants(participants, activity, isSms,
                ZalteriaSDK.getProfileManager().getActiveProfile());
    }

    /**
     * Same as createChat, with the SMS chat made under the given profile. The profile is not read
     * for IM chats.
     */
    public static long createChatWithParticipants(ArrayList<Participant> participants, Activity activity,
            boolean isSms, Profile profile) {
        long chatId;
        if (isSms) {
            chatId = ZalteriaSDK.getProfileManager().composeSMSChatWithParticipants(participants,
                    profile.getProfileId());
        } else {
            chatId = ZalteriaSDK.getIMManager().composeChatWithParticipants(participants);
        }
        VykeUtils.showChatError(chatId, activity);
        return chatId;
    }

    /**
     * A group chat gets the participants added. A one-to-one chat stays as it is: a new chat with
     * its participant and the added ones is created and opened. On success the hosting screen
     * closes, except MainMenuItemsActivity, whose detail pane shows the chat instead; on failure
     * it stays open under the error dialog.
     */
    public static void addParticipants(ArrayList<Participant> participants, Chat chat, Activity activity,
            boolean isSms) {
        long chatId;
        if (chat.isGroupChat()) {
            chat.addParticipants(participants);
            chatId = chat.getId();
            if (activity instanceof MainMenuItemsActivity) {
                openConversation(activity, chatId, isSms);
            }
        } else {
            ArrayList<Participant> all = new ArrayList<Participant>(chat.getParticipants());
            all.addAll(participants);
            chatId = createChat(all, activity, isSms);
            if (chatId < 0) {
                return;
            }
            openConversation(activity, chatId, isSms);
        }
        if (!(activity instanceof MainMenuItemsActivity)) {
            activity.finish();
        }
    }

    /**
     * Opens an IM chat; see openConversation.
     */
    public static void openChat(Activity activity, long chatId) {
        openConversation(activity, chatId, false);
    }

    /**
     * Shows the chat in MainMenuItemsActivity's detail pane when it has one, and otherwise starts
     * ConversationActivity for it.
     */
    public static void openConversation(Activity activity, long chatId, boolean isSms) {
        if (activity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) activity).isDualPane()) {
            ((MainMenuItemsActivity) activity).showChatConversationInDetailPane(chatId, isSms, false, false, true);
        } else {
            InviteHelper.openChat(activity, chatId, isSms, false, false);
        }
    }
}
