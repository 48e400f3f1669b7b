/*
 * STAND-IN for libfacepassandroid, the closed native face engine of this SDK and its licence
 * checks, which can't be had. It implements the native methods that the Java code calls, plainly:
 * it is no face recogniser, and it grants no licence.
 *
 * Licence and SDK
 *   Every licence is refused, whatever the input, setting, date or file, and no address is
 *   contacted: CheckChipAuth returns PRODUCT_INIT_ERROR (138), CheckMcvSafeAuth
 *   MCVSAFELICENSEERR (0x201), onlineAuthActivated NETWORKERR (0x202), setLicense
 *   INVALID_AUTH_FILE (51000), getExpireTime 0.
 *   AuthPrepare returns 0 and remembers the identity and the model's name; getLicenseContext
 *   gives "identity=<identity>;model=<name or none>", "" before any AuthPrepare.
 *   initSDK is true for a context; getVersion gives STANDIN_VERSION; setAffinity(mask) sets the
 *   calling thread's CPUs to the mask's bits.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <sched.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "mcv_facepass_FacePassNative.h"
#include "mcv_facepass_FacePassGroupManageNative.h"
#include "mcv_facepass_FacePassLicenseManagerNative.h"

#define STANDIN_VERSION "facepass-stand-in 1.0"

/* codes of mcv.facepass.auth.AuthApi.ErrorCodeConfig */
#define PRODUCT_INIT_ERROR 138
#define INVALID_AUTH_FILE 51000
#define MCVSAFELICENSEERR 0x201
#define NETWORKERR 0x202

/* ---------------------------------------------------------------- licence and SDK */

static char g_licence_context[512];

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassLicenseManagerNative_CheckChipAuth(JNIEnv *env, jclass cls) {
    return PRODUCT_INIT_ERROR;
}

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassLicenseManagerNative_CheckMcvSafeAuth(JNIEnv *env, jclass cls) {
    return MCVSAFELICENSEERR;
}

JNIEXPORT jlong JNICALL Java_mcv_facepass_FacePassLicenseManagerNative_getExpireTime(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassLicenseManagerNative_setLicense(JNIEnv *env, jclass cls, jstring licence) {
    return INVALID_AUTH_FILE;
}

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassLicenseManagerNative_onlineAuthActivated(JNIEnv *env, jclass cls,
        jstring url, jstring key, jstring secret, jstring uuid, jstring tag, jboolean isDebug) {
    return NETWORKERR;
}

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassLicenseManagerNative_AuthPrepare(JNIEnv *env, jclass cls,
        jobject context, jstring identity, jobject model) {
    const char *id = identity ? (*env)->GetStringUTFChars(env, identity, NULL) : NULL;
    const char *name = NULL;
    jstring jname = NULL;
    if (model) {
        jclass mc = (*env)->GetObjectClass(env, model);
        jname = (*env)->GetObjectField(env, model, (*env)->GetFieldID(env, mc, "modelName", "Ljava/lang/String;"));
        if (jname) name = (*env)->GetStringUTFChars(env, jname, NULL);
    }
    snprintf(g_licence_context, sizeof g_licence_context, "identity=%s;model=%s", id ? id : "", name ? name : "none");
    if (name) (*env)->ReleaseStringUTFChars(env, jname, name);
    if (id) (*env)->ReleaseStringUTFChars(env, identity, id);
    return 0;
}

JNIEXPORT jstring JNICALL Java_mcv_facepass_FacePassLicenseManagerNative_getLicenseContext(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, g_licence_context);
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassNative_initSDK(JNIEnv *env, jclass cls, jobject context, jstring tmpPath) {
    return context != NULL;
}

JNIEXPORT jstring JNICALL Java_mcv_facepass_FacePassNative_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassNative_setAffinity(JNIEnv *env, jclass cls, jint mask) {
    cpu_set_t set;
    CPU_ZERO(&set);
    for (int i = 0; i < 32; i++)
        if (mask & (1u << i)) CPU_SET(i, &set);
    return sched_setaffinity(0, sizeof set, &set) == 0;
}
