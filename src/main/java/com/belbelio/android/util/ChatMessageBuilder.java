/*
 * Assembles one outgoing chat message and sends it off the main thread, and also turns message
 * states and group event bodies into display text. An instance wraps a target Chat, either looked
 * up by id or passed in, plus one SDK message builder. The setters fill that builder field by
 * field. Then send hands both objects to a SendMessageTask, which calls Chat.sendMessage in the
 * background and plays the send sound on the main thread when it succeeds. Every setter must run
 * before send, because the task reads the same builder object. getStateText and formatMessageBody
 * are static and need no instance.
 */
package com.belbelio.android.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZKException;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.util.List;

public class ChatMessageBuilder {
    /**
     * Target of send; with the id constructor it is whatever the IM manager returns for that id.
     */
    private Chat chat;

    /**
     * One builder per instance, filled by the setters and handed as-is to the send task.
     */
    private ZKMessage.ZKMessageBuilder messageBuilder;

    public ChatMessageBuilder(long chatId) {
        chat = ZalteriaSDK.getIMManager().getChatById(chatId);
        messageBuilder = new ZKMessage.ZKMessageBuilder();
    }

    public ChatMessageBuilder(Chat chat) {
        this.chat = chat;
        messageBuilder = new ZKMessage.ZKMessageBuilder();
    }

    public static String getStateText(ZKMessage.MessageState state) {
        // -1 marks "no mapping", so a state without a case below returns an empty string instead
        // of a resource.
        int resId = -1;

        switch (state) {
            case Sending:
                resId = R.string.MESSAGESTATE_sending;
                break;

            case Sent:
                resId = R.string.MESSAGESTATE_sent;
                break;

            case Delivered:
                resId = R.string.MESSAGESTATE_delivered;
                break;

            case Read:
                resId = R.string.MESSAGESTATE_read;
                break;

            case Unread:
                resId = R.string.MESSAGESTATE_unread;
                break;

            case Received:
                resId = R.string.MESSAGESTATE_received;
                break;

            case Deleting:
                resId = R.string.MESSAGESTATE_deleting;
                break;

            case AttachmentLoading:
                resId = R.string.MESSAGESTATE_uploading;
                break;

            case Failed:
                resId = R.string.MESSAGESTATE_failed;
                break;

            case Downloading:
                resId = R.string.MESSAGESTATE_downloading;
                break;
        }

        return resId != -1 ? VykeUtils.getString(resId) : "";
    }

    /**
     * Turns a group event body ("CHANGE_name", "JOIN_number", "LEAVE_number") into display text;
     * other bodies are returned trimmed.
     */
    public static SpannableStringBuilder formatMessageBody(String body) {
        // Compared with the number in JOIN and LEAVE bodies to tell whether the event concerns the
        // local user.
        String registeredNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
        String userName = null;

        SpannableStringBuilder builder = new SpannableStringBuilder("");

        // Null or empty bodies, and bodies with no underscore, take the else branch at the end.
        if (!TextUtils.isEmpty(body) && body.contains("_")) {
            if (body.startsWith("CHANGE")) {
                // Everything after the first underscore is the new name, so "CHANGE_my_group"
                // yields "my_group".
                builder.append(StringUtils.formatStringResource(R.string.COMMON_group_name_changed, body.substring(body.indexOf("_") + 1, body.length())));
                return builder;
            }
            // For example, "JOIN_123" gives "123". If that equals the registered number, the name
            // becomes the localized "you". Otherwise contacts matching "+123" are searched and the
            // first non-empty display name is used.
            String phoneNumber = body.substring(body.indexOf("_") + 1, body.length());
            if (registeredNumber.equals(phoneNumber)) {
                userName = VykeUtils.getString(R.string.COMMON_you);
            } else {
                String mobileNumber = "+" + phoneNumber;
                List<Contact> contacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(mobileNumber);
                if (contacts != null) {
                    for (Contact contact : contacts) {
                        String name = contact.getDisplayName();
                        if (!TextUtils.isEmpty(name)) {
                            userName = name;
                            break;
                        }
                    }
                }
            }
            // With no matching contact, or only blank names, the number itself is shown, for
            // example "+123".
            if (userName == null) {
                userName = "+" + phoneNumber;
            }
            // A body with an underscore but none of the three prefixes, such as "hello_world",
            // is shown trimmed.
            if (body.startsWith("JOIN")) {
                builder.append(StringUtils.formatStringResource(R.string.COMMON_joined_the_chat, userName));
            } else if (body.startsWith("LEAVE")) {
                builder.append(StringUtils.formatStringResource(R.string.COMMON_left_the_chat, userName));
            } else {
                builder.append(body.trim());
            }
        } else {
            builder.append(TextUtils.isEmpty(body) ? "" : body.trim());
        }

        return builder;
    }

