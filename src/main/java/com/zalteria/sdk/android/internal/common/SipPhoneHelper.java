/*
 * Defines the valid range of SIP line ids, integer codes for telephony operations, string keys for
 * operation, video and call-statistics parameters, and a lookup that turns an operation code into
 * a readable name. Everything is static, so callers use the constants and the two methods directly
 * without creating an instance.
 */
package com.zalteria.sdk.android.internal.common;

public class SipPhoneHelper {
	/**
	 * -1 lies below the range that isValidLineId accepts, so this marker can never be taken for a
	 * real line.
	 */
	public static final int INVALID_SIP_LINE_ID = -1;
	public static final int MAX_SIP_LINES = 4;
	/**
	 * Tied to MAX_SIP_LINES, so changing the line count changes the call limit too (currently 4
	 * each).
	 */
	public static final int MAX_CALLS = MAX_SIP_LINES;

    /**
     * Accepts ids 0 through MAX_SIP_LINES - 1; with 4 lines, 0 to 3 pass while 4 and
     * INVALID_SIP_LINE_ID (-1) fail.
     */
    public static boolean isValidLineId(final int lid) {
        return (0 <= lid) && (lid < MAX_SIP_LINES);
    }

	/**
	 * Operation codes for posting messages
	 */
	public static final int OPERATION_UNKNOWN = -1;
	/**
	 * Codes run from 0 to 17 without gaps, and each has its own case in getOperationNameByCode; a
	 * new code needs a matching case there or it will be reported as "Unknown".
	 */
	public static final int OPERATION_MAKE_CALL = 0;
	public static final int OPERATION_ANSWER_CALL = 1;
	public static final int OPERATION_DECLINE_CALL = 2;
	public static final int OPERATION_END_CALL = 3;
	public static final int OPERATION_KEY_PRESSED = 4;
	public static final int OPERATION_SET_HOLD = 5;
	public static final int OPERATION_SET_MUTE = 6;
	public static final int OPERATION_SET_SPEAKER = 7;
	public static final int OPERATION_SET_MODE = 8;
	public static final int OPERATION_START_CALL_REC = 9;
	public static final int OPERATION_STOP_CALL_REC = 10;
	
	public static final int OPERATION_SET_VIDEO_CALL_SURFACE = 11;
	public static final int OPERATION_SET_VIDEO_ORIENTATION = 12;
	public static final int OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE = 13;
	public static final int OPERATION_HANDLE_VIDEO_PREVIEW = 14;
	public static final int OPERATION_HANDLE_VIDEO_CALL = 15;
	public static final int OPERATION_HANDLE_VIDEO_SWITCH = 16;
	public static final int OPERATION_HANDLE_VIDEO_REFRESH = 17;
	/**
	 * Operation parameters keys
	 */
	public static final String PARAM_TELEPHONY_OPERATION = "telephonyOp";
	public static final String PARAM_HOLD_STATE = "holdState";
	public static final String PARAM_MUTE_STATE = "muteState";
	public static final String PARAM_SPEAKER_STATE = "speakerState";
	public static final String PARAM_CURRENT_MODE = "currentMode";
	public static final String PARAM_PREVIOUS_MODE = "previousMode";
	public static final String PARAM_WANTED_MODE = "wantedMode";
	public static final String PARAM_LINE_ID = "lineId";
	public static final String PARAM_KEY_CHAR = "pressedKeyChar";
	public static final String PARAM_IS_USER_NOT_REGISTERED = "isUserNotReg";
    public static final String PARAM_IS_USER_DECLINE = "isUserDecline";
    public static final String PARAM_IS_USER_LOGGED_OFF = "isUserLoggedOff";
	public static final String PARAM_IS_USER_NOT_ANSWER = "isUserNotAnswer";
	public static final String PARAM_IS_PSTN_CALL = "isPstnCall";
	public static final String PARAM_IS_UUID_CALL = "isUUIDCall";
	public static final String PARAM_IS_VIDEO_CALL = "isVideoCall";
	public static final String PARAM_IS_VIDEO_CALL_VIDEO_ENABLE = "isVideoCallVideoEnable";
	
