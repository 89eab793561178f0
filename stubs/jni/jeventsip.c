/*
 * Stand-in for the native jeventsip engine (libjeventsip.so, not in this repo; loaded by
 * InnerZalteriaSDK). Every `native` method of com.zalteria.sdk.android.internal.main.JNIBridge
 * forwards to the static method of the same name in the Java stand-in jeventsip.Engine
 * (stubs/jeventsip), which gets the JNIBridge object first and then the native's own arguments.
 * The IM work (connection, messages, receipts, groups, blocking) is done there; it calls
 * JNIBridge's Java callbacks as the engine does.
 * The SIP side of the engine is the pure-Java stand-in stubs/se/nordevo/keysip/app/SipEventApp.
 */
#include <jni.h>
#include <stdarg.h>

#define FN(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com_zalteria_sdk_android_internal_main_JNIBridge_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define BR "Lcom/zalteria/sdk/android/internal/main/JNIBridge;"
#define S_ "Ljava/lang/String;"
#define SA_ "[Ljava/lang/String;"
#define B_ "Lcom/zalteria/sdk/android/ZKMessage$ZKMessageBuilder;"

typedef jstring S;
typedef jobjectArray SA;
typedef jobject B; /* ZKMessage.ZKMessageBuilder */

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    /* looked up each call: the class loader is the caller's (Robolectric's sandbox) */
    *cls = (*env)->FindClass(env, "jeventsip/Engine");
    if (*cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static void fv(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL) return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, cls, m, ap);
    va_end(ap);
}

static jboolean fz(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL) return JNI_FALSE;
    va_list ap;
    va_start(ap, sig);
    jboolean r = (*env)->CallStaticBooleanMethodV(env, cls, m, ap);
    va_end(ap);
    return r;
}

static jint fi(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL) return -1;
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallStaticIntMethodV(env, cls, m, ap);
    va_end(ap);
    return r;
}

static jobject fo(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, cls, m, ap);
    va_end(ap);
    return r;
}

#define V(name, sig, ...)  { fv(env, self, #name, "(" BR sig ")V", self, ##__VA_ARGS__); }
#define Z(name, sig, ...)  { return fz(env, self, #name, "(" BR sig ")Z", self, ##__VA_ARGS__); }
#define I(name, sig, ...)  { return fi(env, self, #name, "(" BR sig ")I", self, ##__VA_ARGS__); }
#define O(name, sig, ...)  { return (jstring) fo(env, self, #name, "(" BR sig ")" S_, self, ##__VA_ARGS__); }

FN(void, initializeIMLocalStorage, S a) V(initializeIMLocalStorage, S_, a)
FN(void, stopIMService) V(stopIMService, "")
FN(jboolean, startIMService, S a, S b, S c, S d, S e, S f, jint g, S h, jint i, jboolean j, S k)
    Z(startIMService, S_ S_ S_ S_ S_ S_ "I" S_ "IZ" S_, a, b, c, d, e, f, g, h, i, j, k)
