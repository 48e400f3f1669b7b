/*
 * Declares the main native face-pass interface and loads its library when the class is first
 * initialised. initHandle turns a FacePassConfig into a long, the type that every facePassHandler
 * parameter here takes. Frames go in through feedFrame or feedFrameRGBIR, and the detection,
 * comparison, search, recognition and liveness calls, as well as reset and release, take that same
 * handle. Each method taking a FacePassImage copies its image, width, height, rotation and type
 * fields into a private native overload, while the public int[] overloads carry no image type. The
 * class itself holds no fields.
 */
package mcv.facepass;

import android.content.Context;

import mcv.facepass.types.FacePassAddFaceDetectionResult;
import mcv.facepass.types.FacePassAgeGenderResult;
import mcv.facepass.types.FacePassCompareResult;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassDetectFacesResult;
import mcv.facepass.types.FacePassDetectionResult;
import mcv.facepass.types.FacePassDynamicLocalGroupUpdateInfo;
import mcv.facepass.types.FacePassFeature;
import mcv.facepass.types.FacePassGetDynamicGroupImageResult;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassLivenessResult;
import mcv.facepass.types.FacePassRecognitionResult;
import mcv.facepass.types.FacePassSearchResult;
import mcv.facepass.types.FacePassTrackOptions;

public class FacePassNative {
    static {
        // Runs once, when the class is initialised, so the first use of any member loads the
        // library; if it cannot be found, loadLibrary throws UnsatisfiedLinkError, the class fails
        // to initialise, and later uses throw NoClassDefFoundError.
        System.loadLibrary("facepassandroid");
    }

    /**
     * One of the few methods without a handle argument: it takes an Android Context and a license
     * key string and returns a boolean.
     */
    public static native boolean initSDK(Context context, String licenseKey);

    public static native String getVersion();

    public static native String getFeatureVersion(long facePassHandler);

    /**
     * The long returned here is the value the other methods take as facePassHandler, and getConfig
     * and setConfig exchange a FacePassConfig against that same handle.
     */
    public static native long initHandle(FacePassConfig config);

    /**
     * Dereferences facePassImage before the native call, so a null image throws
     * NullPointerException in Java rather than reaching native code.
     */
    public static FacePassDetectionResult feedFrame(long facePassHandler, FacePassImage facePassImage) {
        return feedFrame(facePassHandler,
                facePassImage.image,
                facePassImage.width,
                facePassImage.height,
                facePassImage.facePassImageRotation,
                facePassImage.facePassImageType);
    }

    private static native FacePassDetectionResult feedFrame(long facePassHandler, byte[] imageData, int img_width, int img_height, int imgRotation, int imageType);

    public static native FacePassDetectionResult feedFrame(long facePassHandler, int[] imageData, int img_width, int img_height, int imgRotation);

    /**
     * Fields are forwarded RGB first, then IR, each as image, width, height, rotation and type, so
     * swapping the two arguments swaps which frame arrives in the rgb parameters and which in the
     * ir parameters.
     */
    public static FacePassDetectionResult feedFrameRGBIR(long facePassHandler, FacePassImage rgbFacePassImage, FacePassImage irFacePassImage) {
        return feedFrameRGBIR(facePassHandler,
                rgbFacePassImage.image,
                rgbFacePassImage.width,
                rgbFacePassImage.height,
                rgbFacePassImage.facePassImageRotation,
                rgbFacePassImage.facePassImageType,
                irFacePassImage.image,
                irFacePassImage.width,
                irFacePassImage.height,
                irFacePassImage.facePassImageRotation,
                irFacePassImage.facePassImageType);
    }

    private static native FacePassDetectionResult feedFrameRGBIR(long facePassHandler,
                                                                 byte[] rgbImageData, int rgb_img_width, int rgb_img_height, int rgbImgRotation, int rgbImageType,
                                                                 byte[] irImageData, int ir_img_width, int ir_img_height, int irImgRotation, int irImageType);

    /**
     * This pair takes no image types, only pixels, size and rotation for each of the two frames.
     */
    public static native FacePassDetectionResult feedFrameRGBIR(long facePassHandler,
                                                                int[] rgbImageData, int rgb_img_width, int rgb_img_height, int rgbImgRotation,
                                                                int[] irImageData, int ir_img_width, int ir_img_height, int irImgRotation);

    /**
     * Uses the same unpacking as feedFrame but returns a FacePassAddFaceDetectionResult.
     */
    public static FacePassAddFaceDetectionResult addFaceDetect(long facePassHandler, FacePassImage facePassImage) {
        return addFaceDetect(facePassHandler,
                facePassImage.image,
                facePassImage.width,
                facePassImage.height,
                facePassImage.facePassImageRotation,
                facePassImage.facePassImageType);
    }

    private static native FacePassAddFaceDetectionResult addFaceDetect(long facePassHandler, byte[] imageData, int img_width, int img_height, int imgRotation, int imageType);

    public static native FacePassAddFaceDetectionResult addFaceDetect(long facePassHandler, int[] imageData, int img_width, int img_height, int imgRotation);

    public static FacePassDetectFacesResult detectFaces(long facePassHandler, FacePassImage facePassImage) {
        return detectFaces(facePassHandler, facePassImage.image, facePassImage.width, facePassImage.height, facePassImage.facePassImageRotation, facePassImage.facePassImageType);
    }