	/**
	 * Video preview activity constants
	 */
	public static final String PARAM_ORIENTATION = "orientation";
	public static final String PARAM_VIDEO_ORIENTATION = "videoOrientation";
	public static final String PARAM_CUSTOM_CALL_EVENT = "customCallEvent";
	/**
	 * These keys use snake_case while the keys above use camelCase, so each key's text must be
	 * copied exactly and cannot be inferred from the constant's name.
	 */
	public static final String PARAM_IS_VIDEO_ENABLE = "is_video_enable";
	public static final String PARAM_VIDEO_SIZE_H = "video_size_height";
	public static final String PARAM_VIDEO_SIZE_W = "video_size_width";
	public static final String PARAM_CUSTOM_HEADERS = "custom_headers";
	public static final String PARAM_EVENT_TYPE= "eventType";
	public static final String PARAM_CALL_ID= "callId";
	public static final String PARAM_MEDIA_STATE= "mediaState";
	public static final String PARAM_HANDLE_VIDEO_CALL = "enable_video_call";
	public static final String PARAM_HANDLE_PREVIEW = "enable_preview";
	public static final String PARAM_HANDLE_VIDEO_SWITCH = "enable_video_switch";
	public static final String PARAM_PHONE_NUMBER = "phoneNumber";
	public static final String PARAM_QOE_LEVEL = "qoeLevel";
	public static final String PARAM_QOE_LINE = "qoeLine";
	public static final String PARAM_MODE = "mode";
	
	/*inter activity call statistics parameters*/
	public static final String PARAM_CALL_STATISTICS_JITTER = "jitter";
	public static final String PARAM_CALL_STATISTICS_LOSS = "loss";
	public static final String PARAM_CALL_STATISTICS_RTT = "rtt";
	public static final String PARAM_CALL_STATISTICS_TOTAL_DURATION = "total_duration";
	public static final String PARAM_CALL_STATISTICS_CONNECT_DURATION = "connect_duration";
	public static final String PARAM_CALL_STATISTICS_USED_MODE = "used_mode";
	public static final String PARAM_CALL_STATISTICS_WANTED_MODE = "wanted_mode";
	public static final String PARAM_CALL_STATISTICS_PACKETS= "packets";
	public static final String PARAM_CALL_STATISTICS_BYTES= "bytes";
	public static final String PARAM_CALL_IDENTIFIER= "identifier";

	/**
	 * Maps a code to a fixed label through the switch; for example, 4 gives "KeyPressed" and 9
	 * gives "StartCallRecord". OPERATION_UNKNOWN (-1), and any value outside 0 to 17, reaches the
	 * default case and returns "Unknown".
	 */
	public static String getOperationNameByCode(int code) {
		// The empty initial value is never returned, because every path through the switch,
		// including default, assigns a name.
		String name = "";
		switch (code) {
		case OPERATION_ANSWER_CALL:
			name = "AnswerCall";
			break;
		case OPERATION_DECLINE_CALL:
			name = "DeclineCall";
			break;
		case OPERATION_END_CALL:
			name = "EndCall";
			break;
		case OPERATION_MAKE_CALL:
			name = "MakeCall";
			break;
		case OPERATION_KEY_PRESSED:
			name = "KeyPressed";
			break;
		case OPERATION_SET_HOLD:
			name = "SetHold";
			break;
		case OPERATION_SET_MUTE:
			name = "SetMute";
			break;
		case OPERATION_SET_MODE:
			name = "SetMode";
			break;
		case OPERATION_SET_SPEAKER:
			name = "SetSpeaker";
			break;
		case OPERATION_START_CALL_REC:
			name = "StartCallRecord";
			break;
		case OPERATION_STOP_CALL_REC:
			name = "StopCallRecord";
			break;
		case OPERATION_SET_VIDEO_CALL_SURFACE:
			name = "SetVideoCallSurface";
			break;
		case OPERATION_SET_VIDEO_ORIENTATION:
			name = "SetVideoOrientation";
			break;
		case OPERATION_SET_VIDEO_CALL_PREVIEW_SURFACE:
			name = "SetVideoCallPreviewSurface";
			break;
		case OPERATION_HANDLE_VIDEO_PREVIEW:
			name = "HandleVideoPreview";
			break;
		case OPERATION_HANDLE_VIDEO_CALL:
			name = "HandleVideoCall";
			break;
		case OPERATION_HANDLE_VIDEO_SWITCH:
			name = "HandleVideoSwitch";
			break;
		case OPERATION_HANDLE_VIDEO_REFRESH:
            // Unlike the other labels, this one contains spaces and does not mirror its constant's
            // name, so anything that compares these labels must use this exact text.
            name = "Handle View Refresh";
            break;
		default:
			name = "Unknown";
		}
		return name;
	}

	
}