FN(void, sendMessage, S a, S b, B c, jboolean d, jboolean e) V(sendMessage, S_ S_ B_ "ZZ", a, b, c, d, e)
FN(void, editMessage, S a, S b, S c, jboolean d, B e) V(editMessage, S_ S_ S_ "Z" B_, a, b, c, d, e)
FN(jstring, createPeerToPeerChat, S a) O(createPeerToPeerChat, S_, a)
FN(jstring, createGroupChat, SA a) O(createGroupChat, SA_, a)
FN(void, setNameForChat, S a, S b) V(setNameForChat, S_ S_, a, b)
FN(void, setDescriptionForChat, S a, S b) V(setDescriptionForChat, S_ S_, a, b)
FN(void, setAvatarForChat, S a, S b) V(setAvatarForChat, S_ S_, a, b)
FN(void, deleteMessage, S a) V(deleteMessage, S_, a)
FN(void, leaveChat, S a) V(leaveChat, S_, a)
FN(void, setCurrentOpenChat, S a) V(setCurrentOpenChat, S_, a)
FN(jstring, createHalfChatId, SA a) O(createHalfChatId, SA_, a)
FN(jboolean, isIMInitializationInProgress) Z(isIMInitializationInProgress, "")
FN(void, markIMInitializationAsStarted, jboolean a) V(markIMInitializationAsStarted, "Z", a)
FN(void, getReceiptsForGroupchatsBetween, S a, S b, S c) V(getReceiptsForGroupchatsBetween, S_ S_ S_, a, b, c)
FN(void, changeAffiliationForParticipant, S a, S b, jint c) V(changeAffiliationForParticipant, S_ S_ "I", a, b, c)
FN(void, changeNetworkState, jboolean a) V(changeNetworkState, "Z", a)
FN(void, sendComposingChatState, S a, jboolean b) V(sendComposingChatState, S_ "Z", a, b)
FN(void, sendFinishedComposingChatState, S a, jboolean b) V(sendFinishedComposingChatState, S_ "Z", a, b)
FN(jboolean, isUserReinstalling) Z(isUserReinstalling, "")
FN(jboolean, resetZKIMController) Z(resetZKIMController, "")
FN(jboolean, testCanOpenFile, S a) Z(testCanOpenFile, S_, a)
FN(void, addParticipantsToGroupChat, S a, SA b) V(addParticipantsToGroupChat, S_ SA_, a, b)
FN(void, banUserFromChat, S a, S b) V(banUserFromChat, S_ S_, a, b)
FN(void, removeUserFromChat, S a, S b) V(removeUserFromChat, S_ S_, a, b)
FN(void, sendDeliveryReceipt, S a, S b, S c, jboolean d, S e) V(sendDeliveryReceipt, S_ S_ S_ "Z" S_, a, b, c, d, e)
FN(void, sendDisplayOrReadReceipt, S a, S b, S c, jdouble d, jboolean e, S f)
    V(sendDisplayOrReadReceipt, S_ S_ S_ "DZ" S_, a, b, c, d, e, f)
FN(void, sendReserved1Receipt, S a, S b, S c, jdouble d) V(sendReserved1Receipt, S_ S_ S_ "D", a, b, c, d)
FN(void, sendReserved2Receipt, S a, S b, S c, jdouble d) V(sendReserved2Receipt, S_ S_ S_ "D", a, b, c, d)
FN(void, sendAckedReceipt, S a, S b, S c, jdouble d, jboolean e, S f) V(sendAckedReceipt, S_ S_ S_ "DZ" S_, a, b, c, d, e, f)
FN(void, sendExpiredReceipt, S a, S b, S c, jdouble d) V(sendExpiredReceipt, S_ S_ S_ "D", a, b, c, d)
FN(void, resendDeliveryReceipt, S a, S b, S c, jboolean d) V(resendDeliveryReceipt, S_ S_ S_ "Z", a, b, c, d)
FN(jint, sendSignalForCalling, S a, S b) I(sendSignalForCalling, S_ S_, a, b)
FN(jint, sendPingToServer) I(sendPingToServer, "")
FN(jboolean, requestBlocklist) Z(requestBlocklist, "")
FN(jboolean, getLastActive, S a) Z(getLastActive, S_, a)
FN(jint, getTotalNumberOfChats) I(getTotalNumberOfChats, "")
FN(jint, getNumberOfMessagesForChat, S a) I(getNumberOfMessagesForChat, S_, a)
FN(jboolean, blockUser, S a) Z(blockUser, S_, a)
FN(jboolean, unblockUser, S a) Z(unblockUser, S_, a)
FN(jboolean, unblockAll) Z(unblockAll, "")
FN(void, setLogFilePath, S a) V(setLogFilePath, S_, a)
FN(void, deleteGroupChatMessage, S a, S b) V(deleteGroupChatMessage, S_ S_, a, b)
FN(void, acceptGroupInvitation, S a) V(acceptGroupInvitation, S_, a)
FN(void, deleteChat, S a, jboolean b) V(deleteChat, S_ "Z", a, b)
FN(void, getUpdatedArchives, S a) V(getUpdatedArchives, S_, a)
FN(void, requestArchiveMessages, S a, jboolean b, S c, jint d) V(requestArchiveMessages, S_ "Z" S_ "I", a, b, c, d)
FN(void, getRoomParticipants, S a) V(getRoomParticipants, S_, a)
FN(void, getRoomConfiguration, S a) V(getRoomConfiguration, S_, a)
FN(void, getArchivedMessage, S a) V(getArchivedMessage, S_, a)
FN(void, getArchivedMessagesBefore, S a, jboolean b, S c, jint d) V(getArchivedMessagesBefore, S_ "Z" S_ "I", a, b, c, d)