    public void send() {
        // Each call starts a new task over the same builder and chat.
        new SendMessageTask(messageBuilder, chat).execute();
    }

    public void setAttachmentFile(String fileName, ZKMessage.AttachmentType type) {
        Uri uri = android.net.Uri.fromFile(new File(fileName));

        messageBuilder.setAttachmentUri(uri);
        setAttachmentType(type);
    }

    public void setAttachmentPreview(byte[] previewBytes) {
        messageBuilder.setAttachmentPreview(previewBytes);
    }

    public void setAttachmentType(ZKMessage.AttachmentType type) {
        messageBuilder.setAttachmentType(type);
    }

    public void setBody(String body) {
        messageBuilder.setBody(body);
    }

    public void setChatType(Chat.ChatType type) {
        messageBuilder.setChatType(type);
    }

    public boolean setContactAttachment(String contactLookupKey) {
        // Exports the contact to a file; a null or empty path leaves the builder untouched and
        // returns false.
        String filePath = VCardHelper.exportContact(contactLookupKey);

        if (!TextUtils.isEmpty(filePath)) {
            setAttachmentFile(filePath, ZKMessage.AttachmentType.CONTACT);
            return true;
        }

        return false;
    }

    public void setDeliveryTime(long deliveryTime) {
        messageBuilder.setDeliveryTS(deliveryTime);
    }

    public void setLocation(double latitude, double longitude) {
        messageBuilder.setLat(latitude);
        messageBuilder.setLon(longitude);
    }

    public void setLocationDetailed(double latitude, double longitude, double altitude, double accuracy) {
        // Sets latitude and longitude through setLocation, then adds altitude and accuracy to the
        // same builder.
        setLocation(latitude, longitude);
        messageBuilder.setAltitude(altitude);
        messageBuilder.setHorizontalAccuracy(accuracy);
    }

    public void setSenderAlias(String senderAlias) {
        messageBuilder.setSenderAlias(senderAlias);
    }

    public void setValidFor(int validForTime) {
        messageBuilder.setValidFor(validForTime);
    }

    private class SendMessageTask extends AsyncTask<Void, Void, Void> {
        private Chat chat;

        private ZKMessage.ZKMessageBuilder builder;

        /**
         * Set only when sendMessage returns without throwing, and read afterwards on the main
         * thread in onPostExecute.
         */
        private boolean sent;

        SendMessageTask(ZKMessage.ZKMessageBuilder builder, Chat chat) {
            // Keeps references to the outer chat and builder by plain assignment, so later changes
            // to that builder are visible here.
            this.chat = chat;
            this.builder = builder;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A ZKException or ZKFileTransferException prints its stack trace and leaves the
                // send sound unplayed.
                chat.sendMessage(builder);
                sent = true;
            } catch (ZKException e) {
                e.printStackTrace();
            } catch (ZKFileTransferException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs after doInBackground; the sound plays only when sending succeeded.
            if (sent) {
                RingtonePlayer.getInstance().playSendSound();
            }
        }
    }

}
