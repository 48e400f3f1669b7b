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
 *
 * Frames and faces
 *   A frame becomes 8-bit gray: a byte[] frame has length / (width*height) bytes a pixel (at least
 *   1; so NV21 gives its Y plane) and a pixel's gray is their mean; an int[] frame is ARGB, gray
 *   (r+g+b)/3. The plane is turned clockwise by the rotation; boxes are in the turned frame, with
 *   right and bottom exclusive. The face is the bounding box of the pixels whose gray differs from
 *   the top-left pixel by more than 16: one face a frame at most. Brightness is the mean gray in
 *   the box, deviation its standard deviation; pose and blur are not estimated (0).
 *   Fit codes: 0 fit, NO_FACE 1, FACE_TOO_SMALL 2 (box narrower or lower than faceMinThreshold),
 *   FACE_BRIGHTNESS 3 (brightness outside low..high brightness thresholds).
 *   Feature (FEATURE_VERSION): the box scaled to 16x16 gray by area means, 256 bytes.
 *   Score of two features: 100 - mean|a-b|*100/255; 0 for features of unequal length.
 *   Liveness: min(100, deviation*100/32).
 *   lData: the box as four native-order int32 (left, top, right, bottom).
 *
 * Tracks, messages and recognition
 *   A face found in consecutive feedFrame calls keeps its trackId; a frame without one ends the
 *   track; trackIds count up from 1; reset forgets the track. setMessage keeps the track's state:
 *   in TRACK_ID_PASS or TRACK_ID_UNPASS its face is still listed but left out of the message.
 *   Message (native order): int32 count, then count msg_face_t (trackId, box, liveness,
 *   feature) of the fit faces. feedFrameRGBIR takes liveness from the IR frame's face when the
 *   RGB box mapped by setIRConfig (x' = k*x + b) overlaps it by at least the overlap rate of
 *   the mapped box's area, else 0.
 *   recognize: a face passes (recognitionState TRACK_ID_PASS, else TRACK_ID_UNPASS) when its
 *   score reaches searchThreshold and, with livenessEnabled, its liveness reaches
 *   livenessThreshold (the track's FacePassTrackOptions value when >= 0); the token is given
 *   only when the search passes. searchErrorCode and livenessErrorCode are 1 for the stage that
 *   failed, else 0. compare gives NO_FACE and score 0 when a frame has no face.
 *   With dynamicLocalGroupEnabled, recognize by group also scores the group's dynamic features:
 *   when one beats the static best, it gives the token and score (recall). The detail's dyInfo:
 *   update when the search passes with a score above the token's dynamic update score (0 when
 *   it has none), updateScore that update score, oriSearchScore the static score, dyUsageState
 *   DY_UNUSED 0 (disabled, or no entry), DY_PRESENT 1 (the token has an entry), DY_RECALL 2.
 *   getAgeGender: s = the sum of the feature's bytes; age 18 + s % 50, gender 1 (male) when
 *   s / 256 >= 128, else 0.
 *
 * Face library (under config.fileRootPath)
 *   A token is 32 random hex characters; the byte[] token is its characters. A face's image is
 *   the gray box (or the pixels given to insertFeature) as JPEG in <fileRootPath>/<token>.jpg.
 *   At most MAX_GROUPS groups. fsyncLocalGroups writes groups and faces to
 *   <fileRootPath>/DB_FILE (native byte order), and initHandle reads it back.
 *
 * Dynamic local group (config.dynamicLocalGroupEnabled)
 *   One dynamic entry a token of the library, in one existing group, with its feature, update
 *   score and date; without force, an entry with a higher score stays (false). The image form
 *   takes the feature of the box that the landmark points span (the face found, without points).
 *   getDynamicGroupImage: the last recognised face whose update was true, its box as gray JPEG,
 *   with five landmark points (tags 0..4) at the corners and the centre of the box; NULL before.
 *   decrease lowers the update score by rate when forced or the entry is at least days old;
 *   UNKNOWN_TOKEN 1 for a token without an entry. The update date is UTC "YYYY-MM-DD hh:mm:ss".
 *
 * Config
 *   initHandle copies the config's thresholds and switches into two sets, the add-face set
 *   (addFace, addFaceDetect, extractFeature) and the other (feedFrame, recognize); getConfig and
 *   getAddFaceConfig return a new FacePassConfig carrying a set, setConfig and setAddFaceConfig
 *   replace it.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <jpeglib.h>
#include <math.h>
#include <sched.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "mcv_facepass_FacePassNative.h"
#include "mcv_facepass_FacePassGroupManageNative.h"
#include "mcv_facepass_FacePassLicenseManagerNative.h"

#define STANDIN_VERSION "facepass-stand-in 1.0"

/* codes of mcv.facepass.auth.AuthApi.ErrorCodeConfig */
#define PRODUCT_INIT_ERROR 138
#define INVALID_AUTH_FILE 51000
#define MCVSAFELICENSEERR 0x201
#define NETWORKERR 0x202

#define TRACK_ID_PASS 1
#define TRACK_ID_UNPASS 2

#define DY_UNUSED 0
#define DY_PRESENT 1
#define DY_RECALL 2
#define UNKNOWN_TOKEN 1

#define NO_FACE 1
#define FACE_TOO_SMALL 2
#define FACE_BRIGHTNESS 3

#define FEATURE_VERSION "gray16x16-v1"
#define FEATURE_LEN 256
#define MAX_GROUPS 64
#define DB_FILE "facepass.db"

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

/* ---------------------------------------------------------------- config */

static const char *CFG_FLOATS[] = {
    "blurThreshold", "landmarkThreshold", "edgefacecompThreshold", "lowBrightnessThreshold",
    "highBrightnessThreshold", "brightnessSTDThreshold", "brightnessSTDThresholdLow", "livenessThreshold",
    "livenessGaThreshold", "searchThreshold", "facerectThreshold", "smallSearchThreshold"};
enum { C_LOW_BRIGHTNESS = 3, C_HIGH_BRIGHTNESS = 4, C_LIVENESS = 7, C_SEARCH = 9, N_FLOATS = 12 };
static const char *CFG_INTS[] = {"faceMinThreshold", "retryCount", "detectMode", "rcAttributeAndOcclusionMode"};
enum { C_FACE_MIN = 0, N_INTS = 4 };
static const char *CFG_BOOLS[] = {
    "livenessEnabled", "rgbIrLivenessEnabled", "rgbIrLivenessGpuEnabled", "rgbIrGaLivenessEnabled",
    "rgbIrGaLivenessGpuEnabled", "smileEnabled", "ageGenderEnabled", "maxFaceEnabled",
    "dynamicLocalGroupEnabled", "eyeocEnabled", "smallSearchEnabled"};
enum { C_LIVENESS_ENABLED = 0, C_DYNAMIC = 8, N_BOOLS = 11 };
static const char *POSE_FIELDS[] = {"roll", "pitch", "yaw"};
static const char *OCC_FIELDS[] = {"eye", "nose", "mouth"};

typedef struct {
    float f[N_FLOATS];
    int i[N_INTS];
    jboolean b[N_BOOLS];
    float pose[3], occ[3];
} config_t;

/* copies between a Java object and floats, by field name; to_java sets the fields */
static void float_fields(JNIEnv *env, jobject obj, const char **names, int n, float *values, int to_java) {
    jclass c = (*env)->GetObjectClass(env, obj);
    for (int k = 0; k < n; k++) {
        jfieldID id = (*env)->GetFieldID(env, c, names[k], "F");
        if (to_java) (*env)->SetFloatField(env, obj, id, values[k]);
        else values[k] = (*env)->GetFloatField(env, obj, id);
    }
}

static void config_copy(JNIEnv *env, jobject obj, config_t *cfg, int to_java) {
    jclass c = (*env)->GetObjectClass(env, obj);
    float_fields(env, obj, CFG_FLOATS, N_FLOATS, cfg->f, to_java);
    for (int k = 0; k < N_INTS; k++) {
        jfieldID id = (*env)->GetFieldID(env, c, CFG_INTS[k], "I");
        if (to_java) (*env)->SetIntField(env, obj, id, cfg->i[k]);
        else cfg->i[k] = (*env)->GetIntField(env, obj, id);
    }
    for (int k = 0; k < N_BOOLS; k++) {
        jfieldID id = (*env)->GetFieldID(env, c, CFG_BOOLS[k], "Z");
        if (to_java) (*env)->SetBooleanField(env, obj, id, cfg->b[k]);
        else cfg->b[k] = (*env)->GetBooleanField(env, obj, id);
    }
    jobject pose = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, c, "poseThreshold", "Lmcv/facepass/types/FacePassPose;"));
    jobject occ = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, c, "lmkoccThreshold", "Lmcv/facepass/types/FacePassLmkOcc;"));
    if (pose) float_fields(env, pose, POSE_FIELDS, 3, cfg->pose, to_java);
    if (occ) float_fields(env, occ, OCC_FIELDS, 3, cfg->occ, to_java);
}

