/*
 * Stand-in for the native jeventsip engine (libjeventsip.so, not in this repo; loaded by
 * InnerZalteriaSDK). It binds every `native` method of
 * com.zalteria.sdk.android.internal.main.JNIBridge to a no-op with a neutral return, so the SDK's
 * start, login and IM-start paths run. No XMPP connection is made and no Java callback
 * (onXMPPConnected, onMessageRecieved, ...) is ever called: real IM behaviour comes later.
 * The SIP side of the engine is the pure-Java stand-in stubs/se/nordevo/keysip/app/SipEventApp.
 *
 * Neutral returns: startIMService true (accepted); resetZKIMController, requestBlocklist,
 * getLastActive, block/unblock true (request accepted); isIMInitializationInProgress and
 * isUserReinstalling false; sendPingToServer and sendSignalForCalling 0 (success); chat/message
 * counts 0; createPeerToPeerChat returns the peer JID as chat id; createGroupChat and
 * createHalfChatId return null (group chats need the real engine); testCanOpenFile really checks.
 */
#include <jni.h>
#include <stdio.h>

#define FN(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com_zalteria_sdk_android_internal_main_JNIBridge_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define NOOP(name, ...)          FN(void, name, ##__VA_ARGS__) {}
#define RET(ret, val, name, ...) FN(ret, name, ##__VA_ARGS__) { return val; }

typedef jstring S;
typedef jobjectArray SA;
typedef jobject B; /* ZKMessage.ZKMessageBuilder */

NOOP(initializeIMLocalStorage, S dbFileName)
NOOP(stopIMService)
RET(jboolean, JNI_TRUE, startIMService, S userName, S password, S serviceName, S resource,
    S clientID, S accessToken, jint hostPort, S certificateString, jint isEnabled, jboolean usessl,
    S logFile)
NOOP(sendMessage, S text, S chatToken, B builder, jboolean isGroupChat, jboolean sendReceipt)
NOOP(editMessage, S text, S targetArchiveId, S chatToken, jboolean isEnabled, B builder)
RET(jstring, jid, createPeerToPeerChat, S jid)
RET(jstring, NULL, createGroupChat, SA jids)
NOOP(setNameForChat, S name, S chatToken)
NOOP(setDescriptionForChat, S description, S chatToken)
NOOP(setAvatarForChat, S avatarURL, S chatToken)
NOOP(deleteMessage, S archiveId)
NOOP(leaveChat, S chatToken)
NOOP(setCurrentOpenChat, S chatToken)
RET(jstring, NULL, createHalfChatId, SA jids)
RET(jboolean, JNI_FALSE, isIMInitializationInProgress)
NOOP(markIMInitializationAsStarted, jboolean isEnabled)
NOOP(getReceiptsForGroupchatsBetween, S groupChatToken, S minValue, S maxValue)
NOOP(changeAffiliationForParticipant, S userJID, S groupToken, jint affiliation)
NOOP(changeNetworkState, jboolean isEnabled)
NOOP(sendComposingChatState, S chatToken, jboolean isGroupChat)
NOOP(sendFinishedComposingChatState, S chatToken, jboolean isGroupChat)
RET(jboolean, JNI_FALSE, isUserReinstalling)
RET(jboolean, JNI_TRUE, resetZKIMController)
NOOP(addParticipantsToGroupChat, S chatToken, SA jids)
NOOP(banUserFromChat, S userJID, S groupToken)
NOOP(removeUserFromChat, S userJID, S chatToken)
NOOP(sendDeliveryReceipt, S from, S archiveId, S chatToken, jboolean isGroupChat, S pushId)
NOOP(sendDisplayOrReadReceipt, S from, S archiveId, S chatToken, jdouble readTS,
     jboolean isGroupChat, S pushId)
NOOP(sendReserved1Receipt, S from, S archiveId, S chatToken, jdouble ts)
NOOP(sendReserved2Receipt, S from, S archiveId, S chatToken, jdouble ts)
NOOP(sendAckedReceipt, S from, S archiveId, S chatToken, jdouble ackedTS, jboolean isGroupChat,
     S pushId)
NOOP(sendExpiredReceipt, S from, S archiveId, S chatToken, jdouble expiredTS)
NOOP(resendDeliveryReceipt, S from, S archiveId, S chatToken, jboolean isGroupChat)
RET(jint, 0, sendSignalForCalling, S name, S number)
RET(jint, 0, sendPingToServer)
RET(jboolean, JNI_TRUE, requestBlocklist)
RET(jboolean, JNI_TRUE, getLastActive, S chatToken)
RET(jint, 0, getTotalNumberOfChats)
RET(jint, 0, getNumberOfMessagesForChat, S chatToken)
RET(jboolean, JNI_TRUE, blockUser, S userJID)
RET(jboolean, JNI_TRUE, unblockUser, S userJID)
RET(jboolean, JNI_TRUE, unblockAll)
NOOP(setLogFilePath, S filePath)
NOOP(deleteGroupChatMessage, S archiveId, S chatToken)
NOOP(acceptGroupInvitation, S chatToken)
NOOP(deleteChat, S chatToken, jboolean deleteLocalOnly)
NOOP(getUpdatedArchives, S lastArchiveID)
NOOP(requestArchiveMessages, S archiveID, jboolean isGroupChat, S phoneNumber, jint maxCount)
NOOP(getRoomParticipants, S groupToken)
NOOP(getRoomConfiguration, S groupToken)
NOOP(getArchivedMessage, S archiveID)
NOOP(getArchivedMessagesBefore, S archiveID, jboolean isGroupChat, S phoneNumber, jint maxCount)

/* True when the file can be opened for reading. */
FN(jboolean, testCanOpenFile, S filePath)
{
    if (filePath == NULL) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    if (path == NULL) return JNI_FALSE;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (f == NULL) return JNI_FALSE;
    fclose(f);
    return JNI_TRUE;
}