    private static native FacePassDetectFacesResult detectFaces(long facePassHandler, byte[] scaledimageData, int img_width, int img_height, int imgRotation, int imageType);

    public static native FacePassDetectFacesResult detectFaces(long facePassHandler, int[] scaledimageData, int img_width, int img_height, int imgRotation);

    /**
     * Unpacks both images in argument order and passes isNeedLiveness through unchanged as the
     * last argument.
     */
    public static FacePassCompareResult compare(long facePassHandler, FacePassImage facePassImage1, FacePassImage facePassImage2, boolean isNeedLiveness) {
        return compare(facePassHandler,
                facePassImage1.image,
                facePassImage1.width,
                facePassImage1.height,
                facePassImage1.facePassImageRotation,
                facePassImage1.facePassImageType,
                facePassImage2.image,
                facePassImage2.width,
                facePassImage2.height,
                facePassImage2.facePassImageRotation,
                facePassImage2.facePassImageType,
                isNeedLiveness);
    }

    private static native FacePassCompareResult compare(long facePassHandler,
    byte[] imageData1, int img_width1, int img_height1, int imgRotation1, int imageType1,
            byte[] imageData2, int img_width2, int img_height2, int imgRotation2, int imageType2,
            boolean isNeedLiveness);

    public static native FacePassCompareResult compare(long facePassHandler,
                                                       int[] imageData1, int img_width1, int img_height1, int imgRotation1,
                                                       int[] imageData2, int img_width2, int img_height2, int imgRotation2, boolean isNeedLiveness);

    /**
     * Unlike search below, which takes an already extracted feature, this takes an image together
     * with lDataArray; both pass the group name and maxReturnNum through to native code.
     */
    public static FacePassSearchResult[] compare1xN(long facePassHandler, FacePassImage facePassImage, byte[] lDataArray, String groupName, int maxReturnNum) {
        return compare1xN(facePassHandler,
                facePassImage.image,
                facePassImage.width,
                facePassImage.height,
                facePassImage.facePassImageRotation,
                facePassImage.facePassImageType,
                lDataArray,
                groupName,
                maxReturnNum);
    }

    private static native FacePassSearchResult[] compare1xN(long facePassHandler, byte[] imageData, int width, int height, int rotation, int imageType, byte[] lDataArray, String groupName, int maxReturnNum);

    public static native FacePassSearchResult[] compare1xN(long facePassHandler, int[] imageData, int width, int height, int rotation, byte[] lDataArray, String groupName, int maxReturnNum);

    public static native FacePassSearchResult[] search(long facePassHandler, byte[] feature, String groupName, int maxReturnNum);

    /**
     * The three overloads differ in input and result shape: a group name gives a flat array, while
     * a FacePassFeature array, or a group name with maxFaceNum, gives a two-dimensional array;
     * each also takes message bytes and track options.
     */
    public static native FacePassRecognitionResult[] recognize(long facePassHandler, String groupName, byte[] message, FacePassTrackOptions[] facePassTrackOptions);

    public static native FacePassRecognitionResult[][] recognize(long facePassHandler, FacePassFeature[] features, byte[] message, FacePassTrackOptions[] facePassTrackOptions);

    public static native FacePassRecognitionResult[][] recognize(long facePassHandler, String groupName, byte[] message, int maxFaceNum, FacePassTrackOptions[] facePassTrackOptions);

    public static native FacePassGetDynamicGroupImageResult getDynamicGroupImage(long facePassHandler);

    /**
     * Takes the same message bytes and track option array as recognize, with no group or feature
     * input.
     */
    public static native FacePassLivenessResult[] livenessClassify(long facePassHandler, byte[] message, FacePassTrackOptions[] rgbTrackOptions);

    public static native void reset(long facePassHandler);

    public static native void release(long facePassHandler);

    public static native FacePassConfig getConfig(long facePassHandler);

    public static native FacePassConfig getAddFaceConfig(long facePassHandler);

    /**
     * Sets the recognition state of a track, one of the FacePassTrackIdState values.
     */
    public static native void setMessage(long facePassHandler, long trackId, int trackIdState);

    public static native boolean setConfig(long facePassHandler, FacePassConfig config);

    public static native boolean setAddFaceConfig(long facePassHandler, FacePassConfig config);

    /**
     * Takes five raw doubles rather than a config object, unlike setConfig, and returns a boolean.
     */
    public static native boolean setIRConfig(long facePassHandler, double left_right_k, double left_right_b, double top_bottom_k, double top_bottom_b, double overlap_rate);

    public static native FacePassAgeGenderResult[] getAgeGender(long facePassHandler, byte[] message);

    /**
     * Takes only an int mask, with no handle argument.
     */
    public static native boolean setAffinity(int mask);

    public static native void fsyncLocalGroups(long facePassHandler);

    /**
     * Takes a face token and its length, the decrease flag, the day duration and the decrease rate,
     * and returns an int code.
     */
    public static native int decreaseDynamicLocalGroupFeatUpdateScore(long facePassHandler, String faceToken, int tokenLen, byte decreaseFlag, int dayDuration, float decreaseRate);

    /**
     * Takes the same faceToken and tokenLen pair as decreaseDynamicLocalGroupFeatUpdateScore;
     * tokenLen is passed separately and is not derived from faceToken here.
     */
    public static native FacePassDynamicLocalGroupUpdateInfo queryDynamicLocalGroupUpdateInfo(long facePassHandler, String faceToken, int tokenLen);
}