/* ---------------------------------------------------------------- handle */

typedef struct {
    unsigned char *px;
    int w, h;
} plane_t;

typedef struct {
    int used, group;
    float score;
    int64_t date;
    unsigned char feat[FEATURE_LEN];
} dynamic_t;

typedef struct {
    char *token;
    unsigned char *feat;
    int feat_len;
    uint64_t groups; /* bit g: member of group g */
    dynamic_t dynamic;
} face_t;

typedef struct {
    config_t cfg, add_cfg;
    char root[1024];
    char groups[MAX_GROUPS][64]; /* "" is a free slot */
    face_t *faces;
    int nfaces;
    long next_track, track;
    int track_state;
    double ir[5]; /* left_right k, b, top_bottom k, b, overlap rate */
    plane_t crop, dynamic_image; /* the last fit face fed, and the last face whose update was true */
    long crop_track;
} handle_t;

#define H(h) ((handle_t *) (intptr_t) (h))

static void db_path(handle_t *h, const char *name, const char *ext, char *out, size_t n) {
    snprintf(out, n, "%s/%s%s", h->root, name, ext);
}

static face_t *face_add(handle_t *h, const char *token) {
    h->faces = realloc(h->faces, (h->nfaces + 1) * sizeof(face_t));
    face_t *f = &h->faces[h->nfaces++];
    memset(f, 0, sizeof *f);
    f->token = strdup(token);
    return f;
}

static void face_free(face_t *f) {
    free(f->token);
    free(f->feat);
}

static void face_set_feature(face_t *f, const unsigned char *feat, int len) {
    free(f->feat);
    f->feat = malloc(len > 0 ? len : 1);
    memcpy(f->feat, feat, len);
    f->feat_len = len;
}

static face_t *face_find(handle_t *h, const char *token, int len) {
    for (int k = 0; k < h->nfaces; k++)
        if ((int) strlen(h->faces[k].token) == len && memcmp(h->faces[k].token, token, len) == 0) return &h->faces[k];
    return NULL;
}

static face_t *face_find_j(JNIEnv *env, handle_t *h, jbyteArray token) {
    if (!token) return NULL;
    int len = (*env)->GetArrayLength(env, token);
    char buf[len + 1];
    (*env)->GetByteArrayRegion(env, token, 0, len, (jbyte *) buf);
    return face_find(h, buf, len);
}

static int group_find(handle_t *h, const char *name) {
    for (int g = 0; g < MAX_GROUPS; g++)
        if (h->groups[g][0] && strcmp(h->groups[g], name) == 0) return g;
    return -1;
}

