/*
 * Validates arguments and forwards face detection, recognition, comparison, feature extraction and
 * local group management calls to native code through FacePassNative and
 * FacePassGroupManageNative. Static methods handle SDK start-up and licensing. initSDK must
 * succeed first, and the constructor also requires an authorization status other than 0 or 1. The
 * native handle lives in a static field, so at most one handler is live at a time; release clears
 * it so a new one can be built. Bitmap inputs are flattened into ARGB int arrays before the native
 * call, while FacePassImage inputs are passed through as they are.
 */
package mcv.facepass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mcv.facepass.auth.AuthApi.AuthApi;
import mcv.facepass.auth.FacePassAuth;
import mcv.facepass.types.FacePassAddFaceDetectionResult;
import mcv.facepass.types.FacePassAddFaceResult;
import mcv.facepass.types.FacePassAgeGenderResult;
import mcv.facepass.types.FacePassCompareResult;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassDetectFacesResult;
import mcv.facepass.types.FacePassDetectionResult;
import mcv.facepass.types.FacePassDynamicLocalGroupUpdateInfo;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassFeature;
import mcv.facepass.types.FacePassFeatureAppendInfo;
import mcv.facepass.types.FacePassGetDynamicGroupImageResult;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassInsertDynamicGroupData;
import mcv.facepass.types.FacePassLivenessResult;
import mcv.facepass.types.FacePassModel;
import mcv.facepass.types.FacePassRecognitionResult;
import mcv.facepass.types.FacePassSearchResult;
import mcv.facepass.types.FacePassTrackIdState;
import mcv.facepass.types.FacePassTrackOptions;

/**
 * All handler state that matters to native calls is static, so every instance reads and writes the
 * same handle and flags; an instance kept after release sees a zero handle like any other.
 */
public class FacePassHandler {
    private static final String DEBUG_TAG = "FacePassHandler";
    /**
     * Zero means no live handler. Only the constructor sets it, and only release resets it to
     * zero. Most instance methods test it first and either throw or log and return.
     */
    private static long nativeHandle = 0; // native handle
    /**
     * Set only after a successful native initSDK and never cleared in this class. Every licensing
     * method and isAvailable refuse to work while it is false.
     */
    private static boolean isInitialized = false;
    /**
     * Blocks a second constructor call while a handle exists; it is set only after the native
     * handle is non-zero and cleared at the very end of release.
     */
    private static boolean isHandleInitialized = false;
    private long intervalMSec;

