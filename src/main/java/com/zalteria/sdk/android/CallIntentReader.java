/*
 * Static helpers that read call details out of an Intent's extras, each returning a fixed default
 * when the intent is null or the extra is absent. Durations and the call id come back as strings,
 * event type and media state as parcelable enums, and sizes, orientation and the user-status flags
 * as primitives. isVideoEnable is the one reader with a side effect: it also pushes the video
 * width and height into the ZKTelephonyImpl instance.
 */
package com.zalteria.sdk.android;

import android.content.Intent;

import com.zalteria.sdk.android.CallController.CallEvent;
import com.zalteria.sdk.android.CallController.CallQualityRating;
import com.zalteria.sdk.android.CallController.CallState;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

import java.util.ArrayList;

public class CallIntentReader
{

	public static String getConnectDuration(Intent intent)
	{
		// A null intent gives an empty string, while an intent without the extra gives "0".
		if (intent == null)
			return "";

		String connectDuration = "0";

		if (intent.hasExtra("connect_duration"))
			connectDuration = intent.getStringExtra("connect_duration");

		return connectDuration;
	}

	public static String getTotalDuration(Intent intent)
	{
		if (intent == null)
			return "";

		String totalDuration = "0";
		if (intent.hasExtra("total_duration"))
			totalDuration = intent.getStringExtra("total_duration");

		return totalDuration;
	}

	public static String getCallId(Intent intent)
	{
		if (intent == null)
			return "";

		// Unlike the durations, a missing call id defaults to the empty string, the same as a null
		// intent.
		String callId = "";
		if (intent.hasExtra("callId"))
			callId = intent.getStringExtra("callId");

		return callId;
	}

	public static ArrayList<String> getCustomCallEvents(Intent intent)
	{
		// A new list is always returned, empty when the intent is null or lacks the extra, so
		// callers may modify it freely.
		ArrayList<String> events = new ArrayList<String>();
		if (intent != null && intent.hasExtra("customCallEvent") && intent.hasExtra("customCallEvent"))
		{
			events.addAll(intent.getStringArrayListExtra("customCallEvent"));

		}
		return events;
	}

	public static CallEvent getEventType(Intent intent)
	{
		if (intent == null)
			return CallController.CallEvent.Unknown;

		CallEvent callEvent = null;
		// A missing extra yields null, which is replaced below with Unknown, so callers never
		// receive null.
		callEvent = intent.getParcelableExtra("eventType");

		if (callEvent == null)
			callEvent = CallController.CallEvent.Unknown;
		return callEvent;
	}

	public static CallState getMediaState(Intent intent)
	{
		if (intent == null)
			return CallController.CallState.UNKNOWN;

		CallState mediaState = null;
		// Same null-to-UNKNOWN fallback as getEventType.
		mediaState = intent.getParcelableExtra("mediaState");

		if (mediaState == null)
			mediaState = CallController.CallState.UNKNOWN;

		return mediaState;
	}

	public static int getOrientation(Intent intent)
	{
		if (intent == null)
			return 0;

		// Defaults to 0 both for a null intent and for a missing extra.
		return intent.getIntExtra("orientation", 0);

	}

	public static CallQualityRating getQoeLevel(Intent intent)
	{
		if (intent == null)
			return CallController.CallQualityRating.UNKNOWN;

		// The level arrives as a string extra and is parsed to an int before mapping.
		int qoeLevel = Integer.parseInt(intent.getStringExtra("qoeLevel"));

		// Maps 2 to GREEN, 1 to ORANGE and 0 to RED; any other number, such as 3 or -1, falls
		// through to UNKNOWN.
		switch (qoeLevel)
		{

		case 2:
			return CallQualityRating.GREEN;
		case 1:
			return CallQualityRating.ORANGE;
		case 0:
			return CallQualityRating.RED;
		}

		return CallController.CallQualityRating.UNKNOWN;
	}

	public static int getVideoSizeHeight(Intent intent)
	{
		if (intent == null)
			return 0;

		return intent.getIntExtra("video_size_height", 0);

	}

	public static int getVideoSizeWidth(Intent intent)
	{
		if (intent == null)
			return 0;

		return intent.getIntExtra("video_size_width", 0);

	}

	public static boolean isUserDecline(Intent intent)
	{
		if (intent == null)
			return false;

		// Each user-status flag defaults to false when the intent is null or the flag is missing.
		return intent.getBooleanExtra("isUserDecline", false);
	}

	public static boolean isUserLoggedOff(Intent intent)
	{
		if (intent == null)
			return false;

		return intent.getBooleanExtra("isUserLoggedOff", false);
	}

	public static boolean isUserNotAnswer(Intent intent)
	{
		if (intent == null)
			return false;

		return intent.getBooleanExtra("isUserNotAnswer", false);
	}

	public static boolean isUserNotReg(Intent intent)
	{
		if (intent == null)
			return false;

		return intent.getBooleanExtra("isUserNotReg", false);
	}

	public static boolean isVideoEnable(Intent intent)
	{
		if (intent == null)
			return false;

		// if it is video call
		boolean isVideoEnable = intent.getBooleanExtra("is_video_enable", false);

		// Only a video call updates the telephony video size. For example, extras of 640 and 480
		// lead to setVideoSize(640, 480), and a missing size extra passes 0 for that side.
		if (isVideoEnable)
		{
			// Get the w,h of video
			int vW = getVideoSizeWidth(intent);
			int vH = getVideoSizeHeight(intent);
			ZKTelephonyImpl.getInstance().setVideoSize(vW, vH);
		}

		return isVideoEnable;
	}

}
