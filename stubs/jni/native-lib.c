/*
 * Stand-in for KeyManager's native library (libnative-lib.so, not in this repo). The real library
 * holds the vendor's values; this one holds none. Each `external fun` of the Kotlin object
 * com.jaltebex.keys.KeyManager answers with a Java system property, or "" when it is unset:
 *
 *   getVendorName(appCode)     keymanager.vendorName
 *   getVendorUser(appCode)     keymanager.vendorUser
 *   getVendorPassword(appCode) keymanager.vendorPassword
 *   getBaseUrl(appCode)        keymanager.baseUrl
 *   getS3Bucket()              keymanager.s3Bucket         (Base64: SdkConfigProvider decodes it)
 *   getCustomAccessKey()       keymanager.customAccessKey  (Base64, likewise)
 *   getCustomSecretKey()       keymanager.customSecretKey  (Base64, likewise)
 *
 * appCode is ignored. Set the properties with -D on the java command line or System.setProperty.
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *key)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) return NULL;
    jstring jkey = (*env)->NewStringUTF(env, key);
    jstring empty = (*env)->NewStringUTF(env, "");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, jkey, empty);
    (*env)->DeleteLocalRef(env, jkey);
    (*env)->DeleteLocalRef(env, empty);
    (*env)->DeleteLocalRef(env, system);
    return value; /* NULL only with a pending Java exception, which then reaches the caller */
}

#define KEY(name, prop, ...) JNIEXPORT jstring JNICALL \
    Java_com_jaltebex_keys_KeyManager_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) \
    { return property(env, prop); }

KEY(getVendorName,      "keymanager.vendorName",      jint appCode)
KEY(getVendorUser,      "keymanager.vendorUser",      jint appCode)
KEY(getVendorPassword,  "keymanager.vendorPassword",  jint appCode)
KEY(getBaseUrl,         "keymanager.baseUrl",         jint appCode)
KEY(getS3Bucket,        "keymanager.s3Bucket")
KEY(getCustomAccessKey, "keymanager.customAccessKey")
KEY(getCustomSecretKey, "keymanager.customSecretKey")
