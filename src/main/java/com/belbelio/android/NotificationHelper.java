/*
 * Builds, posts and clears the app's status-bar notifications for incoming and ongoing calls,
 * unread IM, SMS and voicemail, missed calls, rewards and free-form push messages. One instance is
 * created by init from the Application and fetched with getInstance. Each show method builds a
 * NotificationCompat.Builder on an Android O channel whose ID is the app name plus a suffix, keeps
 * it in activeBuilder and posts it under a fixed integer ID, sometimes paired with a profile ID
 * tag so each profile gets its own entry. The clear methods cancel by the same ID and tag pairs
 * and refresh the launcher badge. Custom push messages are numbered through the "gcm_push_count"
 * preference, which clearImNotifications reads to cancel them.
 */
package com.belbelio.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.belbelio.android.receiver.CallCallReceiverReceiver;
import com.belbelio.android.receiver.WakeLockBroadcastReceiver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.BadgeUtils;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.VykeUtils;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ChatSummary;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    /**
     * Set once by init and never reset, so every later init call keeps the first Application.
     */
    private static NotificationHelper instance = null;
    /**
     * Boolean extra put on the main-activity intent of a missed-call notification so the activity
     * can tell it was opened from one.
     */
    public static final String EXTRA_IS_MISSED_CALL = "intent_is_missed_call";

    /**
     * NotificationManager identifies a notification by its tag and ID together, so one ID here can
     * hold a single untagged entry plus one entry per profile-ID tag.
     */
    private static final int ID_CALL_IN_PROGRESS = 30;
    private static final int ID_SMS = 31;
    private static final int ID_MISSED_CALL = 32;
    private static final int ID_REWARDS = 33;
    private static final int ID_VOICEMAIL = 34;
    private static final int ID_IM = 35;
    private static final int ID_INCOMING_CALL = 36;

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Holds the builder of the most recently posted notification; every show method replaces it.
     */
    private NotificationCompat.Builder activeBuilder;

    // Tag
    private static final String TAG_MESSAGE_PUSH = "message_push_notify_tag";
    /**
     * Tag for custom push messages, whose IDs come from the incrementing "gcm_push_count" counter
     * rather than a fixed constant.
     */
    private static final String TAG_CUSTOM_MESSAGE_PUSH = "custom_msg_push_notify_tag";

    // Preferences keys
    private static final String PREF_KEY_NEW_IM = "pref_key_new_im";
    /**
     * The SMS and voicemail keys are set to true when the matching notification is cleared, and
     * passed to wakeScreenOnNotification when one is posted.
     */
    private static final String PREF_KEY_NEW_MSG = "pref_key_new_msg";
    private static final String PREF_KEY_NEW_VM = "pref_key_new_vm";

    /**
     * A private construct that with takes in a reference to the application context
     *
     * @param context application context
     */
    private NotificationHelper(Context context) {
        // Holds the Application passed to init, so it outlives any single activity.
        this.context = context;
        // Fetched once and reused by every show and clear method on this instance.
        notificationManager = (NotificationManager) this.context.getSystemService(Context
                .NOTIFICATION_SERVICE);
    }

    /**
     * Find an instance of the notification helper
     *
     * @return an instance
     */
    public static NotificationHelper getInstance() {
        // Callers must run init first; before that this throws instead of returning null.
        if (instance == null) {
            throw new RuntimeException("Must run init(Application application) before an instance can be obtained");
        }
        return instance;
    }

    /**
     * Populates message content - text / image etc. for notification
     *
     * @param msg      Message object containing information about the message
     * @param chatType Type of message
     */
    private String buildMessageText(ZKMessage msg, Chat.ChatType chatType)
    {
        // Starts empty so a chat type or attachment type matched by no branch yields "" rather
        // than null.
        String chatStatus = "";
        String senderName = msg.getSender().getDisplayName();
        // A null or empty display name falls back to the sender's mobile number.
        if(TextUtils.isEmpty(senderName)) {
            senderName = msg.getSender().getMobileNumber();
        }

        if (chatType == Chat.ChatType.IM) {
            // A positive validFor marks a timed message, so only a generic secret-message label is
            // shown, with no body and no sender.
            if(msg.getValidFor()>0) {
                chatStatus = VykeUtils.getString(R.string.COMMON_secret_message);
            } else {
                ZKMessage.AttachmentType type = msg.getAttachmentType();

                if (type == ZKMessage.AttachmentType.NONE) {
                    // Plain text is shown as "name: body", for example sender "Sam" with body "Hi"
                    // gives "Sam: Hi".
                    chatStatus = senderName + ": " + msg.getBody();
                } else if (type == ZKMessage.AttachmentType.IMAGE) {
                    chatStatus = StringUtils
                            .formatStringResource(R.string.COMMON_sent_you_image, senderName);
                } else if (type == ZKMessage.AttachmentType.AUDIO) {
                    chatStatus = StringUtils
                            .formatStringResource(R.string.COMMON_sent_you_audio, senderName);
                } else if (type == ZKMessage.AttachmentType.VIDEO) {
                    chatStatus = StringUtils
                            .formatStringResource(R.string.COMMON_sent_you_video, senderName);
                } else if (type == ZKMessage.AttachmentType.CONTACT) {
                    chatStatus = StringUtils
                            .formatStringResource(R.string.COMMON_sent_you_vcard, senderName);
                } else if (type == ZKMessage.AttachmentType.LOCATION) {
                    chatStatus = StringUtils.formatStringResource(R.string
                            .COMMON_sent_you_location, senderName);
                }
            }
        } else if (chatType == Chat.ChatType.SMS) {
            // SMS always shows the body, without checking validFor or attachment type.
            chatStatus = senderName + ": " + msg.getBody();
        } else if (chatType == Chat.ChatType.VoiceMail) {
            // Voicemail shows the sender and a fixed label, never the message body.
            chatStatus = senderName + ": " + VykeUtils.getString(R.string.MENU_VoiceMail_text);
        }

        return chatStatus;
    }

    /**
     * Initiates instance with application context
     *
     * @param application Application
     */
    public static void init(Application application) {
        // Calling init again is a no-op, so it can run on each start without building a second
        // helper.
        if (instance == null) {
            instance = new NotificationHelper(application);
        }
    }

    /**
     * Returns at once if the screen is already on. From API 23 it schedules an exact RTC_WAKEUP
     * alarm for the current time that broadcasts to WakeLockBroadcastReceiver; below that it takes
     * a screen-bright wake lock for three seconds. Any exception is caught, so callers posting a
     * notification carry on.
     */
    @SuppressLint("Wakelock")
    public static void wakeScreen() {

        LocalLog.verbose(TAG, "openScreen");
        try {
            PowerManager powMng = (PowerManager) VykeApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            if (powMng.isScreenOn()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Explicit component and package, so the broadcast reaches only this app's
                // receiver.
                Intent intent = new Intent(VykeApplication.getInstance(), WakeLockBroadcastReceiver.class);
                intent.setPackage(VykeApplication.getInstance().getPackageName());


                int flags = 0;

                // Request code 0 and the same intent give the same PendingIntent each call, which
                // lets the cancel below remove an alarm scheduled by an earlier call.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(VykeApplication.getInstance(), 0, intent, flags);

                AlarmManager am = (AlarmManager) VykeApplication.getInstance().getSystemService(Context.ALARM_SERVICE);

                // Cancelling first means at most one such alarm is ever pending from here.
                am.cancel(alarmIntent);
                // setExactAndAllowWhileIdle fires even in Doze; with the time set to now, the
                // receiver runs almost immediately.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), alarmIntent);
            } else {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
                // ON_AFTER_RELEASE keeps it on briefly after the lock ends.
                PowerManager.WakeLock mProximityWakeLock = powMng.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "vyke_IM_lock");
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                mProximityWakeLock.setReferenceCounted(false);

                if (!mProximityWakeLock.isHeld()) {
                    // The 3000 ms timeout releases the lock on its own, so no release call is
                    // needed.
                    mProximityWakeLock.acquire(3000);
                    LocalLog.info(TAG, "Wake Lock acquired.");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wakes the screen for a newly posted notification
     *
     * @param keyName KeyName for preference
     */
    private void wakeScreenOnNotification(String keyName) {
        // Every unread notification type wakes the screen through this same call.
        wakeScreen();
    }

    /**
     * Cancels any incoming call notifications
     */
    public void cancelIncomingCallNotification() {
        // cancel with no tag removes only the untagged entry with this ID.
        notificationManager.cancel(ID_INCOMING_CALL);
    }

    /**
     * Cancels any call notifications
     */
    public void cancelCallNotifications() {
        // Removes both the ongoing-call and the incoming-call entries, whichever is showing.
        notificationManager.cancel(ID_CALL_IN_PROGRESS);
        notificationManager.cancel(ID_INCOMING_CALL);
    }

    /**
     * Clears any IM notifications from tray and resets preferences
     */
    public void clearImNotifications() {
        // The IM notification is posted untagged, so this single cancel removes it.
        notificationManager.cancel(ID_IM);
        AppPreferences.getInstance().putBoolean(PREF_KEY_NEW_IM, true);

        // The counter holds the ID of the last custom push posted, or -1 if none has been posted
        // since the last reset.
        int count = AppPreferences.getInstance().getInt("gcm_push_count", -1);

        // Cancels every custom push ID from 0 to count inclusive; for example, count 2 cancels IDs
        // 0, 1 and 2, and -1 skips the loop.
        for (int i = 0; i <= count; i++) {
            notificationManager.cancel(TAG_CUSTOM_MESSAGE_PUSH, i );
        }
        // Resetting to -1 makes the next custom push start again at ID 0.
        AppPreferences.getInstance().putInt("gcm_push_count", -1);

        // Refreshes the launcher badge after the tray changes.
        BadgeUtils.updateBadgeCount(VykeApplication.getInstance());
    }

    /**
     * Clears any missed call notifications from tray
     */
    public void clearMissedCallNotification() {
        // The badge is refreshed before the untagged missed-call entry is cancelled.
        BadgeUtils.updateBadgeCount(VykeApplication.getInstance());
        notificationManager.cancel(ID_MISSED_CALL);
    }
    /**
     * Clears the missed call notification of the given profile from tray
     */
    public void clearMissedCallNotificationForProfile(String profileId) {
        BadgeUtils.updateBadgeCount(VykeApplication.getInstance());
        // Uses the profile ID as tag, matching the tag showMissedCallNotification posts with.
        notificationManager.cancel(profileId, ID_MISSED_CALL);
    }

    /**
     * Clears specific SMS or VM notification from tray and resets preferences
     */
    public void clearProfileNotification(String profileId, boolean mIsVoiceMail) {
        // The flag picks voicemail or SMS; both are tagged by profile ID, so other profiles'
        // entries stay.
        if (mIsVoiceMail) {
            AppPreferences.getInstance().putBoolean(PREF_KEY_NEW_VM, true);
            notificationManager.cancel(profileId, ID_VOICEMAIL);
        } else {
            AppPreferences.getInstance().putBoolean(PREF_KEY_NEW_MSG, true);
            notificationManager.cancel(profileId, ID_SMS);
        }
        BadgeUtils.updateBadgeCount(VykeApplication.getInstance());
    }

    /**
     * Clears reward notifications from tray
     */
    public void clearRewardsNotification() {
        // Rewards are posted untagged, so this removes the single reward entry.
        notificationManager.cancel(ID_REWARDS);
    }

    /**
     * Posts an ongoing, high-priority call notification with a custom heads-up layout holding
     * answer and decline buttons and a full-screen intent. It is posted untagged under
     * ID_INCOMING_CALL, so a new call replaces the previous one.
     */
    public void showIncomingCallNotification(String callerName, String phoneNumber, String incomingProfileVN, boolean isPstn) {
        String profileName = null;
        // Default subtitle, replaced only when a profile name is found below.
        String subTitle = VykeUtils.getString(R.string.CALL_is_calling_status);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        // Calls and in-progress calls share this channel.
        String channelId = VykeUtils.getAppName() + "-Call";

        // Creating a channel whose ID already exists does not add a second channel, so calling
        // this on each post is harmless.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(notificationManager, channelId);
        }

        // The profile name is read only when incomingProfileVN is set and the current call has a
        // payload; for profile "Work" the subtitle becomes the calling-your text, a newline, then
        // " 'Work' profile...".
        if (!TextUtils.isEmpty(incomingProfileVN)) {
            if (CallManager.getInstance().getCurrentCall() != null && CallManager.getInstance().getCurrentCall().payload != null) {
                profileName = CallManager.getInstance().getCurrentCall().payload.getProfileName();

                if(!TextUtils.isEmpty(profileName)) {
                    subTitle = VykeUtils.getString(R.string.CALL_is_calling_your) + "\n '" + profileName + "' " + "profile...";
                }
            }
        }

        // Uses the number as the title when no caller name is given.
        if (TextUtils.isEmpty(callerName)) {
            callerName = phoneNumber;
        }

        // The same caller and subtitle text also go into the custom heads-up layout.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.answer_call_notification_screen);
        contentView.setTextViewText(R.id.content_title, callerName);
        contentView.setTextViewText(R.id.content_text, subTitle);

        // Ongoing and not auto-cancelled, so it stays until a cancel method removes it;
        // DEFAULT_ALL adds the default sound, vibration and lights.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId).setLargeIcon(icon).setContentTitle(callerName).setContentText(subTitle).setAutoCancel(false).setOngoing(true).setCustomHeadsUpContentView(contentView).setDefaults(NotificationCompat.DEFAULT_ALL);

        activeBuilder = nBuilder;

        // Below Lollipop the launcher-style small icon is used; later versions use the
        // notification icon.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        }
        else {
            nBuilder.setSmallIcon(R.drawable.notification_icon);
        }

        // Two intents to the same activity; only contentIntent carries isFromAnswerNotification,
        // which marks a tap on the answer button as opposed to the full-screen launch.
        Intent intentAnswer = new Intent(context, CallInScreenActivity.class);
        intentAnswer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentAnswer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent contentIntent = new Intent(context, CallInScreenActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Each intent gets its own copy of the same incoming-call bundle.
        intentAnswer.putExtras(InCallFragment.getIncomingCallBundle(phoneNumber, callerName, incomingProfileVN, isPstn));
        contentIntent.putExtras(InCallFragment.getIncomingCallBundle(phoneNumber, callerName, incomingProfileVN, isPstn));
        contentIntent.putExtra("isFromAnswerNotification", true);
        Intent declineIntent = new Intent(context, CallCallReceiverReceiver.class);

        // Random request codes in 0 to 999999 keep these PendingIntents apart from earlier ones
        // for the same component, so a new call does not reuse an old call's extras.
        Random random =  new Random();

        // FLAG_ONE_SHOT makes the answer and decline actions usable only once.
        PendingIntent pIntentAnswer = PendingIntent.getActivity(context, random.nextInt(1000000), contentIntent, PendingIntent.FLAG_ONE_SHOT);

        PendingIntent pIntentDecline = PendingIntent.getBroadcast(context, random.nextInt(1000000), declineIntent, PendingIntent.FLAG_ONE_SHOT);
        PendingIntent pInIntent = PendingIntent.getActivity(context, random.nextInt(1000000), intentAnswer, PendingIntent.FLAG_UPDATE_CURRENT);

        nBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        nBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        contentView.setOnClickPendingIntent(R.id.decline_btn, pIntentDecline);
        contentView.setOnClickPendingIntent(R.id.answer_btn, pIntentAnswer);
        // With highPriority true the full-screen intent can open the call screen directly on a
        // locked device.
        nBuilder.setFullScreenIntent(pInIntent, true);

        notificationManager.notify(ID_INCOMING_CALL, nBuilder.build());
    }

    /**
     * Posts the ongoing-call notification. A non-negative connected time turns on a running
     * chronometer; a negative one shows the calling status with no timer.
     */
    public void showCallInProgressNotification( String callerId, String callStatus, long callConnectedTotalTimeNoErrorCheck, String profileName) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_big_icon);

        String channelId = VykeUtils.getAppName() + "-Call";

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(notificationManager, channelId);
        }

        // Not auto-cancelled and ongoing, so only cancelCallNotifications removes it.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId).setLargeIcon(icon).setContentTitle(callerId).setContentText(callStatus).setAutoCancel(false).setOngoing(true);
        activeBuilder = nBuilder;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        }
        else {
            nBuilder.setSmallIcon(R.drawable.notification_icon);
        }

        // The chronometer counts from when; for example, 65000 ms connected sets when to now minus
        // 65000 and the timer shows 01:05, with content "in call - 'Work'" when the profile name
        // is Work.
        if(callConnectedTotalTimeNoErrorCheck >= 0) {
            nBuilder.setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis() - callConnectedTotalTimeNoErrorCheck)
                    .setContentText(TextUtils.isEmpty(profileName) ? VykeUtils.getString(R.string.APP_in_call) : VykeUtils.getString(R.string.APP_in_call)+" - '"+profileName+"'");
        } else {
            nBuilder.setUsesChronometer(false).setContentText(VykeUtils.getString(R.string.CALL_is_calling_status));
        }

        Intent intent = new Intent(context, CallInScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Random request code with FLAG_UPDATE_CURRENT for a plain open-call-screen intent.
        PendingIntent pIntIntent = PendingIntent.getActivity(context, new Random().nextInt(1000000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(pIntIntent);

        // PRIORITY_MAX keeps the call notification near the top of the tray on pre-O devices.
        nBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        notificationManager.notify(ID_CALL_IN_PROGRESS, nBuilder.build());
    }

    /**
     * Posts each non-empty push message as its own auto-cancelling notification that opens the
     * main activity.
     */
    public void showCustomMessageNotification(String message) {


        // A null or empty message returns before the screen is woken or anything is posted.
        if(TextUtils.isEmpty(message)){
            return;
        }

        wakeScreen();

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        String channelId = VykeUtils.getAppName() + "-Chats";

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(notificationManager, channelId);
        }

        // The sound is the app's raw notify_tone on the notification stream; auto-cancel removes
        // the entry when tapped.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId).setLargeIcon(icon).setSound(Uri.parse("android.resource://" + VykeApplication.getInstance().getPackageName() + "/" + R.raw.notify_tone), AudioManager.STREAM_NOTIFICATION).setContentTitle(VykeUtils.getString(R.string.APP_name)).setContentText(message).setOnlyAlertOnce(true).setAutoCancel(true);
        activeBuilder = nBuilder;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        }
        else {
            nBuilder.setSmallIcon(R.drawable.message_notification);
        }

        Intent intent = new Intent(context, MainActivityVyke.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fixed request code 0, so all custom push notifications share one PendingIntent that
        // opens the main activity.
        PendingIntent pIntIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(pIntIntent);
        nBuilder.setTicker(message);

        // Next ID is the stored counter plus one: from -1 the first message gets ID 0, the next ID
        // 1, so each message gets its own entry instead of replacing the last.
        int count = AppPreferences.getInstance().getInt("gcm_push_count", -1);
        count++;

        notificationManager.notify(TAG_CUSTOM_MESSAGE_PUSH, count, nBuilder.build());

        // Stored after posting so clearImNotifications can cancel every ID up to this one.
        AppPreferences.getInstance().putInt("gcm_push_count", count);
    }

    /**
     * Clears previous unread IM/SMS/VM notification and populates with new information
     * Adjusts icon, title, message details according to the type and content
     *
     * @param info    ChatSummary Badge information for the profile
     * @param profile Profile id
     */
    public void showUnreadNotification(final ChatSummary info, final String profile, final Chat.ChatType type) {
        // The badge is refreshed before the early return, so it updates even when nothing is
        // posted.
        BadgeUtils.updateBadgeCount(VykeApplication.getInstance());
        Resources res = VykeApplication.getInstance().getResources();

        int unreadCount;

        // A null summary or zero unread returns without posting and without cancelling an existing
        // entry.
        if (info != null && info.getUnreadCount() != 0) {
            unreadCount = info.getUnreadCount();
        } else {
            return;
        }

        Intent intent;
        // A non-negative chat ID opens that conversation; otherwise the main activity opens.
        if (info.getChatId() >= 0 ) {
            intent =            new Intent(context, ConversationActivity.class);
            intent.putExtras(ConversationFragment.getBundle(info.getChatId(), false));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(context, MainActivityVyke.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        intent.putExtra("IS_FROM_NOTIFICATION", true);
        // The IM plural is the default; the SMS and voicemail branches replace it.
        String longTextForNotification = res.getQuantityString(R.plurals.APP_unread_messages, unreadCount, unreadCount);

        if (type == Chat.ChatType.IM) {
            intent.putExtra("is_for_im", true);

            // Cancelling before re-posting makes the new post a fresh notification, so it alerts
            // again despite setOnlyAlertOnce.
            notificationManager.cancel(ID_IM);
        } else if (type == Chat.ChatType.SMS) {
            longTextForNotification = res.getQuantityString(R.plurals.APP_unread_sms, unreadCount, unreadCount);
            intent.putExtra("is_for_sms", true);
            intent.putExtra("INTENT_DATA_IS_FOR_SMS", true);

            notificationManager.cancel(profile, ID_SMS);
        } else if (type == Chat.ChatType.VoiceMail) {
            longTextForNotification = res.getQuantityString(R.plurals.APP_unread_vm, unreadCount, unreadCount);
            intent.putExtra("is_for_voice_mail", true);
            intent.putExtra("INTENT_DATA_IS_FOR_VOICE_MAIL", true);

            notificationManager.cancel(profile, ID_VOICEMAIL);
        }


        Profile asociatedProfile;

        if(type == Chat.ChatType.IM) {
            // IM uses the SIM profile, so the profile argument, null when called from
            // showImNotification, is not needed here.
            asociatedProfile = ZalteriaSDK.getProfileManager().getSimProfile();
        } else {
            asociatedProfile = ZalteriaSDK.getProfileManager().getProfileForProfileId(profile);
        }

        String shortTextForNotification = "";

        // Defaults to true, so a profile that is not found still gets the sound.
        boolean isOnline = true;

        if (asociatedProfile != null) {
            shortTextForNotification = asociatedProfile.getProfileName();
            // Only the On availability status counts as online.
            isOnline = asociatedProfile.getAvailabilityStatus() == Profile.AvailabilityStatus
                    .On;
        }

        String shortContentForNotification = "";

        // Adds a title suffix only when the profile has a name; for an SMS to profile "Work" the
        // title is the app name, " - " and the formatted sms-to text.
        if (!TextUtils.isEmpty(shortTextForNotification)) {
            if (type == Chat.ChatType.IM) {
                shortContentForNotification = " - " + String.format(VykeUtils.getString(R.string
                        .NOTIFICATION_chat_to), shortTextForNotification);
            } else if (type == Chat.ChatType.SMS) {
                shortContentForNotification = " - " + String.format(VykeUtils.getString(R.string
                        .NOTIFICATION_sms_to), shortTextForNotification);
            } else if (type == Chat.ChatType.VoiceMail) {
                shortContentForNotification = " - " + shortTextForNotification;
            }
        }


        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        String channelId = VykeUtils.getAppName() + "-Chats";

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(notificationManager, channelId);
        }

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId).setLargeIcon(icon).setContentTitle(VykeUtils.getString(R.string.APP_name) + shortContentForNotification);
        activeBuilder = nBuilder;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        }
        else {
            // On Lollipop and later the small icon depends on the chat type.
            if (type == Chat.ChatType.IM) {
                nBuilder.setSmallIcon(R.drawable.new_msg_notification);
            } else if (type == Chat.ChatType.SMS) {
                nBuilder.setSmallIcon(R.drawable.message_notification);
            } else if (type == Chat.ChatType.VoiceMail) {
                nBuilder.setSmallIcon(R.drawable.voice_mail_notification);
            }
        }

        // The custom tone and alert-once setting apply only while the profile is online.
        if (isOnline) {
            nBuilder.setSound(Uri.parse("android.resource://" + VykeApplication.getInstance().getPackageName() + "/" + R.raw.notify_tone), AudioManager.STREAM_NOTIFICATION).setAutoCancel(false).setOnlyAlertOnce(true);
        }

        nBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        String customMessage = "";

        // One recent message gives a big-text view of that message; any other count, zero
        // included, gives an inbox list headed by the unread plural.
        if (info.getLastMessages().size() == 1) {
            // Build custom message.

            SpannableStringBuilder sb = new SpannableStringBuilder();
            ZKMessage zk = info.getLastMessages().get(0);

            LocalLog.verbose(TAG, "message : " + zk + " chatType - " + type);

            customMessage = buildMessageText(zk, type);

            LocalLog.verbose(TAG, "customMessage : " + customMessage);

            // The trailing newline goes only into the expanded big text, not the ticker or content
            // text.
            sb.append(customMessage);
            sb.append('\n');
            nBuilder.setTicker(customMessage);
            nBuilder.setContentText(customMessage);

            nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sb));
        } else {
            // set long message as notification message
            nBuilder.setTicker(longTextForNotification);
            nBuilder.setContentText(longTextForNotification);

            NotificationCompat.InboxStyle longStyle = new NotificationCompat.InboxStyle();

            LocalLog.verbose(TAG, "Last few message : " + info.getLastMessages().size()
                    + " Message content " +
                    longTextForNotification + " chat type" + type);

            // Null entries are skipped but still counted in the list size used below.
            for(int i=0; i<info.getLastMessages().size(); i++) {
                ZKMessage zk = info.getLastMessages().get(i);

                if(zk != null) {
                    longStyle.addLine(buildMessageText(zk, type));
                } else {
                    LocalLog.verbose(TAG, "Message is null : ");
                }
            }

            // For example, 7 unread with 3 recent messages adds a final "4 more" line; when the
            // list covers all unread messages, no line is added.
            int remainingUnread = info.getUnreadCount() - info.getLastMessages().size();

            if(remainingUnread > 0){
                customMessage = "";

                if(type == Chat.ChatType.IM) {
                    customMessage = res.getQuantityString(R.plurals.APP_more_messages, remainingUnread, remainingUnread);
                } else if(type == Chat.ChatType.SMS) {
                    customMessage = res.getQuantityString(R.plurals.APP_more_sms, remainingUnread, remainingUnread);
                } else if(type == Chat.ChatType.VoiceMail) {
                    customMessage = res.getQuantityString(R.plurals.APP_more_voice_mail, remainingUnread, remainingUnread);
                }
                longStyle.addLine(customMessage);
            }

            nBuilder.setStyle(longStyle);
        }

        nBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        LocalLog.verbose(TAG, "profile : " + profile );

        // BR_PROFILE_ID carries the profile so the opened screen can pick it.
        intent.putExtra("is_for_message", true);
        intent.putExtra("BR_PROFILE_ID", profile);

        if(type == Chat.ChatType.VoiceMail) {
            intent.putExtra("INTENT_DATA_IS_FOR_VOICE_MAIL", true);
        }

        // A random request code gives each post its own PendingIntent, so its extras do not
        // overwrite an earlier notification's.
        PendingIntent pIntIntent = PendingIntent.getActivity(context, new Random().nextInt(1000000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(pIntIntent);

        // The ID and tag here must match those cancelled above and in the clear methods, or stale
        // entries would stay in the tray.
        if (type == Chat.ChatType.IM) {
            notificationManager.notify(ID_IM, nBuilder.build());
            wakeScreenOnNotification(PREF_KEY_NEW_IM);
        } else if (type == Chat.ChatType.SMS) {
            notificationManager.notify(profile, ID_SMS, nBuilder.build());
            wakeScreenOnNotification(PREF_KEY_NEW_MSG);
        } else if (type == Chat.ChatType.VoiceMail) {
            notificationManager.notify(profile, ID_VOICEMAIL, nBuilder.build());
            wakeScreenOnNotification(PREF_KEY_NEW_VM);
        }
    }

    /**
     * Passes a null profile, which only feeds the BR_PROFILE_ID extra since IM uses the SIM
     * profile and an untagged post.
     */
    public void showImNotification(ChatSummary unreadCount) {
        showUnreadNotification(unreadCount, null, Chat.ChatType.IM);
    }

    /**
     * Posts or refreshes one missed-call entry per profile, tagged with the profile ID.
     */
    public void showMissedCallNotification(Profile profile, ArrayList<CallLog> arrMissedCallLogs) {

        // A null profile returns with no effect on the tray.
        if (profile == null) {
            return;
        }

        // A null or empty list removes this profile's missed-call entry instead of posting.
        if (arrMissedCallLogs == null || arrMissedCallLogs.size() == 0) {
            clearMissedCallNotificationForProfile(profile.getProfileId());
            return;
        }

        Resources res = VykeApplication.getInstance().getResources();
        // The plural is chosen by the number of logs, not by the unseen call totals.
        String longText = res.getQuantityString(R.plurals.APP_missed_calls, arrMissedCallLogs.size(), arrMissedCallLogs.size());

        String toMyProfile = "";
        String profileNameForMissesCall = profile.getProfileName();

        if (!TextUtils.isEmpty(profileNameForMissesCall)) {
            // Empty when the profile has no name, so messages then carry no profile suffix.
            toMyProfile =  String.format(VykeUtils.getString(R.string.NOTIFICATION_to_your_profile), profileNameForMissesCall);
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        String channelId = VykeUtils.getAppName() + "-MissedCalls";
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(notificationManager, channelId);
        }

        // DEFAULT_ALL gives default sound, vibration and lights; alert-once keeps updates to an
        // existing entry silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setLargeIcon(icon)
                .setContentTitle(VykeUtils.getString(R.string.APP_name)+" - "+VykeUtils.getString(R.string.APP_missed_call))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(false).setOnlyAlertOnce(true);
        activeBuilder = builder;


        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_launcher_notification);
        }
        else {
            builder.setSmallIcon(R.drawable.notification_icon);
        }


        //Display list of missed calls...
        if (arrMissedCallLogs.size() == 1) {
            // A single log gives a big-text entry for that caller.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            CallLog logInfo = arrMissedCallLogs.get(0);

            int unseenCount = logInfo.getUnseenCount();

            // Zero unseen calls returns without posting and without removing an existing entry.
            if (unseenCount == 0) {
                return;
            }

            // For example, caller "Sam" with 3 unseen gives "Sam (3) " followed by the profile
            // text; with 1 unseen it gives "Sam " and the profile text.
            String customMessage = logInfo.getDisplayName() + (unseenCount > 1 ? " (" + unseenCount + ") " : " ")
                    + toMyProfile;
            sb.append(customMessage);
            sb.append('\n');
            builder.setTicker(customMessage);
            builder.setContentText(customMessage);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(sb));
        } else {
            //set long text as text 1
            builder.setTicker(longText);
            builder.setContentText(longText);

            NotificationCompat.InboxStyle longStyle = new NotificationCompat.InboxStyle();

            //get max 5 names from list
            int maxMissedCallShown = 5;

            // Shows at most five logs; with three logs all three are listed.
            if (arrMissedCallLogs.size() < maxMissedCallShown) {
                //if size is less than maxMissedCallShown show all items
                maxMissedCallShown = arrMissedCallLogs.size();
            }
            for (int i = 0; i < maxMissedCallShown; i++) {
                CallLog logInfo = arrMissedCallLogs.get(i);
                if (logInfo != null) {
                    int unseenCount = logInfo.getUnseenCount();

                    // Logs with no unseen calls add no line but still use up one of the five
                    // places.
                    if (unseenCount > 0) {
                        longStyle.addLine(logInfo.getDisplayName() + (unseenCount > 1 ? " (" + unseenCount + ") " : " "));
                    }
                }
            }

            // For example, 8 logs leave 3 for the final "more missed calls" line, which also
            // carries the profile text.
            int remainingMissedCall = arrMissedCallLogs.size() - maxMissedCallShown;

            //If there are more missed calls, add a line with the remaining count
            if (remainingMissedCall > 0) {
                //set more text
                String customMessage = res.getQuantityString(R.plurals.APP_more_missed_call, remainingMissedCall, remainingMissedCall) + toMyProfile;
                longStyle.addLine(customMessage);
            }
            builder.setStyle(longStyle);
        }

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent intent = new Intent(context, MainActivityVyke.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra(EXTRA_IS_MISSED_CALL, true);
        // The profile ID lets the main activity open the right profile's call list.
        intent.putExtra("BR_PROFILE_ID", profile.getProfileId());

        PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(1000000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);
        // Tagging with the profile ID replaces only this profile's earlier entry.
        notificationManager.notify(profile.getProfileId(), ID_MISSED_CALL, builder.build());
    }

    /**
     * Reward notification
     *
     * @param rewardMsg Reward message
     */
    public void showRewardNotification(String rewardMsg) {
        // Cancelling first lets the new post alert again despite setOnlyAlertOnce.
        notificationManager.cancel(ID_REWARDS);

        String channelId = VykeUtils.getAppName() + "-Rewards";

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannel(notificationManager, channelId);
        }

        activeBuilder = new NotificationCompat.Builder(context, channelId);
        // The launcher-style small icon is used here on every API level.
        activeBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
        // The tone is set without a stream type, unlike the chat notifications.
        activeBuilder.setSound(Uri.parse("android.resource://" + VykeApplication.getInstance().getPackageName() + "/" + R.raw.notify_tone));
        activeBuilder.setContentTitle(VykeUtils.getString(R.string.REWARD_popup_title_congratulations))
                .setContentText(rewardMsg)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);

        activeBuilder.setTicker(rewardMsg);
        activeBuilder.setContentText(rewardMsg);
        // The expanded view repeats the full reward text, which may be cut off in the collapsed
        // line.
        activeBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(rewardMsg));

        Intent intent = new Intent(context, MainActivityVyke.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // is_for_rewards tells the main activity the tap came from a reward notification.
        intent.putExtra("is_for_rewards", true);

        PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(1000000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        activeBuilder.setContentIntent(pIntent);
        // Posted untagged under ID_REWARDS, so at most one reward entry shows at a time.
        notificationManager.notify(ID_REWARDS, activeBuilder.build());
    }
}