static int group_find_j(JNIEnv *env, handle_t *h, jstring name) {
    if (!name) return -1;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int g = group_find(h, s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return g;
}

static int group_create(handle_t *h, const char *name) {
    if (strlen(name) >= sizeof h->groups[0]) return -1;
    for (int g = 0; g < MAX_GROUPS; g++)
        if (!h->groups[g][0]) {
            strcpy(h->groups[g], name);
            return g;
        }
    return -1;
}

static void new_token(char out[33]) {
    unsigned char raw[16];
    FILE *r = fopen("/dev/urandom", "rb");
    if (!r || fread(raw, 1, sizeof raw, r) != sizeof raw)
        for (int k = 0; k < 16; k++) raw[k] = (unsigned char) rand();
    if (r) fclose(r);
    for (int k = 0; k < 16; k++) sprintf(out + 2 * k, "%02x", raw[k]);
}

static void db_load(handle_t *h) {
    char path[1200];
    db_path(h, DB_FILE, "", path, sizeof path);
    FILE *in = fopen(path, "rb");
    if (!in) return;
    int n = 0;
    if (fread(h->groups, sizeof h->groups, 1, in) == 1 && fread(&n, sizeof n, 1, in) == 1) {
        for (int k = 0; k < n; k++) {
            int tlen, flen;
            if (fread(&tlen, sizeof tlen, 1, in) != 1) break;
            char token[tlen + 1];
            if (fread(token, 1, tlen, in) != (size_t) tlen || fread(&flen, sizeof flen, 1, in) != 1) break;
            token[tlen] = 0;
            unsigned char feat[flen > 0 ? flen : 1];
            face_t *f = face_add(h, token);
            if (fread(feat, 1, flen, in) != (size_t) flen || fread(&f->groups, sizeof f->groups, 1, in) != 1
                    || fread(&f->dynamic, sizeof f->dynamic, 1, in) != 1) break;
            face_set_feature(f, feat, flen);
        }
    }
    fclose(in);
}

JNIEXPORT jlong JNICALL Java_mcv_facepass_FacePassNative_initHandle(JNIEnv *env, jclass cls, jobject config) {
    handle_t *h = calloc(1, sizeof *h);
    config_copy(env, config, &h->cfg, 0);
    h->add_cfg = h->cfg;
    jstring root = (*env)->GetObjectField(env, config,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "fileRootPath", "Ljava/lang/String;"));
    if (root) {
        const char *s = (*env)->GetStringUTFChars(env, root, NULL);
        snprintf(h->root, sizeof h->root, "%s", s);
        (*env)->ReleaseStringUTFChars(env, root, s);
    }
    h->next_track = 1;
    h->ir[0] = h->ir[2] = 1.0;
    h->ir[4] = 0.5;
    db_load(h);
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_mcv_facepass_FacePassNative_release(JNIEnv *env, jclass cls, jlong handle) {
    handle_t *h = H(handle);
    for (int k = 0; k < h->nfaces; k++) face_free(&h->faces[k]);
    free(h->faces);
    free(h->crop.px);
    free(h->dynamic_image.px);
    free(h);
}

JNIEXPORT void JNICALL Java_mcv_facepass_FacePassNative_reset(JNIEnv *env, jclass cls, jlong handle) {
    H(handle)->track = 0;
    H(handle)->track_state = 0;
}

JNIEXPORT jstring JNICALL Java_mcv_facepass_FacePassNative_getFeatureVersion(JNIEnv *env, jclass cls, jlong handle) {
    return (*env)->NewStringUTF(env, FEATURE_VERSION);
}

static jobject config_to_java(JNIEnv *env, config_t *cfg) {
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassConfig");
    jobject obj = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    config_copy(env, obj, cfg, 1);
    return obj;
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_getConfig(JNIEnv *env, jclass cls, jlong handle) {
    return config_to_java(env, &H(handle)->cfg);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_getAddFaceConfig(JNIEnv *env, jclass cls, jlong handle) {
    return config_to_java(env, &H(handle)->add_cfg);
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassNative_setConfig(JNIEnv *env, jclass cls, jlong handle, jobject config) {
    config_copy(env, config, &H(handle)->cfg, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassNative_setAddFaceConfig(JNIEnv *env, jclass cls, jlong handle, jobject config) {
    config_copy(env, config, &H(handle)->add_cfg, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassNative_setIRConfig(JNIEnv *env, jclass cls, jlong handle,
        jdouble lr_k, jdouble lr_b, jdouble tb_k, jdouble tb_b, jdouble overlap) {
    double *ir = H(handle)->ir;
    ir[0] = lr_k, ir[1] = lr_b, ir[2] = tb_k, ir[3] = tb_b, ir[4] = overlap;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_mcv_facepass_FacePassNative_fsyncLocalGroups(JNIEnv *env, jclass cls, jlong handle) {
    handle_t *h = H(handle);
    char path[1200];
    db_path(h, DB_FILE, "", path, sizeof path);
    FILE *out = fopen(path, "wb");
    if (!out) return;
    fwrite(h->groups, sizeof h->groups, 1, out);
    fwrite(&h->nfaces, sizeof h->nfaces, 1, out);
    for (int k = 0; k < h->nfaces; k++) {
        face_t *f = &h->faces[k];
        int tlen = strlen(f->token);
        fwrite(&tlen, sizeof tlen, 1, out);
        fwrite(f->token, 1, tlen, out);
        fwrite(&f->feat_len, sizeof f->feat_len, 1, out);
        fwrite(f->feat, 1, f->feat_len, out);
        fwrite(&f->groups, sizeof f->groups, 1, out);
        fwrite(&f->dynamic, sizeof f->dynamic, 1, out);
    }
    fclose(out);
}

/* ---------------------------------------------------------------- frames and faces */

typedef struct {
    int found, l, t, r, b;
    float brightness, deviation;
} box_t;

/* turns a w x h gray buffer clockwise by rot into p */
static void plane_turn(plane_t *p, unsigned char *src, int w, int h, int rot) {
    int odd = rot == 90 || rot == 270;
    p->w = odd ? h : w;
    p->h = odd ? w : h;
    p->px = malloc((size_t) w * h);
    for (int y = 0; y < p->h; y++)
        for (int x = 0; x < p->w; x++) {
            int sx = x, sy = y;
            if (rot == 90) sx = y, sy = h - 1 - x;
            else if (rot == 180) sx = w - 1 - x, sy = h - 1 - y;
            else if (rot == 270) sx = w - 1 - y, sy = x;
            p->px[y * p->w + x] = src[sy * w + sx];
        }
    free(src);
}

static void plane_from_bytes(JNIEnv *env, plane_t *p, jbyteArray data, int w, int h, int rot) {
    int len = (*env)->GetArrayLength(env, data);
    int bpp = len / (w * h) > 0 ? len / (w * h) : 1;
    unsigned char *raw = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *gray = calloc((size_t) w * h, 1);
    for (int k = 0; k < w * h && (k + 1) * bpp <= len; k++) {
        int sum = 0;
        for (int c = 0; c < bpp; c++) sum += raw[k * bpp + c];
        gray[k] = sum / bpp;
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *) raw, JNI_ABORT);
    plane_turn(p, gray, w, h, rot);
}

static void plane_from_ints(JNIEnv *env, plane_t *p, jintArray data, int w, int h, int rot) {
    int len = (*env)->GetArrayLength(env, data);
    jint *argb = (*env)->GetIntArrayElements(env, data, NULL);
    unsigned char *gray = calloc((size_t) w * h, 1);
    for (int k = 0; k < w * h && k < len; k++)
        gray[k] = (((argb[k] >> 16) & 0xff) + ((argb[k] >> 8) & 0xff) + (argb[k] & 0xff)) / 3;
    (*env)->ReleaseIntArrayElements(env, data, argb, JNI_ABORT);
    plane_turn(p, gray, w, h, rot);
}

static void box_measure(plane_t *p, box_t *b) {
    double sum = 0, sq = 0;
    int n = (b->r - b->l) * (b->b - b->t);
    for (int y = b->t; y < b->b; y++)
        for (int x = b->l; x < b->r; x++) {
            int v = p->px[y * p->w + x];
            sum += v;
            sq += (double) v * v;
        }
    b->brightness = n ? sum / n : 0;
    b->deviation = n ? sqrt(fmax(0, sq / n - (sum / n) * (sum / n))) : 0;
}

static box_t detect(plane_t *p) {
    box_t b = {0, p->w, p->h, 0, 0, 0, 0};
    int ground = p->px[0];
    for (int y = 0; y < p->h; y++)
        for (int x = 0; x < p->w; x++)
            if (abs(p->px[y * p->w + x] - ground) > 16) {
                b.found = 1;
                if (x < b.l) b.l = x;
                if (y < b.t) b.t = y;
                if (x >= b.r) b.r = x + 1;
                if (y >= b.b) b.b = y + 1;
            }
    if (!b.found) b.l = b.t = 0;
    else box_measure(p, &b);
    return b;
}

static int fit(config_t *cfg, box_t *b) {
    if (!b->found) return NO_FACE;
    if (b->r - b->l < cfg->i[C_FACE_MIN] || b->b - b->t < cfg->i[C_FACE_MIN]) return FACE_TOO_SMALL;
    if (b->brightness < cfg->f[C_LOW_BRIGHTNESS] || b->brightness > cfg->f[C_HIGH_BRIGHTNESS]) return FACE_BRIGHTNESS;
    return 0;
}

static void feature(plane_t *p, box_t *b, unsigned char out[FEATURE_LEN]) {
    int bw = b->r - b->l, bh = b->b - b->t;
    for (int j = 0; j < 16; j++)
        for (int i = 0; i < 16; i++) {
            int x0 = b->l + i * bw / 16, x1 = b->l + ((i + 1) * bw + 15) / 16;
            int y0 = b->t + j * bh / 16, y1 = b->t + ((j + 1) * bh + 15) / 16;
            if (x1 <= x0) x1 = x0 + 1;
            if (y1 <= y0) y1 = y0 + 1;
            long sum = 0;
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) sum += p->px[y * p->w + x];
            out[j * 16 + i] = sum / ((x1 - x0) * (y1 - y0));
        }
}

/* dst becomes the box of p */
static void plane_crop(plane_t *dst, plane_t *p, box_t *b) {
    dst->w = b->r - b->l;
    dst->h = b->b - b->t;
    dst->px = realloc(dst->px, (size_t) dst->w * dst->h);
    for (int y = 0; y < dst->h; y++) memcpy(dst->px + (size_t) y * dst->w, p->px + (size_t) (b->t + y) * p->w + b->l, dst->w);
}

static float score(const unsigned char *a, int la, const unsigned char *b, int lb) {
    if (la != lb || la == 0) return 0;
    long diff = 0;
    for (int k = 0; k < la; k++) diff += abs(a[k] - b[k]);
    return 100.f - (float) diff / la * 100.f / 255.f;
}

static float liveness(box_t *b) {
    return fminf(100.f, b->deviation * 100.f / 32.f);
}

/* the box of lData, clipped to the plane; found is 0 when nothing is left */
static box_t box_from_ldata(JNIEnv *env, plane_t *p, jbyteArray ldata) {
    box_t b = {0};
    jint v[4];
    if ((*env)->GetArrayLength(env, ldata) < (jsize) sizeof v) return b;
    (*env)->GetByteArrayRegion(env, ldata, 0, sizeof v, (jbyte *) v);
    b.l = v[0] < 0 ? 0 : v[0];
    b.t = v[1] < 0 ? 0 : v[1];
    b.r = v[2] > p->w ? p->w : v[2];
    b.b = v[3] > p->h ? p->h : v[3];
    b.found = b.l < b.r && b.t < b.b;
    if (b.found) box_measure(p, &b);
    return b;
}

static jbyteArray bytes_to_java(JNIEnv *env, const void *data, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
    return a;
}

/* writes the box of p as JPEG to path, or to *mem and *size when path is NULL */
static int write_jpeg(const char *path, plane_t *p, box_t *b, unsigned char **mem, unsigned long *size) {
    FILE *out = path ? fopen(path, "wb") : NULL;
    if (path && !out) return -1;
    struct jpeg_compress_struct c;
    struct jpeg_error_mgr err;
    c.err = jpeg_std_error(&err);
    jpeg_create_compress(&c);
    if (out) jpeg_stdio_dest(&c, out);
    else jpeg_mem_dest(&c, mem, size);
    c.image_width = b->r - b->l;
    c.image_height = b->b - b->t;
    c.input_components = 1;
    c.in_color_space = JCS_GRAYSCALE;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, 90, TRUE);
    jpeg_start_compress(&c, TRUE);
    for (int y = b->t; y < b->b; y++) {
        JSAMPROW row = p->px + (size_t) y * p->w + b->l;
        jpeg_write_scanlines(&c, &row, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    if (out) fclose(out);
    return 0;
}

static void face_image_path(handle_t *h, const char *token, char *out, size_t n) {
    db_path(h, token, ".jpg", out, n);
}

/* ---------------------------------------------------------------- face library and groups */

static jobject add_face(JNIEnv *env, handle_t *h, plane_t *p) {
    box_t b = detect(p);
    int code = fit(&h->add_cfg, &b);
    jbyteArray token = NULL;
    if (code == 0) {
        char tok[33], path[1200];
        unsigned char feat[FEATURE_LEN];
        new_token(tok);
        feature(p, &b, feat);
        face_set_feature(face_add(h, tok), feat, FEATURE_LEN);
        face_image_path(h, tok, path, sizeof path);
        write_jpeg(path, p, &b, NULL, NULL);
        token = bytes_to_java(env, tok, 32);
    }
    free(p->px);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassAddFaceResult");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BIIIIIFFFFFF)V"),
            token, code, b.l, b.t, b.r, b.b, 0.f, 0.f, 0.f, 0.f, b.brightness, b.deviation);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassGroupManageNative_addFace__J_3BIIII(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint w, jint h, jint rot, jint type) {
    plane_t p;
    plane_from_bytes(env, &p, data, w, h, rot);
    return add_face(env, H(handle), &p);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassGroupManageNative_addFace__J_3IIII(JNIEnv *env, jclass cls,
        jlong handle, jintArray data, jint w, jint h, jint rot) {
    plane_t p;
    plane_from_ints(env, &p, data, w, h, rot);
    return add_face(env, H(handle), &p);
}

JNIEXPORT jstring JNICALL Java_mcv_facepass_FacePassGroupManageNative_insertFeature(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray feat, jstring token, jintArray pixels, jint w, jint h) {
    handle_t *hd = H(handle);
    char tok[33];
    const char *given = token ? (*env)->GetStringUTFChars(env, token, NULL) : NULL;
    const char *use = given && given[0] ? given : (new_token(tok), tok);
    face_t *f = face_find(hd, use, strlen(use));
    if (!f) f = face_add(hd, use);
    if (given) (*env)->ReleaseStringUTFChars(env, token, given);
    int len = (*env)->GetArrayLength(env, feat);
    jbyte *data = (*env)->GetByteArrayElements(env, feat, NULL);
    face_set_feature(f, (unsigned char *) data, len);
    (*env)->ReleaseByteArrayElements(env, feat, data, JNI_ABORT);
    if (pixels && w > 0 && h > 0) {
        plane_t p;
        char path[1200];
        plane_from_ints(env, &p, pixels, w, h, 0);
        box_t all = {1, 0, 0, w, h};
        face_image_path(hd, f->token, path, sizeof path);
        write_jpeg(path, &p, &all, NULL, NULL);
        free(p.px);
    }
    return (*env)->NewStringUTF(env, f->token);
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_deleteFace(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray token) {
    handle_t *h = H(handle);
    face_t *f = face_find_j(env, h, token);
    if (!f) return JNI_FALSE;
    char path[1200];
    face_image_path(h, f->token, path, sizeof path);
    unlink(path);
    face_free(f);
    *f = h->faces[--h->nfaces];
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_mcv_facepass_FacePassGroupManageNative_getFaceImage(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray token) {
    handle_t *h = H(handle);
    face_t *f = face_find_j(env, h, token);
    char path[1200] = "";
    if (f) face_image_path(h, f->token, path, sizeof path);
    return (*env)->NewStringUTF(env, f && access(path, F_OK) == 0 ? path : "");
}

JNIEXPORT jbyteArray JNICALL Java_mcv_facepass_FacePassGroupManageNative_getFeatureByFaceToken(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray token) {
    face_t *f = face_find_j(env, H(handle), token);
    return f ? bytes_to_java(env, f->feat, f->feat_len) : NULL;
}

static jboolean bind(JNIEnv *env, jlong handle, jstring group, jbyteArray token, int on) {
    handle_t *h = H(handle);
    int g = group_find_j(env, h, group);
    face_t *f = face_find_j(env, h, token);
    if (g < 0 || !f) return JNI_FALSE;
    if (on) f->groups |= 1ull << g;
    else f->groups &= ~(1ull << g);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_bindGroup(JNIEnv *env, jclass cls,
        jlong handle, jstring group, jbyteArray token) {
    return bind(env, handle, group, token, 1);
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_unBindGroup(JNIEnv *env, jclass cls,
        jlong handle, jstring group, jbyteArray token) {
    return bind(env, handle, group, token, 0);
}

static int group_count(handle_t *h, int g) {
    int n = 0;
    for (int k = 0; k < h->nfaces; k++) n += (h->faces[k].groups >> g) & 1;
    return n;
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassGroupManageNative_getLocalGroupInfo(JNIEnv *env, jclass cls,
        jlong handle, jstring group) {
    handle_t *h = H(handle);
    int g = group_find_j(env, h, group);
    jobjectArray out = (*env)->NewObjectArray(env, g < 0 ? 0 : group_count(h, g), (*env)->FindClass(env, "[B"), NULL);
    for (int k = 0, n = 0; g >= 0 && k < h->nfaces; k++)
        if ((h->faces[k].groups >> g) & 1)
            (*env)->SetObjectArrayElement(env, out, n++, bytes_to_java(env, h->faces[k].token, strlen(h->faces[k].token)));
    return out;
}

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassGroupManageNative_getLocalGroupFaceNum(JNIEnv *env, jclass cls,
        jlong handle, jstring group) {
    int g = group_find_j(env, H(handle), group);
    return g < 0 ? 0 : group_count(H(handle), g);
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_createLocalGroup(JNIEnv *env, jclass cls,
        jlong handle, jstring group) {
    handle_t *h = H(handle);
    if (group_find_j(env, h, group) >= 0) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, group, NULL);
    int g = group_create(h, s);
    (*env)->ReleaseStringUTFChars(env, group, s);
    return g >= 0;
}

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassGroupManageNative_initLocalGroup(JNIEnv *env, jclass cls,
        jlong handle, jstring group) {
    handle_t *h = H(handle);
    int g = group_find_j(env, h, group);
    if (g < 0) {
        const char *s = (*env)->GetStringUTFChars(env, group, NULL);
        g = group_create(h, s);
        (*env)->ReleaseStringUTFChars(env, group, s);
    }
    return g < 0 ? -1 : group_count(h, g);
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_deleteLocalGroup(JNIEnv *env, jclass cls,
        jlong handle, jstring group) {
    handle_t *h = H(handle);
    int g = group_find_j(env, h, group);
    if (g < 0) return JNI_FALSE;
    h->groups[g][0] = 0;
    for (int k = 0; k < h->nfaces; k++) {
        h->faces[k].groups &= ~(1ull << g);
        if (h->faces[k].dynamic.group == g) h->faces[k].dynamic.used = 0;
    }
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassGroupManageNative_getLocalGroups(JNIEnv *env, jclass cls, jlong handle) {
    handle_t *h = H(handle);
    int n = 0;
    for (int g = 0; g < MAX_GROUPS; g++) n += h->groups[g][0] != 0;
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int g = 0, k = 0; g < MAX_GROUPS; g++)
        if (h->groups[g][0]) (*env)->SetObjectArrayElement(env, out, k++, (*env)->NewStringUTF(env, h->groups[g]));
    return out;
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_clearAllGroupsAndFaces(JNIEnv *env, jclass cls, jlong handle) {
    handle_t *h = H(handle);
    char path[1200];
    for (int k = 0; k < h->nfaces; k++) {
        face_image_path(h, h->faces[k].token, path, sizeof path);
        unlink(path);
        face_free(&h->faces[k]);
    }
    h->nfaces = 0;
    memset(h->groups, 0, sizeof h->groups);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- features */

static jobject extract(JNIEnv *env, handle_t *h, plane_t *p) {
    box_t b = detect(p);
    int code = fit(&h->add_cfg, &b);
    jbyteArray feat = NULL;
    if (code == 0) {
        unsigned char f[FEATURE_LEN];
        feature(p, &b, f);
        feat = bytes_to_java(env, f, FEATURE_LEN);
    }
    free(p->px);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassExtractFeatureResult");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I[BIIIIFFFFFFFFLmcv/facepass/types/FacePassLmkOccStatus;)V"),
            code, feat, b.l, b.t, b.r, b.b, 0.f, 0.f, 0.f, 0.f, b.brightness, b.deviation, 0.f, 0.f, NULL);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassGroupManageNative_extractFeature__J_3BIIII(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint w, jint h, jint rot, jint type) {
    plane_t p;
    plane_from_bytes(env, &p, data, w, h, rot);
    return extract(env, H(handle), &p);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassGroupManageNative_extractFeature__J_3IIII(JNIEnv *env, jclass cls,
        jlong handle, jintArray data, jint w, jint h, jint rot) {
    plane_t p;
    plane_from_ints(env, &p, data, w, h, rot);
    return extract(env, H(handle), &p);
}

static jbyteArray extract_ldata(JNIEnv *env, plane_t *p, jbyteArray ldata) {
    box_t b = box_from_ldata(env, p, ldata);
    jbyteArray out = NULL;
    if (b.found) {
        unsigned char f[FEATURE_LEN];
        feature(p, &b, f);
        out = bytes_to_java(env, f, FEATURE_LEN);
    }
    free(p->px);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_mcv_facepass_FacePassGroupManageNative_extractFeatureWithLData__J_3BIIII_3B(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint w, jint h, jint rot, jint type, jbyteArray ldata) {
    plane_t p;
    plane_from_bytes(env, &p, data, w, h, rot);
    return extract_ldata(env, &p, ldata);
}

JNIEXPORT jbyteArray JNICALL Java_mcv_facepass_FacePassGroupManageNative_extractFeatureWithLData__J_3IIII_3B(JNIEnv *env, jclass cls,
        jlong handle, jintArray data, jint w, jint h, jint rot, jbyteArray ldata) {
    plane_t p;
    plane_from_ints(env, &p, data, w, h, rot);
    return extract_ldata(env, &p, ldata);
}

/* ---------------------------------------------------------------- detection and tracks */

typedef struct {
    int64_t track;
    int32_t box[4];
    float liveness;
    unsigned char feat[FEATURE_LEN];
} msg_face_t;

static jobject detection_result(JNIEnv *env, handle_t *h, plane_t *p, box_t *ir_face) {
    box_t b = detect(p);
    if (!b.found) h->track = 0;
    else if (!h->track) h->track = h->next_track++, h->track_state = 0;
    int code = fit(&h->cfg, &b);
    struct {
        int32_t count;
        msg_face_t face;
    } msg = {0};
    if (code == 0 && h->track_state != TRACK_ID_PASS && h->track_state != TRACK_ID_UNPASS) {
        msg.count = 1;
        msg.face.track = h->track;
        msg.face.box[0] = b.l, msg.face.box[1] = b.t, msg.face.box[2] = b.r, msg.face.box[3] = b.b;
        msg.face.liveness = liveness(&b);
        if (ir_face) {
            /* the RGB box mapped into the IR frame must overlap the IR face by the overlap rate */
            double *ir = h->ir;
            double l = ir[0] * b.l + ir[1], r = ir[0] * b.r + ir[1], t = ir[2] * b.t + ir[3], bt = ir[2] * b.b + ir[3];
            double iw = fmin(r, ir_face->r) - fmax(l, ir_face->l), ih = fmin(bt, ir_face->b) - fmax(t, ir_face->t);
            int overlaps = ir_face->found && iw > 0 && ih > 0 && iw * ih >= ir[4] * (r - l) * (bt - t);
            msg.face.liveness = overlaps ? liveness(ir_face) : 0;
        }
        feature(p, &b, msg.face.feat);
        plane_crop(&h->crop, p, &b);
        h->crop_track = h->track;
    }
    free(p->px);
    jclass fc = (*env)->FindClass(env, "mcv/facepass/types/FacePassFace");
    jobjectArray faces = (*env)->NewObjectArray(env, b.found, fc, NULL);
    if (b.found)
        (*env)->SetObjectArrayElement(env, faces, 0, (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(JIIIIFFFFFI)V"),
                (jlong) h->track, b.l, b.t, b.r, b.b, 0.f, 0.f, 0.f, 0.f, 0.f, code));
    /* the message: its face count, then the faces */
    jbyteArray message = (*env)->NewByteArray(env, 4 + msg.count * sizeof msg.face);
    (*env)->SetByteArrayRegion(env, message, 0, 4, (jbyte *) &msg.count);
    (*env)->SetByteArrayRegion(env, message, 4, msg.count * sizeof msg.face, (jbyte *) &msg.face);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassDetectionResult");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([Lmcv/facepass/types/FacePassFace;[B)V"), faces, message);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_feedFrame__J_3BIIII(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint w, jint h, jint rot, jint type) {
    plane_t p;
    plane_from_bytes(env, &p, data, w, h, rot);
    return detection_result(env, H(handle), &p, NULL);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_feedFrame__J_3IIII(JNIEnv *env, jclass cls,
        jlong handle, jintArray data, jint w, jint h, jint rot) {
    plane_t p;
    plane_from_ints(env, &p, data, w, h, rot);
    return detection_result(env, H(handle), &p, NULL);
}

static box_t detect_and_free(plane_t *p) {
    box_t b = detect(p);
    free(p->px);
    return b;
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_feedFrameRGBIR__J_3BIIII_3BIIII(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray rgb, jint rw, jint rh, jint rrot, jint rtype, jbyteArray irdata, jint iw, jint ih, jint irot, jint itype) {
    plane_t p, ir;
    plane_from_bytes(env, &ir, irdata, iw, ih, irot);
    box_t ir_face = detect_and_free(&ir);
    plane_from_bytes(env, &p, rgb, rw, rh, rrot);
    return detection_result(env, H(handle), &p, &ir_face);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_feedFrameRGBIR__J_3IIII_3IIII(JNIEnv *env, jclass cls,
        jlong handle, jintArray rgb, jint rw, jint rh, jint rrot, jintArray irdata, jint iw, jint ih, jint irot) {
    plane_t p, ir;
    plane_from_ints(env, &ir, irdata, iw, ih, irot);
    box_t ir_face = detect_and_free(&ir);
    plane_from_ints(env, &p, rgb, rw, rh, rrot);
    return detection_result(env, H(handle), &p, &ir_face);
}

JNIEXPORT void JNICALL Java_mcv_facepass_FacePassNative_setMessage(JNIEnv *env, jclass cls, jlong handle, jlong track, jint state) {
    if (H(handle)->track == track) H(handle)->track_state = state;
}

static jobject add_face_detection(JNIEnv *env, handle_t *h, plane_t *p) {
    box_t b = detect_and_free(p);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassAddFaceDetectionResult");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IIIIIFF)V"),
            fit(&h->add_cfg, &b), b.l, b.t, b.r, b.b, b.brightness, b.deviation);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_addFaceDetect__J_3BIIII(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint w, jint h, jint rot, jint type) {
    plane_t p;
    plane_from_bytes(env, &p, data, w, h, rot);
    return add_face_detection(env, H(handle), &p);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_addFaceDetect__J_3IIII(JNIEnv *env, jclass cls,
        jlong handle, jintArray data, jint w, jint h, jint rot) {
    plane_t p;
    plane_from_ints(env, &p, data, w, h, rot);
    return add_face_detection(env, H(handle), &p);
}

static jobject detect_faces(JNIEnv *env, plane_t *p) {
    box_t b = detect_and_free(p);
    jclass fc = (*env)->FindClass(env, "mcv/facepass/types/FacePassDetectFace");
    jobjectArray faces = (*env)->NewObjectArray(env, b.found, fc, NULL);
    if (b.found) {
        jint ldata[4] = {b.l, b.t, b.r, b.b};
        (*env)->SetObjectArrayElement(env, faces, 0, (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(IIIIFFFFFFF[B)V"),
                b.l, b.t, b.r, b.b, 0.f, 0.f, 0.f, 0.f, 0.f, b.brightness, b.deviation, bytes_to_java(env, ldata, sizeof ldata)));
    }
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassDetectFacesResult");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([Lmcv/facepass/types/FacePassDetectFace;)V"), faces);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_detectFaces__J_3BIIII(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint w, jint h, jint rot, jint type) {
    plane_t p;
    plane_from_bytes(env, &p, data, w, h, rot);
    return detect_faces(env, &p);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_detectFaces__J_3IIII(JNIEnv *env, jclass cls,
        jlong handle, jintArray data, jint w, jint h, jint rot) {
    plane_t p;
    plane_from_ints(env, &p, data, w, h, rot);
    return detect_faces(env, &p);
}

/* ---------------------------------------------------------------- comparison and search */

static jobject compare(JNIEnv *env, plane_t *p1, plane_t *p2, jboolean with_liveness) {
    box_t a = detect(p1), b = detect(p2);
    float s = 0;
    if (a.found && b.found) {
        unsigned char fa[FEATURE_LEN], fb[FEATURE_LEN];
        feature(p1, &a, fa);
        feature(p2, &b, fb);
        s = score(fa, FEATURE_LEN, fb, FEATURE_LEN);
    }
    free(p1->px);
    free(p2->px);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassCompareResult");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IFFF)V"), a.found && b.found ? 0 : NO_FACE, s,
            with_liveness ? liveness(&a) : 0.f, with_liveness ? liveness(&b) : 0.f);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_compare__J_3BIIII_3BIIIIZ(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray d1, jint w1, jint h1, jint r1, jint t1, jbyteArray d2, jint w2, jint h2, jint r2, jint t2, jboolean with_liveness) {
    plane_t p1, p2;
    plane_from_bytes(env, &p1, d1, w1, h1, r1);
    plane_from_bytes(env, &p2, d2, w2, h2, r2);
    return compare(env, &p1, &p2, with_liveness);
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_compare__J_3IIII_3IIIIZ(JNIEnv *env, jclass cls, jlong handle,
        jintArray d1, jint w1, jint h1, jint r1, jintArray d2, jint w2, jint h2, jint r2, jboolean with_liveness) {
    plane_t p1, p2;
    plane_from_ints(env, &p1, d1, w1, h1, r1);
    plane_from_ints(env, &p2, d2, w2, h2, r2);
    return compare(env, &p1, &p2, with_liveness);
}

/* the indices of the group's k best faces for feat, best first; returns how many */
static int best_faces(handle_t *h, int g, const unsigned char *feat, int len, int k, int *out, float *scores) {
    int n = 0;
    for (int f = 0; g >= 0 && f < h->nfaces; f++) {
        if (!((h->faces[f].groups >> g) & 1)) continue;
        float s = score(feat, len, h->faces[f].feat, h->faces[f].feat_len);
        int at = n < k ? n++ : k;
        while (at > 0 && scores[at - 1] < s) {
            if (at < k) out[at] = out[at - 1], scores[at] = scores[at - 1];
            at--;
        }
        if (at < k) out[at] = f, scores[at] = s;
    }
    return n;
}

static jobjectArray search(JNIEnv *env, handle_t *h, const unsigned char *feat, int len, jstring group, int k) {
    int g = group_find_j(env, h, group), best[k > 0 ? k : 1];
    float scores[k > 0 ? k : 1];
    int n = feat ? best_faces(h, g, feat, len, k, best, scores) : 0;
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassSearchResult");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "([BF)V");
    jobjectArray out = (*env)->NewObjectArray(env, n, c, NULL);
    for (int i = 0; i < n; i++) {
        const char *token = h->faces[best[i]].token;
        (*env)->SetObjectArrayElement(env, out, i, (*env)->NewObject(env, c, init, bytes_to_java(env, token, strlen(token)), scores[i]));
    }
    return out;
}

static jobjectArray compare_1xn(JNIEnv *env, handle_t *h, plane_t *p, jbyteArray ldata, jstring group, int k) {
    box_t b = box_from_ldata(env, p, ldata);
    unsigned char feat[FEATURE_LEN];
    if (b.found) feature(p, &b, feat);
    free(p->px);
    return search(env, h, b.found ? feat : NULL, FEATURE_LEN, group, k);
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_compare1xN__J_3BIIII_3BLjava_lang_String_2I(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint w, jint h, jint rot, jint type, jbyteArray ldata, jstring group, jint k) {
    plane_t p;
    plane_from_bytes(env, &p, data, w, h, rot);
    return compare_1xn(env, H(handle), &p, ldata, group, k);
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_compare1xN__J_3IIII_3BLjava_lang_String_2I(JNIEnv *env, jclass cls,
        jlong handle, jintArray data, jint w, jint h, jint rot, jbyteArray ldata, jstring group, jint k) {
    plane_t p;
    plane_from_ints(env, &p, data, w, h, rot);
    return compare_1xn(env, H(handle), &p, ldata, group, k);
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_search(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray feat, jstring group, jint k) {
    int len = (*env)->GetArrayLength(env, feat);
    jbyte *data = (*env)->GetByteArrayElements(env, feat, NULL);
    jobjectArray out = search(env, H(handle), (unsigned char *) data, len, group, k);
    (*env)->ReleaseByteArrayElements(env, feat, data, JNI_ABORT);
    return out;
}

/* ---------------------------------------------------------------- recognition */

/* the faces of a message; NULL (and 0) when it is not one */
static msg_face_t *message_faces(JNIEnv *env, jbyteArray message, int *count) {
    int len = (*env)->GetArrayLength(env, message);
    int32_t n = 0;
    if (len >= 4) (*env)->GetByteArrayRegion(env, message, 0, 4, (jbyte *) &n);
    if (len < 4 || n < 0 || len != 4 + n * (int) sizeof(msg_face_t)) {
        *count = 0;
        return NULL;
    }
    msg_face_t *faces = malloc(n * sizeof(msg_face_t) + 1);
    (*env)->GetByteArrayRegion(env, message, 4, len - 4, (jbyte *) faces);
    *count = n;
    return faces;
}

/* the track's option threshold (by field name) when set (>= 0), else the fallback */
static float option(JNIEnv *env, jobjectArray opts, int64_t track, const char *name, float fallback) {
    int n = opts ? (*env)->GetArrayLength(env, opts) : 0;
    for (int k = 0; k < n; k++) {
        jobject o = (*env)->GetObjectArrayElement(env, opts, k);
        if (!o) continue;
        jclass c = (*env)->GetObjectClass(env, o);
        if ((*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, "trackId", "J")) != track) continue;
        float v = (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, c, name, "F"));
        if (v >= 0) return v;
    }
    return fallback;
}

/* the result for face m matched to token with score s; ori is the static feature's score, recall
 * whether the token's dynamic feature gave s */
static jobject recognition(JNIEnv *env, handle_t *h, msg_face_t *m, const char *token, float s, float ori, int recall, jobjectArray opts) {
    float search_thr = option(env, opts, m->track, "searchThreshold", h->cfg.f[C_SEARCH]);
    float live_thr = option(env, opts, m->track, "livenessThreshold", h->cfg.f[C_LIVENESS]);
    int search_ok = token && s >= search_thr;
    int live_ok = !h->cfg.b[C_LIVENESS_ENABLED] || m->liveness >= live_thr;
    int enabled = h->cfg.b[C_DYNAMIC];
    face_t *f = token ? face_find(h, token, strlen(token)) : NULL;
    float update_score = f && f->dynamic.used ? f->dynamic.score : 0;
    int update = enabled && search_ok && s > update_score;
    if (update && h->crop_track == m->track && h->crop.px) {
        box_t all = {1, 0, 0, h->crop.w, h->crop.h};
        plane_crop(&h->dynamic_image, &h->crop, &all);
    }
    jclass yc = (*env)->FindClass(env, "mcv/facepass/types/FacePassDynamicLocalGroupInfo");
    jobject dy = (*env)->NewObject(env, yc, (*env)->GetMethodID(env, yc, "<init>", "(ZZZFFI)V"), enabled, recall, update,
            update_score, ori, !enabled ? DY_UNUSED : recall ? DY_RECALL : f && f->dynamic.used ? DY_PRESENT : DY_UNUSED);
    jclass dc = (*env)->FindClass(env, "mcv/facepass/types/FacePassRecognitionDetail");
    jobject detail = (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>",
            "(FFFFFFLmcv/facepass/types/FacePassRCAttribute;Lmcv/facepass/types/FacePassDynamicLocalGroupInfo;)V"),
            s, search_thr, m->liveness, live_thr, 0.f, 0.f, NULL, dy);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassRecognitionResult");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>",
            "(J[BLmcv/facepass/types/FacePassRecognitionDetail;[BIIIIIIIILmcv/facepass/types/FacePassImage;)V"),
            (jlong) m->track, search_ok ? bytes_to_java(env, token, strlen(token)) : NULL, detail,
            bytes_to_java(env, m->feat, FEATURE_LEN), search_ok && live_ok ? TRACK_ID_PASS : TRACK_ID_UNPASS,
            !search_ok, !live_ok, 0, m->box[0], m->box[1], m->box[2], m->box[3], NULL);
}

static jobjectArray recognition_row(JNIEnv *env, int n) {
    return (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "mcv/facepass/types/FacePassRecognitionResult"), NULL);
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_recognize__JLjava_lang_String_2_3B_3Lmcv_facepass_types_FacePassTrackOptions_2(
        JNIEnv *env, jclass cls, jlong handle, jstring group, jbyteArray message, jobjectArray opts) {
    handle_t *h = H(handle);
    int n, g = group_find_j(env, h, group);
    msg_face_t *faces = message_faces(env, message, &n);
    jobjectArray out = recognition_row(env, n);
    for (int k = 0; k < n; k++) {
        int best, recall = 0;
        float s = 0;
        const char *token = best_faces(h, g, faces[k].feat, FEATURE_LEN, 1, &best, &s) ? h->faces[best].token : NULL;
        float ori = s;
        for (int f = 0; h->cfg.b[C_DYNAMIC] && g >= 0 && f < h->nfaces; f++) {
            dynamic_t *d = &h->faces[f].dynamic;
            float ds = d->used && d->group == g ? score(faces[k].feat, FEATURE_LEN, d->feat, FEATURE_LEN) : 0;
            if (ds > s) s = ds, token = h->faces[f].token, recall = 1;
        }
        (*env)->SetObjectArrayElement(env, out, k, recognition(env, h, &faces[k], token, s, ori, recall, opts));
    }
    free(faces);
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_recognize__JLjava_lang_String_2_3BI_3Lmcv_facepass_types_FacePassTrackOptions_2(
        JNIEnv *env, jclass cls, jlong handle, jstring group, jbyteArray message, jint k, jobjectArray opts) {
    handle_t *h = H(handle);
    int n, g = group_find_j(env, h, group);
    msg_face_t *faces = message_faces(env, message, &n);
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->GetObjectClass(env, recognition_row(env, 0)), NULL);
    for (int i = 0; i < n; i++) {
        int best[k];
        float scores[k];
        int found = best_faces(h, g, faces[i].feat, FEATURE_LEN, k, best, scores);
        jobjectArray row = recognition_row(env, found);
        for (int j = 0; j < found; j++)
            (*env)->SetObjectArrayElement(env, row, j, recognition(env, h, &faces[i], h->faces[best[j]].token, scores[j], scores[j], 0, opts));
        (*env)->SetObjectArrayElement(env, out, i, row);
    }
    free(faces);
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_recognize__J_3Lmcv_facepass_types_FacePassFeature_2_3B_3Lmcv_facepass_types_FacePassTrackOptions_2(
        JNIEnv *env, jclass cls, jlong handle, jobjectArray features, jbyteArray message, jobjectArray opts) {
    handle_t *h = H(handle);
    int n, nf = (*env)->GetArrayLength(env, features);
    msg_face_t *faces = message_faces(env, message, &n);
    jobjectArray out = (*env)->NewObjectArray(env, nf, (*env)->GetObjectClass(env, recognition_row(env, 0)), NULL);
    for (int i = 0; i < nf; i++) {
        jobject f = (*env)->GetObjectArrayElement(env, features, i);
        jclass fc = (*env)->GetObjectClass(env, f);
        jbyteArray feat = (*env)->GetObjectField(env, f, (*env)->GetFieldID(env, fc, "featureData", "[B"));
        jbyteArray jtoken = (*env)->GetObjectField(env, f, (*env)->GetFieldID(env, fc, "faceToken", "[B"));
        int len = feat ? (*env)->GetArrayLength(env, feat) : 0, tlen = jtoken ? (*env)->GetArrayLength(env, jtoken) : 0;
        unsigned char data[len + 1];
        char token[tlen + 1];
        if (feat) (*env)->GetByteArrayRegion(env, feat, 0, len, (jbyte *) data);
        if (jtoken) (*env)->GetByteArrayRegion(env, jtoken, 0, tlen, (jbyte *) token);
        token[tlen] = 0;
        jobjectArray row = recognition_row(env, n);
        for (int k = 0; k < n; k++) {
            float s = score(data, len, faces[k].feat, FEATURE_LEN);
            (*env)->SetObjectArrayElement(env, row, k, recognition(env, h, &faces[k], token, s, s, 0, opts));
        }
        (*env)->SetObjectArrayElement(env, out, i, row);
    }
    free(faces);
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_livenessClassify(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray message, jobjectArray opts) {
    int n;
    msg_face_t *faces = message_faces(env, message, &n);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassLivenessResult");
    jobjectArray out = (*env)->NewObjectArray(env, n, c, NULL);
    for (int k = 0; k < n; k++) {
        float thr = option(env, opts, faces[k].track, "livenessThreshold", H(handle)->cfg.f[C_LIVENESS]);
        (*env)->SetObjectArrayElement(env, out, k, (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(JFZ)V"),
                (jlong) faces[k].track, faces[k].liveness, faces[k].liveness >= thr));
    }
    free(faces);
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_mcv_facepass_FacePassNative_getAgeGender(JNIEnv *env, jclass cls, jlong handle, jbyteArray message) {
    int n;
    msg_face_t *faces = message_faces(env, message, &n);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassAgeGenderResult");
    jobjectArray out = (*env)->NewObjectArray(env, n, c, NULL);
    for (int k = 0; k < n; k++) {
        long sum = 0;
        for (int i = 0; i < FEATURE_LEN; i++) sum += faces[k].feat[i];
        (*env)->SetObjectArrayElement(env, out, k, (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(JII)V"),
                (jlong) faces[k].track, (int) (18 + sum % 50), sum / FEATURE_LEN >= 128));
    }
    free(faces);
    return out;
}

/* ---------------------------------------------------------------- dynamic local group */

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_insertDynamicLocalGroupFeature(JNIEnv *env, jclass cls,
        jlong handle, jboolean force, jstring group, jstring token, jdouble update_score, jbyteArray feat, jintArray pixels,
        jint w, jint h, jint rot, jintArray tags, jobjectArray points) {
    handle_t *hd = H(handle);
    int g = group_find_j(env, hd, group);
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    face_t *f = face_find(hd, t, strlen(t));
    (*env)->ReleaseStringUTFChars(env, token, t);
    if (!hd->cfg.b[C_DYNAMIC] || g < 0 || !f || (!force && f->dynamic.used && f->dynamic.score > update_score)) return JNI_FALSE;
    unsigned char data[FEATURE_LEN];
    if (pixels) {
        plane_t p;
        plane_from_ints(env, &p, pixels, w, h, rot);
        box_t b = detect(&p);
        int n = points ? (*env)->GetArrayLength(env, points) : 0;
        if (n > 0) b = (box_t) {1, p.w, p.h, 0, 0};
        for (int k = 0; k < n; k++) {
            /* the box that the landmark points span */
            jobject pt = (*env)->GetObjectArrayElement(env, points, k);
            jclass pc = (*env)->GetObjectClass(env, pt);
            int x = (*env)->GetFloatField(env, pt, (*env)->GetFieldID(env, pc, "x", "F"));
            int y = (*env)->GetFloatField(env, pt, (*env)->GetFieldID(env, pc, "y", "F"));
            if (x < b.l) b.l = x;
            if (y < b.t) b.t = y;
            if (x + 1 > b.r) b.r = x + 1;
            if (y + 1 > b.b) b.b = y + 1;
        }
        if (b.l < 0) b.l = 0;
        if (b.t < 0) b.t = 0;
        if (b.r > p.w) b.r = p.w;
        if (b.b > p.h) b.b = p.h;
        int found = b.found && b.l < b.r && b.t < b.b;
        if (found) feature(&p, &b, data);
        free(p.px);
        if (!found) return JNI_FALSE;
    } else {
        if (!feat || (*env)->GetArrayLength(env, feat) != FEATURE_LEN) return JNI_FALSE;
        (*env)->GetByteArrayRegion(env, feat, 0, FEATURE_LEN, (jbyte *) data);
    }
    f->dynamic = (dynamic_t) {1, g, update_score, time(NULL)};
    memcpy(f->dynamic.feat, data, FEATURE_LEN);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mcv_facepass_FacePassGroupManageNative_resetDynamicLocalGroup(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray reserve) {
    handle_t *h = H(handle);
    face_t *keep = face_find_j(env, h, reserve);
    for (int k = 0; k < h->nfaces; k++)
        if (&h->faces[k] != keep) h->faces[k].dynamic.used = 0;
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_getDynamicGroupImage(JNIEnv *env, jclass cls, jlong handle) {
    plane_t *img = &H(handle)->dynamic_image;
    if (!img->px) return NULL;
    box_t all = {1, 0, 0, img->w, img->h};
    unsigned char *jpg = NULL;
    unsigned long size = 0;
    write_jpeg(NULL, img, &all, &jpg, &size);
    /* five landmark points: the corners and the centre of the face box */
    static const float FX[5] = {0, 1, 0.5f, 0, 1}, FY[5] = {0, 0, 0.5f, 1, 1};
    jint tags[5] = {0, 1, 2, 3, 4};
    jclass pc = (*env)->FindClass(env, "mcv/facepass/types/FacePassPoint2f");
    jobjectArray points = (*env)->NewObjectArray(env, 5, pc, NULL);
    for (int k = 0; k < 5; k++)
        (*env)->SetObjectArrayElement(env, points, k, (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "(FF)V"),
                FX[k] * (img->w - 1), FY[k] * (img->h - 1)));
    jintArray jtags = (*env)->NewIntArray(env, 5);
    (*env)->SetIntArrayRegion(env, jtags, 0, 5, tags);
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassGetDynamicGroupImageResult");
    jobject out = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([I[Lmcv/facepass/types/FacePassPoint2f;IF[B)V"),
            jtags, points, 5, 1.f, bytes_to_java(env, jpg, size));
    free(jpg);
    return out;
}

static dynamic_t *dynamic_find(JNIEnv *env, handle_t *h, jstring token, int len) {
    const char *t = (*env)->GetStringUTFChars(env, token, NULL);
    face_t *f = face_find(h, t, len < (int) strlen(t) ? len : (int) strlen(t));
    (*env)->ReleaseStringUTFChars(env, token, t);
    return f && f->dynamic.used ? &f->dynamic : NULL;
}

JNIEXPORT jint JNICALL Java_mcv_facepass_FacePassNative_decreaseDynamicLocalGroupFeatUpdateScore(JNIEnv *env, jclass cls,
        jlong handle, jstring token, jint len, jbyte force, jint days, jfloat rate) {
    dynamic_t *d = dynamic_find(env, H(handle), token, len);
    if (!d) return UNKNOWN_TOKEN;
    if (force || time(NULL) - d->date >= (int64_t) days * 86400) d->score -= rate;
    return 0;
}

JNIEXPORT jobject JNICALL Java_mcv_facepass_FacePassNative_queryDynamicLocalGroupUpdateInfo(JNIEnv *env, jclass cls,
        jlong handle, jstring token, jint len) {
    dynamic_t *d = dynamic_find(env, H(handle), token, len);
    if (!d) return NULL;
    char date[32];
    time_t t = d->date;
    strftime(date, sizeof date, "%Y-%m-%d %H:%M:%S", gmtime(&t));
    jclass c = (*env)->FindClass(env, "mcv/facepass/types/FacePassDynamicLocalGroupUpdateInfo");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;F)V"), (*env)->NewStringUTF(env, date), d->score);
}