    /**
     * Checks SDK start-up before reading the auth status, so an uninitialized SDK gives false even
     * if an auth status is already stored. Once initialized, the result matches isAuthorized.
     */
    public static boolean isAvailable() {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return false;
        }
        // auth status 0 and 1 are treated as not authorized
        int authStatus = FacePassAuth.getAuthStatus();
        // For example, status 2, which getAuth reports as already authorized, returns true, and so
        // does any other value except 0 and 1.
        return (authStatus != 0
                && authStatus != 1);
    }

    public static String getVersion() {
        return FacePassNative.getVersion();
    }

    /**
     * 预授权，提前准备
     *
     * @param licensefile 模型文件名
     */
    public static boolean authPrepare(Context context, String licensefile) {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return false;
        }
        FacePassModel licenseModel = null;
        if (!"".equals(licensefile)){
            licenseModel = FacePassModel.initModel(context.getAssets(), licensefile);
        }
        // A false result from FacePassAuth is logged and returned as false. No exception is
        // raised, so callers must check the return value.
        if(!FacePassAuth.authPrepare(context, licenseModel)) {
            Log.e(DEBUG_TAG, "authPrepare wrong !!!");
            return false;
        }
        return true;
    }

    /**
     * 预授权，提前准备
     */
    public static boolean authPrepare(Context context) {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return false;
        }
        if(!FacePassAuth.authPrepare(context, null)) {
            Log.e(DEBUG_TAG, "authPrepare wrong !!!");
            return false;
        }
        return true;
    }


    /**
     * 在线获取Authorization
     *
     * @param authIP    授权服务器Ip
     * @param apiKey    客户申请的API Key
     */
    public static void getAuth(String authIP, String apiKey, String apiSecret, boolean isTestKey) {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return;
        }
        // Only status 2 short-circuits. Statuses 0, 1 and any other value all go on to request
        // authorization again.
        int authStatus = FacePassAuth.getAuthStatus();
        if (authStatus == 2) {
            Log.d(DEBUG_TAG, "already authorized");
            return;
        }
        FacePassAuth.getAuth(authIP, apiKey, apiSecret, isTestKey);
    }

    /**
     * 在线获取Authorization, 默认为商用API
     *
     * @param authIP    授权服务器Ip
     * @param apiKey    客户申请的API Key
     */
    public static void getAuth(String authIP, String apiKey, String apiSecret) {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return;
        }
        int authStatus = FacePassAuth.getAuthStatus();
        if (authStatus == 2) {
            Log.d(DEBUG_TAG, "already authorized");
            return;
        }
        FacePassAuth.getAuth(authIP, apiKey, apiSecret, false);
    }

    /**
     * Asks AuthApi to authorize the device without a license model. The outcome arrives through
     * authDeviceCallBack. If the SDK is not initialized the method returns early, and the callback
     * is never handed to AuthApi.
     */
    public static void authDevice(Context ctx,
                                  String licIP,
                                  String licCode,
                                  AuthApi.AuthDeviceCallBack authDeviceCallBack) {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return;
        }
        AuthApi.authDevice(ctx, licIP, licCode, null, authDeviceCallBack);
    }

    /**
     * Uses the same rule as authPrepare: an empty licensefile means no model, and any other value,
     * null included, goes to initModel before AuthApi runs.
     */
    public static void authDevice(Context ctx,
                                  String licIP,
                                  String licCode,
                                  String licensefile,
                                  AuthApi.AuthDeviceCallBack authDeviceCallBack) {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return;
        }
        FacePassModel licenseModel = null;
        if (!"".equals(licensefile)){
            licenseModel = FacePassModel.initModel(ctx.getAssets(), licensefile);
        }
        AuthApi.authDevice(ctx, licIP, licCode, licenseModel, authDeviceCallBack);
    }

    /**
     * Delegates to AuthApi.authCheck. This is a separate check from isAuthorized, which only reads
     * the status code from FacePassAuth.
     */
    public static boolean authCheck() {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return false;
        }
        return AuthApi.authCheck();
    }

    /**
     * Gives the same result as isAvailable: false before initSDK, otherwise true for any status
     * except 0 and 1.
     */
    public static boolean isAuthorized() {
        if(!isInitialized) {
            Log.e(DEBUG_TAG, "call initSDK first !!!");
            return false;
        }
        int authStatus = FacePassAuth.getAuthStatus();
        return (authStatus != 0
                && authStatus != 1);
    }

    /**
     * Does nothing once a previous call has succeeded. A failed attempt leaves isInitialized
     * false, so calling it again retries the native start-up. This overload passes an empty temp
     * path.
     */
    public static void initSDK(Context context) {
        if(!isInitialized) {
            boolean res = FacePassNative.initSDK(context, "");
            if (res) {
                Log.d(DEBUG_TAG, "initSDK success");
                isInitialized = true;
            } else {
                Log.e(DEBUG_TAG, "initSDK failed!");
            }
        }
    }

    /**
     * Same as the one-argument form but forwards tmpPath to the native start-up. It is ignored
     * entirely if the SDK is already initialized, even with a different path.
     */
    public static void initSDK(Context context, String tmpPath) {
        if(!isInitialized) {
            boolean res = FacePassNative.initSDK(context, tmpPath);
            if (res) {
                Log.d(DEBUG_TAG, "initSDK success");
                isInitialized = true;
            } else {
                Log.e(DEBUG_TAG, "initSDK failed!");
            }
        }
    }

    /**
     * The checks run in a fixed order: duplicate handler, then config validity, then SDK start-up
     * and authorization, then native creation. The first one that fails throws, and no static
     * state is changed.
     */
    public FacePassHandler(FacePassConfig config) throws FacePassException {
        if (isHandleInitialized) throw new FacePassException("FacePassHandler dulplicated initialization");
        if (null == config || config.isInvalidParams()) {
            throw new FacePassException("config is invalid!");
        }
        if(!isAvailable()) {
            throw new FacePassException("need initSDK first or auth");
        }
        // If native creation returns 0 the field stays zero and isHandleInitialized stays false,
        // so a later constructor call can try again.
        nativeHandle = FacePassNative.initHandle(config);
        if (nativeHandle == 0) {
            throw new FacePassException("FacePassHandler initHandle error");
        }
        isHandleInitialized = true;
    }

    /**
     * Rejects a frame narrower or shorter than 50 pixels; for example 49x480 throws while 50x50
     * passes. The image object goes to native code unconverted.
     */
    public FacePassDetectionResult feedFrame(FacePassImage image) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == image) throw new FacePassException("input image is null!");
        if (image.width < 50 || image.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassNative.feedFrame(nativeHandle, image);
    }

    /**
     * Unlike the other instance methods it does not check the handle, so after release it passes
     * zero to native code.
     */
    public String getFeatureVersion() {
        return FacePassNative.getFeatureVersion(nativeHandle);
    }

    /**
     * Checks run in this order: handle, rotation (only 0, 90, 180 or 270), null bitmap, then size.
     * So a null bitmap with rotation 45 is reported as an unsupported rotation.
     */
    public FacePassDetectionResult feedFrame(Bitmap BMPImage, int rotation) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotation);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }

        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        // getPixels with offset 0 and stride equal to width fills the array row by row, so pixel
        // (x, y) lands at y*width+x. A 640x480 bitmap gives 307200 ints.
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);
        return FacePassNative.feedFrame(nativeHandle, argb, width, height, rotation);
    }

    /**
     * Each of the two images must be at least 50x50 on its own. Their sizes are not compared, so
     * an RGB frame and an IR frame of different sizes are both accepted.
     */
    public FacePassDetectionResult feedFrameRGBIR(FacePassImage imageRGB, FacePassImage imageIR) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == imageRGB || null == imageIR) throw new FacePassException("input image is null!");
        if (imageRGB.width < 50 || imageRGB.height < 50 || imageIR.width < 50 || imageIR.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassNative.feedFrameRGBIR(nativeHandle, imageRGB, imageIR);
    }

    /**
     * Both rotations are checked together. If either is unsupported, the log shows both values and
     * a single exception is thrown before any bitmap is examined.
     */
    public FacePassDetectionResult feedFrameRGBIR(Bitmap BMPImageRGB, int rotationRGB, Bitmap BMPImageIR, int rotationIR) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotationRGB == 0 || rotationRGB == 90 || rotationRGB == 180 || rotationRGB == 270) 
          || !(rotationIR == 0 || rotationIR == 90 || rotationIR == 180 || rotationIR == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotationRGB = " + rotationRGB + " rotationIR = " + rotationIR);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImageRGB || null == BMPImageIR) {
            throw new FacePassException("input BMPImage is null!");
        }
        int widthRGB = BMPImageRGB.getWidth();
        int heightRGB = BMPImageRGB.getHeight();
        int widthIR = BMPImageIR.getWidth();
        int heightIR = BMPImageIR.getHeight();
        if (widthRGB < 50 || heightRGB < 50 || widthIR < 50 || heightIR < 50) {
            throw new FacePassException("input BMPImage is small!");
        }

        // Each frame gets its own array sized from its own dimensions, and each getPixels call
        // uses that frame's width as the stride.
        int[] argbRGB = new int[widthRGB * heightRGB];
        int[] argbIR = new int[widthIR * heightIR];
        BMPImageRGB.getPixels(argbRGB, 0, widthRGB, 0, 0, widthRGB, heightRGB);
        BMPImageIR.getPixels(argbIR, 0, widthIR, 0, 0, widthIR, heightIR);

        return FacePassNative.feedFrameRGBIR(nativeHandle, argbRGB, widthRGB, heightRGB, rotationRGB, argbIR, widthIR, heightIR, rotationIR);
    }

    /**
     * Runs the add-face detection path on a raw image, with the same null and 50-pixel checks as
     * feedFrame.
     */
    public FacePassAddFaceDetectionResult addFaceDetect(FacePassImage image) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == image) throw new FacePassException("input image is null");
        if (image.width < 50 || image.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassNative.addFaceDetect(nativeHandle, image);
    }

    /**
     * Bitmap variant of addFaceDetect. It uses the same check order as feedFrame(Bitmap, int) and
     * converts the bitmap to ARGB before the native call.
     */
    public FacePassAddFaceDetectionResult addFaceDetect(Bitmap BMPImage, int rotation) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotation);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }

        int width  = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);
        return FacePassNative.addFaceDetect(nativeHandle, argb, width, height, rotation);
    }

    /**
     * Face detection on a raw image. The handle, null and size checks match feedFrame, but a
     * different native entry point is called.
     */
    public FacePassDetectFacesResult detectFaces(FacePassImage image) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == image) throw new FacePassException("input image is null!");
        if (image.width < 50 || image.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassNative.detectFaces(nativeHandle, image);
    }

    /**
     * Bitmap variant of detectFaces: rotation is checked, then null, then size, then the bitmap is
     * flattened to ARGB with its width as the stride.
     */
    public FacePassDetectFacesResult detectFaces(Bitmap BMPImage, int rotation) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotation);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }

        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassNative.detectFaces(nativeHandle, argb, width, height, rotation);
    }

    /**
     * Uses isInvalidThresholdParams rather than the constructor's isInvalidParams, so only the
     * threshold checks apply when changing settings on a live handle. The native boolean result is
     * returned as is.
     */
    public boolean setConfig(FacePassConfig config) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == config || config.isInvalidThresholdParams()) {
            throw new FacePassException("config is invalid!");
        }
        return FacePassNative.setConfig(nativeHandle, config);
    }

    /**
     * Applies the same validation as setConfig but writes to the separate add-face settings, which
     * getAddFaceConfig reads back.
     */
    public boolean setAddFaceConfig(FacePassConfig config) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == config || config.isInvalidThresholdParams()) {
            throw new FacePassException("config is invalid!");
        }
        return FacePassNative.setAddFaceConfig(nativeHandle, config);
    }

    /**
     * Logs and returns instead of throwing when there is no handle, so calling it after release is
     * silently ignored.
     */
    public void reset() {
        if (nativeHandle == 0) {
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }
        FacePassNative.reset(nativeHandle);
    }

    /**
     * Returns the settings held by the native side, not a copy of the object last passed to
     * setConfig.
     */
    public FacePassConfig getConfig() throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        return FacePassNative.getConfig(nativeHandle);
    }

    /**
     * Reads the add-face settings written by setAddFaceConfig.
     */
    public FacePassConfig getAddFaceConfig() throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        return FacePassNative.getAddFaceConfig(nativeHandle);
    }

    /**
     * A second call logs and returns because the handle is already zero. That also means
     * isHandleInitialized is cleared only by the call that actually released the handle.
     */
    public void release() {
        if (nativeHandle == 0) {
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }
        // The static field is zeroed before the native release, so any call that checks the handle
        // afterwards sees zero instead of a handle being torn down.
        long tmpHandle = nativeHandle;
        nativeHandle = 0;

        FacePassNative.release(tmpHandle);
        // Cleared last, so a new FacePassHandler can be constructed only after the native release
        // has returned.
        isHandleInitialized = false;
    }

    /**
     * Recognizes against one group with no track options; null is passed for opt. groupName is not
     * checked here, and only message must be non-null.
     */
    public FacePassRecognitionResult[] recognize(String groupName, byte[] message) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        return FacePassNative.recognize(nativeHandle, groupName, message, null);
    }

    /**
     * Same as the two-argument form but passes the caller's track options through as given, null
     * included.
     */
    public FacePassRecognitionResult[] recognize(String groupName, byte[] message, FacePassTrackOptions[] opt) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }

        return FacePassNative.recognize(nativeHandle, groupName, message, opt);
    }

    /**
     * Matches supplied features instead of a stored group and returns a two-level array from
     * native code. A null features array is rejected, but an empty one is passed through.
     */
    public FacePassRecognitionResult[][] recognize(FacePassFeature[] features, byte[] message) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        if (null == features) {
            throw new FacePassException("input FacePassFeature is null!");
        }
        return FacePassNative.recognize(nativeHandle, features, message, null);
    }

    /**
     * Feature-array variant with track options; the null checks run in the order message, then
     * features.
     */
    public FacePassRecognitionResult[][] recognize(FacePassFeature[] features, byte[] message, FacePassTrackOptions[] opt) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        if (null == features) {
            throw new FacePassException("input FacePassFeature is null!");
        }
        return FacePassNative.recognize(nativeHandle, features, message, opt);
    }

    /**
     * Top-K recognition against a group. num must be at least 1, so 0 or -3 throw before any
     * native call. Track options are passed as null.
     */
    public FacePassRecognitionResult[][] recognize(String group, byte[] message, int num) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        if (num <= 0) {
            throw new FacePassException("topK should be greater than zero !");
        }
        return FacePassNative.recognize(nativeHandle, group, message, num, null);
    }

    /**
     * Top-K recognition with caller-supplied track options; the validation is the same as the
     * overload without options.
     */
    public FacePassRecognitionResult[][] recognize(String group, byte[] message, int num, FacePassTrackOptions[] opt) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        if (num <= 0) {
            throw new FacePassException("topK should be greater than zero !");
        }
        return FacePassNative.recognize(nativeHandle, group, message, num, opt);
    }

    /**
     * Returns whatever image result the native side holds for the dynamic group; no arguments are
     * validated beyond the handle.
     */
    public FacePassGetDynamicGroupImageResult getDynamicGroupImage() throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        return FacePassNative.getDynamicGroupImage(nativeHandle);
    }

    /**
     * Liveness classification on message with no track options. message must be non-null, and an
     * empty array is not rejected here.
     */
    public FacePassLivenessResult[] livenessClassify(byte[] message) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        return FacePassNative.livenessClassify(nativeHandle, message, null);
    }

    /**
     * Liveness classification with the caller's track options forwarded unchanged.
     */
    public FacePassLivenessResult[] livenessClassify(byte[] message, FacePassTrackOptions[] opt) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        return FacePassNative.livenessClassify(nativeHandle, message, opt);
    }

    /**
     * Rejects an empty name first, then requires the whole name to match the format below before
     * the native call can create anything.
     */
    public boolean createLocalGroup(String groupId) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (TextUtils.isEmpty(groupId)) {
            throw new FacePassException("group name is null");
        }

        // matches() must cover the whole string, so the name must be 4 to 16 characters drawn only
        // from letters, digits, underscore and hyphen. For example "group_01" passes, "abc" is too
        // short, and "my group" fails on the space. The pattern is compiled again on every call.
        String regex = "^[a-zA-Z0-9_-]{4,16}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(groupId);
        if (matcher.matches() == false) {
            throw new FacePassException("group name format invalid");
        }

        return FacePassGroupManageNative.createLocalGroup(nativeHandle, groupId);
    }


    /**
     * Uses the same name rules as createLocalGroup and returns the native int result unchanged.
     */
    public int initLocalGroup(String groupId) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (TextUtils.isEmpty(groupId)) {
            throw new FacePassException("group name is null");
        }

        String regex = "^[a-zA-Z0-9_-]{4,16}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(groupId);
        if (matcher.matches() == false) {
            throw new FacePassException("group name format invalid");
        }

        return FacePassGroupManageNative.initLocalGroup(nativeHandle, groupId);
    }

    /**
     * Only emptiness is checked, not the name format, so a name that createLocalGroup would reject
     * still reaches native code.
     */
    public boolean deleteLocalGroup(String group_id) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (TextUtils.isEmpty(group_id)) {
            throw new FacePassException("group name is null");
        }
        return FacePassGroupManageNative.deleteLocalGroup(nativeHandle, group_id);
    }

    /**
     * Passes a null token, so no face is named for reservation.
     */
    public boolean resetDynamicLocalGroup() throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        return FacePassGroupManageNative.resetDynamicLocalGroup(nativeHandle, null);
    }

    /**
     * Requires a non-empty token. A null or zero-length token throws rather than falling back to
     * the no-argument reset.
     */
    public boolean resetDynamicLocalGroup(byte[] reserveFaceToken) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (reserveFaceToken == null || reserveFaceToken.length == 0) {
            throw new FacePassException("faceToken is null!");
        }

        return FacePassGroupManageNative.resetDynamicLocalGroup(nativeHandle, reserveFaceToken);
    }

    /**
     * Only the handle is checked before the native call, so nothing here asks for confirmation or
     * limits what gets cleared.
     */
    public boolean clearAllGroupsAndFaces() throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        return FacePassGroupManageNative.clearAllGroupsAndFaces(nativeHandle);
    }

    /**
     * Returns the group names reported by native code.
     */
    public String[] getLocalGroups() throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        return FacePassGroupManageNative.getLocalGroups(nativeHandle);
    }

    /**
     * Enrolls a face from a raw image after the null check and the 50-pixel minimum.
     */
    public FacePassAddFaceResult addFace(FacePassImage image) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == image) {
            throw new FacePassException("input image is null!");
        }
        if (image.width < 50 || image.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassGroupManageNative.addFace(nativeHandle, image);
    }

    /**
     * Enrolls from a bitmap with rotation fixed at 0. Unlike the rotated overload there is no
     * rotation check, and the order is null, then size, then pixel copy.
     */
    public FacePassAddFaceResult addFace(Bitmap BMPImage) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassGroupManageNative.addFace(nativeHandle, argb, width, height, 0);
    }

    /**
     * Validates rotation before the bitmap itself, then flattens the bitmap to ARGB and enrolls it
     * with that rotation.
     */
    public FacePassAddFaceResult addFace(Bitmap BMPImage, int rotation) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotation);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassGroupManageNative.addFace(nativeHandle, argb, width, height, rotation);
    }

    /**
     * A token of zero length is treated the same as null and throws. Any non-empty token goes to
     * native code unchecked.
     */
    public boolean deleteFace(byte[] face_token) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (face_token == null || face_token.length == 0) {
            throw new FacePassException("faceToken is null!");
        }

        return FacePassGroupManageNative.deleteFace(nativeHandle, face_token);
    }


    /**
     * The native call returns a file path rather than pixels. An empty path or a missing file both
     * throw the same "not exist" exception.
     */
    public Bitmap getFaceImage(byte[] faceToken) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (faceToken == null || faceToken.length == 0) {
            throw new FacePassException("faceToken is null!");
        }

        String faceImagePath = FacePassGroupManageNative.getFaceImage(nativeHandle, faceToken);
        if (TextUtils.isEmpty(faceImagePath)) {
            throw new FacePassException("Face Image is not exist!");
        }
        File file = new File(faceImagePath);
        if (file.exists() == false) {
            throw new FacePassException("Face Image is not exist!");
        }

       // BitmapFactory.decodeFile returns null if the file exists but cannot be decoded, so
       // callers can get null without an exception.
       return BitmapFactory.decodeFile(faceImagePath);
    }

    /**
     * Returns the native path as it is, with no emptiness or existence check, so the result may be
     * empty or point to a missing file where getFaceImage would have thrown.
     */
    public String getFaceImagePath(byte[] faceToken) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (faceToken == null || faceToken.length == 0) {
            throw new FacePassException("faceToken is null!");
        }

        return FacePassGroupManageNative.getFaceImage(nativeHandle, faceToken);
    }


    /**
     * Looks up the stored feature bytes for a face token; the token must be non-null and
     * non-empty.
     */
    public byte[] getFeatureByFaceToken(byte[] face_token) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (face_token == null || face_token.length == 0) {
            throw new FacePassException("faceToken is null!");
        }

        return FacePassGroupManageNative.getFeatureByFaceToken(nativeHandle, face_token);
    }

    /**
     * Checks the group name for emptiness only, not for the createLocalGroup format, and then
     * checks the token.
     */
    public boolean bindGroup(String group_id, byte[] face_token) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (TextUtils.isEmpty(group_id)) {
            throw new FacePassException("groupName is empty!");
        }

        if (face_token == null || face_token.length == 0) {
            throw new FacePassException("faceToken is null!");
        }

        return FacePassGroupManageNative.bindGroup(nativeHandle, group_id, face_token);
    }

    /**
     * Mirrors bindGroup: empty name or empty token throws, otherwise native code decides the
     * boolean result.
     */
    public boolean unBindGroup(String group_id, byte[] face_token) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (TextUtils.isEmpty(group_id)) {
            throw new FacePassException("groupName is empty!");
        }

        if (face_token == null || face_token.length == 0) {
            throw new FacePassException("faceToken is null!");
        }

        return FacePassGroupManageNative.unBindGroup(nativeHandle, group_id, face_token);
    }


    /**
     * Returns a byte array per entry in the group as produced by native code; only emptiness of
     * the name is checked.
     */
    public byte[][] getLocalGroupInfo(String group_id) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (TextUtils.isEmpty(group_id)) {
            throw new FacePassException("groupName is empty!");
        }

        return FacePassGroupManageNative.getLocalGroupInfo(nativeHandle, group_id);
    }


    /**
     * Returns the native face count for the group unchanged.
     */
    public int getLocalGroupFaceNum(String group_id) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (TextUtils.isEmpty(group_id)) {
            throw new FacePassException("groupName is empty!");
        }

        return FacePassGroupManageNative.getLocalGroupFaceNum(nativeHandle, group_id);
    }


    /**
     * One-to-one comparison of two raw images. Both must be non-null and each at least 50x50;
     * enableLiveness is forwarded unchanged.
     */
    public FacePassCompareResult compare(FacePassImage image, FacePassImage image2, boolean enableLiveness) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if ((null == image) || (null == image2)) {
            throw new FacePassException("input image is null!");
        }
        if (image.width < 50 || image.height < 50 || image2.width < 50 || image2.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassNative.compare(nativeHandle, image, image2, enableLiveness);
    }


    /**
     * Bitmap comparison with both rotations fixed at 0. Both bitmaps are flattened to separate
     * ARGB arrays sized from their own dimensions.
     */
    public FacePassCompareResult compare(Bitmap BMPImage, Bitmap BMPImage2, boolean enableLiveness) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == BMPImage || null == BMPImage2) {
            throw new FacePassException("input BMPImage is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        int width2 = BMPImage2.getWidth();
        int height2 = BMPImage2.getHeight();
        if (width < 50 || height < 50 || width2 < 50 || height2 < 50) {
            throw new FacePassException("input BMPImage is small!");
        }

        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);
        int[] argb2 = new int[width2 * height2];
        BMPImage2.getPixels(argb2, 0, width2, 0, 0, width2, height2);

        return FacePassNative.compare(nativeHandle, argb, width, height, 0, argb2, width2, height2, 0, enableLiveness);
    }

    /**
     * Rotated bitmap comparison. Both rotations are checked before null and size, and the values
     * reach native code alongside their own arrays.
     */
    public FacePassCompareResult compare(Bitmap BMPImage, int rotation, Bitmap BMPImage2, int rotation2, boolean enableLiveness) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) 
          || !(rotation2 == 0 || rotation2 == 90 || rotation2 == 180 || rotation2 == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation1 = " + rotation + " rotation2 = " + rotation2);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage || null == BMPImage2) {
            throw new FacePassException("input BMPImage is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        int width2 = BMPImage2.getWidth();
        int height2 = BMPImage2.getHeight();
        if (width < 50 || height < 50 || width2 < 50 || height2 < 50) {
            throw new FacePassException("input BMPImage is small!");
        }

        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);
        int[] argb2 = new int[width2 * height2];
        BMPImage2.getPixels(argb2, 0, width2, 0, 0, width2, height2);

        return FacePassNative.compare(nativeHandle, argb, width, height, rotation, argb2, width2, height2, rotation2, enableLiveness);
    }

    /**
     * The checks run in this order: image null, lData null, groupID null, topK below 1, then image
     * size. An empty groupID passes here because only null is rejected.
     */
    public FacePassSearchResult[] compare1xN(FacePassImage image, byte[] lData, String groupID, int topK) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == image) {
            throw new FacePassException("input BMPImage is null!");
        }
        if (null == lData) {
            throw new FacePassException("input lData is null!");
        }
        if (null == groupID) {
            throw new FacePassException("input groupName is null!");
        }
        if (topK <= 0) {
            throw new FacePassException("input topK is zero or negative number!");
        }
        if (image.width < 50 || image.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassNative.compare1xN(nativeHandle, image, lData, groupID, topK);
    }


    /**
     * The bitmap form applies the rotation check first, then the same order as the raw-image form,
     * with the size check last before the pixel copy.
     */
    public FacePassSearchResult[] compare1xN(Bitmap BMPImage, int rotation, byte[] lData, String groupID, int topK) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotation);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }
        if (null == lData) {
            throw new FacePassException("input lData is null!");
        }
        if (null == groupID) {
            throw new FacePassException("input groupName is null!");
        }
        if (topK <= 0) {
            throw new FacePassException("input topK is zero or negative number!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }

        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassNative.compare1xN(nativeHandle, argb, width, height, rotation, lData, groupID, topK);
    }

    /**
     * Searches a group using already-extracted feature data without any image. topK must be 1 or
     * more, and an empty lData array is not rejected here.
     */
    public FacePassSearchResult[] search(byte[] lData, String groupID, int topK) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == lData) throw new FacePassException("input featureData is null");
        if (null == groupID) {
            throw new FacePassException("input groupName is null!");
        }
        if (topK <= 0) {
            throw new FacePassException("input topK is zero or negative number!");
        }
        return FacePassNative.search(nativeHandle, lData, groupID, topK);
    }

    /**
     * Logs and returns rather than throwing, whether the handle is missing or the state is
     * unknown, so callers get no signal that a message was dropped.
     */
    public void setMessage(long trackId, int message) {
        if (nativeHandle == 0) {
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }

        // Only the three FacePassTrackIdState values are forwarded. Other values are logged and
        // dropped without throwing.
        if(!(message == FacePassTrackIdState.TRACK_ID_RETRY || message == FacePassTrackIdState.TRACK_ID_PASS
                || message == FacePassTrackIdState.TRACK_ID_UNPASS)) {
            Log.e(DEBUG_TAG, "unsupported trackIdState = " + message);
            return;
        }
        FacePassNative.setMessage(nativeHandle, trackId, message);
    }

    /**
     * All five values are forwarded without range checks; only a live handle is required.
     */
    public boolean setIRConfig(double left_right_k, double left_right_b, double top_bottom_k, double top_bottom_b, double overlap_rate) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        return FacePassNative.setIRConfig(nativeHandle, left_right_k, left_right_b, top_bottom_k, top_bottom_b, overlap_rate);
    }

    /**
     * Age and gender estimation on message; only null is rejected.
     */
    public FacePassAgeGenderResult[] getAgeGender(byte[] message) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == message) {
            throw new FacePassException("input message is null!");
        }
        return FacePassNative.getAgeGender(nativeHandle, message);
    }

    /**
     * Adds a raw feature, optionally with a face token and image, and returns the string from
     * native code.
     */
    public String insertFeature(byte[] featureData, FacePassFeatureAppendInfo facePassFeatureAppendInfo) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == featureData) {
            throw new FacePassException("input featureData is null");
        }
        // Only these six byte lengths are accepted. For example, a 300-byte array throws before
        // any native call.
        if (featureData.length != 256 && featureData.length != 512 && featureData.length != 2048 &&
            featureData.length != 280 && featureData.length != 536 && featureData.length != 2072) {
            throw new FacePassException("featureData size is no support");
        }
        // Defaults used when no append info is given: an empty token, a null image and a 0x0 size
        // reach native code.
        String faceToken = "";
        int imageWidth = 0;
        int imageHeight = 0;
        int[] faceImage = null;
        if (facePassFeatureAppendInfo != null) {
            faceToken = facePassFeatureAppendInfo.faceToken;

            // The appended image has no 50-pixel minimum, unlike the image entry points, so any
            // bitmap size is copied and forwarded.
            if (facePassFeatureAppendInfo.faceImage != null) {
                imageWidth = facePassFeatureAppendInfo.faceImage.getWidth();
                imageHeight = facePassFeatureAppendInfo.faceImage.getHeight();
                faceImage = new int[imageWidth * imageHeight];
                facePassFeatureAppendInfo.faceImage.getPixels(faceImage, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            }
        }

        return FacePassGroupManageNative.insertFeature(nativeHandle, featureData, faceToken, faceImage, imageWidth, imageHeight);
    }

    /**
     * Extracts a feature from a raw image after the null and size checks.
     */
    public FacePassExtractFeatureResult extractFeature(FacePassImage image) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == image) {
            throw new FacePassException("input image is null!");
        }
        if (image.width < 50 || image.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassGroupManageNative.extractFeature(nativeHandle, image);
    }

    /**
     * Bitmap form with rotation fixed at 0; there is no rotation check, and the bitmap is
     * flattened to ARGB with its width as the stride.
     */
    public FacePassExtractFeatureResult extractFeature(Bitmap BMPImage) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassGroupManageNative.extractFeature(nativeHandle, argb, width, height, 0);
    }

    /**
     * Rotated bitmap form: rotation is validated first, then null and size, then the pixel copy.
     */
    public FacePassExtractFeatureResult extractFeature(Bitmap BMPImage, int rotation) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotation);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassGroupManageNative.extractFeature(nativeHandle, argb, width, height, rotation);
    }

    /**
     * Extracts a feature from a raw image using caller-supplied lData. Both the image and lData
     * must be non-null, and the size check comes last.
     */
    public byte[] extractFeatureWithLData(FacePassImage image, byte[] lData) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == image) {
            throw new FacePassException("input image is null!");
        }
        if (null == lData) {
            throw new FacePassException("input lData is null!");
        }
        if (image.width < 50 || image.height < 50) {
            throw new FacePassException("input image is small!");
        }
        return FacePassGroupManageNative.extractFeatureWithLData(nativeHandle, image, lData);
    }

    /**
     * Bitmap form with rotation fixed at 0; lData is checked right after the bitmap and before the
     * size check.
     */
    public byte[] extractFeatureWithLData(Bitmap BMPImage, byte[] lData) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }
        if (null == lData) {
            throw new FacePassException("input lData is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassGroupManageNative.extractFeatureWithLData(nativeHandle, argb, width, height, 0, lData);
    }

    /**
     * Rotated bitmap form. The rotation is rejected first, before the null checks on the bitmap
     * and lData.
     */
    public byte[] extractFeatureWithLData(Bitmap BMPImage, int rotation, byte[] lData) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if(!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotation);
            throw new FacePassException("unsupported rotation!");
        }

        if (null == BMPImage) {
            throw new FacePassException("input BMPImage is null!");
        }
        if (null == lData) {
            throw new FacePassException("input lData is null!");
        }
        int width = BMPImage.getWidth();
        int height = BMPImage.getHeight();
        if (width < 50 || height < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        int[] argb = new int[width * height];
        BMPImage.getPixels(argb, 0, width, 0, 0, width, height);

        return FacePassGroupManageNative.extractFeatureWithLData(nativeHandle, argb, width, height, rotation, lData);
    }

    /**
     * Adds an entry to a named dynamic group from either a face image or ready-made feature data.
     * groupName and token must be non-null, and at least one of the two sources must be present.
     */
    public boolean insertDynamicLocalGroup(FacePassInsertDynamicGroupData facePassInsertDynamicGroupData) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (facePassInsertDynamicGroupData == null) {
            throw new FacePassException("param is null!");
        }

        if (facePassInsertDynamicGroupData.groupName == null) {
            throw new FacePassException("input groupName is null!");
        }

        if (facePassInsertDynamicGroupData.token == null) {
            throw new FacePassException("input token is null!");
        }

        if (facePassInsertDynamicGroupData.faceImage == null && facePassInsertDynamicGroupData.featureData == null) {
            throw new FacePassException("input image or feature is null!");
        }

        // When both an image and featureData are supplied, the image wins and featureData is
        // ignored.
        if(facePassInsertDynamicGroupData.faceImage != null) {
            int width = facePassInsertDynamicGroupData.faceImage.getWidth();
            int height = facePassInsertDynamicGroupData.faceImage.getHeight();
            if (width < 50 || height < 50) {
                throw new FacePassException("input image is small!");
            }
            int[] argb = new int[width * height];
            facePassInsertDynamicGroupData.faceImage.getPixels(argb, 0, width, 0, 0, width, height);
            // Landmarks are forwarded only when the landmark object, its tags and its points are
            // all non-null. If any one is missing, both arrays go as null.
            boolean hasLmk = facePassInsertDynamicGroupData.landmark != null
                    && facePassInsertDynamicGroupData.landmark.tags != null
                    && facePassInsertDynamicGroupData.landmark.points != null;
            // The image path always sends true for the force flag, whatever forceFlag holds, and
            // uses rotation 0.
            return FacePassGroupManageNative.insertDynamicLocalGroupFeature(
                        nativeHandle,
                        true,
                        facePassInsertDynamicGroupData.groupName,
                        facePassInsertDynamicGroupData.token,
                        facePassInsertDynamicGroupData.featureUpdateScore,
                        null,
                        argb,
                        width,
                        height,
                        0,
                        hasLmk ? facePassInsertDynamicGroupData.landmark.tags:null,
                        hasLmk ? facePassInsertDynamicGroupData.landmark.points:null
                    );
        } else {
            // The feature path passes the caller's forceFlag and featureData, with null image data
            // and zero width, height and rotation.
            return FacePassGroupManageNative.insertDynamicLocalGroupFeature(
                        nativeHandle,
                        facePassInsertDynamicGroupData.forceFlag,
                        facePassInsertDynamicGroupData.groupName,
                        facePassInsertDynamicGroupData.token,
                        facePassInsertDynamicGroupData.featureUpdateScore,
                        facePassInsertDynamicGroupData.featureData,
                        null,
                        0,
                        0,
                        0,
                        null,
                        null
                    );
        }
    }

    /**
     * Static and callable before initSDK. The mask goes straight to native code, and the outcome
     * is only logged, not returned.
     */
    public static void setAffinity(int mask) {
        boolean res = FacePassNative.setAffinity(mask);
        if (res) {
            Log.d(DEBUG_TAG, "set affinity success");
        } else {
            Log.e(DEBUG_TAG, "set affinity failed");
        }
    }

    /**
     * Logs and returns without throwing when no handle exists.
     */
    public void fsyncLocalGroups() {
        if (nativeHandle == 0) {
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }
        FacePassNative.fsyncLocalGroups(nativeHandle);
    }

    /**
     * An empty or null faceToken throws; decreaseFlag, dayDuration and decreaseRate are forwarded
     * without range checks, and the native int result is returned.
     */
    public int decreaseDynamicLocalGroupFeatUpdateScore(String faceToken, byte decreaseFlag,
            int dayDuration, float decreaseRate) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (TextUtils.isEmpty(faceToken)) {
            throw new FacePassException("faceToken is empty!");
        }

        // The length passed is String.length(), the count of UTF-16 chars; for "abcd" that is 4.
        return FacePassNative.decreaseDynamicLocalGroupFeatUpdateScore(
            nativeHandle, faceToken, faceToken.length(), decreaseFlag, dayDuration, decreaseRate);
    }

    /**
     * Reads update information for one token from the dynamic group, passing the token and its
     * String.length() as the decrease method does.
     */
    public FacePassDynamicLocalGroupUpdateInfo queryDynamicLocalGroupInfo(String faceToken) 
                    throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }

        if (TextUtils.isEmpty(faceToken)) {
            throw new FacePassException("faceToken is empty!");
        }
        return FacePassNative.queryDynamicLocalGroupUpdateInfo(nativeHandle, faceToken, faceToken.length());
    }
}
