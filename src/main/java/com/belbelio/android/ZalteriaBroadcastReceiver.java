/*
 * Receives SDK broadcasts and turns each one, by its type, into a call screen, a notification or a
 * state update. onReceive dispatches each type to a handler. Incoming calls go through CallManager
 * to set the current call and then show either the call activity or a notification. Missed calls,
 * badge changes, rewards, joined contacts and custom pushes end in NotificationHelper. Three of
 * the handlers are static and can be called without a receiver instance.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.LocaleUtils;
import com.belbelio.android.util.MissedCallHelper;
import com.belbelio.android.util.VykeUtils;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ChatSummary;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileChatSummary;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZalteriaBroadcastReceiver extends BroadcastReceiver {

	public static final String		EXTRA_IS_FROM_NOTIFICATION	= "IS_FROM_NOTIFICATION";
	public static final String		EXTRA_IS_FOR_MESSAGE		= "is_for_message";
	public static final String		EXTRA_IS_FOR_SMS			= "is_for_sms";
	public static final String		EXTRA_IS_FOR_IM				= "is_for_im";
	public static final String		EXTRA_IS_FOR_VOICE_MAIL		= "is_for_voice_mail";
	public static final String		EXTRA_IS_FOR_REWARDS		= "is_for_rewards";
	public static final String		EXTRA_BR_PROFILE_ID			= "BR_PROFILE_ID";
	private static final boolean	DEBUG						= false;
	private static final String	TAG							= ZalteriaBroadcastReceiver.class.getSimpleName();

	private void handleAwardDetailUpdated(Context context, Intent intent) {
		AppPreferences.getInstance().putBoolean("need_to_update_reward", true);
		String curentLocal = LocaleUtils.getLocaleCode();
		String curentCurrency = VykeUtils.getDefaultCurrencyCode();
	}

	/**
	 * A missing or empty award text drops the broadcast before the balance refresh; otherwise the
	 * text is saved as received_rewards and shown.
	 */
	private void handleAwardReceived(Context context, Intent intent) {
		String awards = intent.getStringExtra("param_award_text");
		if (TextUtils.isEmpty(awards)) {
			return;
		}
		VykeUtils.refreshCreditBalance();
		AppPreferences.getInstance().putString("received_rewards", awards);
		NotificationHelper.getInstance().showRewardNotification(awards);
	}

	private void handleContactJoined(Context context, Intent intent) {
		// The joined user's phone number arrives in the system-message extra.
		String phoneNumber = intent.getStringExtra("param_custom_system_message");
		showContactJoinedNotification(context, phoneNumber);
	}

	private void handleCustomizedPushMessage(Context context, Intent intent) {
		String customizedMsg = null;
		customizedMsg = intent.getStringExtra("customizedMsg");
		if(!TextUtils.isEmpty(customizedMsg)){
			NotificationHelper.getInstance().showCustomMessageNotification(customizedMsg);
		}
	}

	private void handleImBadgesChanged(Context context, Intent intent) {
		// A notification appears only when a summary with last messages can be read from the
		// intent.
		ChatSummary summary = ZalteriaSDK.getIMManager().readBadgeInfoFromIntent(intent, 6);
		if(summary != null && summary.getLastMessages() != null){
			NotificationHelper.getInstance().showImNotification(summary);
		}
	}

	/**
	 * Requires CallManager.init to have run, since getInstance throws otherwise. Nothing is shown
	 * when startIncomingCall finds neither a matching profile nor the SIM profile.
	 */
	protected static void handleIncomingCall(Context context, Intent intent) {
		CallManager dialer = CallManager.getInstance();
		String phoneNumber = intent.getStringExtra("phoneNumber");
		String incomingVN = intent.getStringExtra("profile_phoneNumber");
		boolean isPstnCall = intent.getBooleanExtra("is_pstn_call", false);
		if (dialer.startIncomingCall(phoneNumber, incomingVN,isPstnCall)) {
			String mDisplayName = VykeUtils.getContactDisplayNameForNumber(phoneNumber, context);
			// From Android 10, apps in the background generally cannot start activities, so in
			// that case a notification is shown. In the foreground or on older versions, the call
			// screen opens directly.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ZalteriaSDK.isAppInForeground()) {
				NotificationHelper.getInstance().showIncomingCallNotification(mDisplayName, phoneNumber,incomingVN,isPstnCall);
			} else {
				Bundle b = InCallFragment.getIncomingCallBundle(phoneNumber,
						VykeUtils.getContactDisplayNameForNumber(phoneNumber, context), incomingVN, isPstnCall);
				Intent i = new Intent(context, CallInScreenActivity.class);
				i.putExtras(b);
				// NEW_TASK is required to start an activity from a non-activity context;
				// SINGLE_TOP reuses the call screen if it is already on top.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			}
		}
	}
	
	/**
	 * Groups unseen missed-call logs by profile id and posts one notification per group whose
	 * profile still resolves. Example: logs for profiles 3, 5 and 3 give {3: two logs, 5: one
	 * log}, so two notifications are posted. HashMap order decides the order in which they are
	 * posted.
	 */
	public static void handleMissedCalls(){
		ArrayList<CallLog> logs = ZalteriaSDK.getCallHistoryManager().getAllUnseenMissedCallLogs();
		if (logs == null || logs.size() == 0 ) {
			return;
		}
		HashMap<Long, ArrayList<CallLog>> profileIdToCallLog = new HashMap<Long, ArrayList<CallLog>>();
		for (int i = 0; i < logs.size(); i++) {
			CallLog log = logs.get(i);
			// The get-then-put sequence keeps one list per profile; putting an existing list back
			// under the same key changes nothing.
			ArrayList<CallLog> callLogs = profileIdToCallLog.get(log.getProfileId());
			if(callLogs == null){
				callLogs = new ArrayList<CallLog>();
			}
			callLogs.add(log);
			profileIdToCallLog.put(log.getProfileId(), callLogs);
		}
		Set<Map.Entry<Long, ArrayList<CallLog>>> entrySet = profileIdToCallLog.entrySet();
		Iterator<Map.Entry<Long, ArrayList<CallLog>>> iterator = entrySet.iterator();
		Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		// Without an active profile, nothing is posted and the screen is not woken.
		if(activeProfile == null){
			return;
		}
		// The screen is woken once before all the groups are processed, not once per notification.
		NotificationHelper.getInstance().wakeScreen();
		while(iterator.hasNext()){
			Map.Entry<Long, ArrayList<CallLog>> entry = iterator.next();
			long profileId = entry.getKey();
			ArrayList<CallLog> callLogs = entry.getValue();
			Profile profile = ZalteriaSDK.getProfileManager().getProfileForProfilePkId(profileId);
			if(profile != null && callLogs != null){
				// Only the active profile's group also runs the active-profile missed-call hook.
				if(activeProfile.getId() == profileId){
					MissedCallHelper.onActiveProfileMissedCalls(VykeApplication.getInstance());
				}
				NotificationHelper.getInstance().showMissedCallNotification(profile, callLogs);
			}
		}
	}

	/**
	 * The SMS and voice-mail handlers differ only in the chat type passed to the SDK and to the
	 * notification.
	 */
	private void handleSmsBadgesChanged(Context context, Intent intent) {
		ProfileChatSummary profileSummary = ZalteriaSDK.getProfileManager().readBadgeInfoFromIntent(intent, Chat.ChatType.SMS, 6);
		if(profileSummary != null && profileSummary.getLastMessages() != null){
			NotificationHelper.getInstance().showUnreadNotification(profileSummary, profileSummary.getProfileId(), Chat.ChatType.SMS);
		}
	}

	private void handleVoiceMailBadgesChanged(Context context, Intent intent) {
		ProfileChatSummary profileSummary = ZalteriaSDK.getProfileManager().readBadgeInfoFromIntent(intent, Chat.ChatType.VoiceMail, 6);
		if(profileSummary != null && profileSummary.getLastMessages() != null){
			NotificationHelper.getInstance().showUnreadNotification(profileSummary, profileSummary.getProfileId(), Chat.ChatType.VoiceMail);
		}
	}

	/**
	 * Uses the first matching contact with a non-empty display name; if no contact has one, or the
	 * app name is empty, no notification is shown.
	 */
	public static void showContactJoinedNotification(Context context, String phoneNumber) {
		if(TextUtils.isEmpty(phoneNumber)){
			return;
		}
		List<Contact> contacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(phoneNumber);
		if(contacts != null && contacts.size() > 0){
			String displayName = null;
			for(Contact contact : contacts){
				displayName = contact.getDisplayName();
				if(!TextUtils.isEmpty(displayName)){
					break;
				}
			}
			String APP_NAME = context.getResources().getString(R.string.APP_name);
			if(!TextUtils.isEmpty(APP_NAME) && !TextUtils.isEmpty(displayName)){
				String msg = String.format(VykeUtils.getString(R.string.COMMON_User_joined_to_app), displayName, APP_NAME);
				NotificationHelper.getInstance().showCustomMessageNotification(msg);
			}
		} 
	}

@Override
	public void onReceive(Context context, Intent intent) {
		// Types without a case are ignored; BalanceUpdated needs no intent data and only refreshes
		// the balance.
		switch (BroadcastConstants.getBroadcastType(intent)) {

		case IncomingCall:
			handleIncomingCall(context, intent);
			break;
		case MissedCall:
			handleMissedCalls();
			break;
		case IMBadgesChanged:
			handleImBadgesChanged(context, intent);
			break;
		case SMSBadgesChanged:
			handleSmsBadgesChanged(context, intent);
			break;
		case ContactJoined:
			handleContactJoined(context, intent);
			break;
		case AwardDetailUpdated:
			handleAwardDetailUpdated(context, intent);
			break;
		case AwardReceived:
			handleAwardReceived(context, intent);
			break;
		case CustomizedPushMessage:
			handleCustomizedPushMessage(context, intent);
			break;
		case VoiceMailBadgesChanged:
			handleVoiceMailBadgesChanged(context, intent);
			break;
		case BalanceUpdated:
			VykeUtils.refreshCreditBalance();
			break;
		default:
			break;
		}
	}

}
