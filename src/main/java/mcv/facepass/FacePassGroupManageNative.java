/*
 * Exposes native face-library operations as static methods, each taking a long facePassHandler
 * that selects the native instance to act on. Groups are created, initialised, listed, reset and
 * deleted by name. Faces, addressed mostly by byte[] tokens, are added, bound to or unbound from
 * groups, queried and removed. Each method that takes a FacePassImage unpacks its image, width,
 * height, rotation and type fields and forwards them to a private native overload of the same
 * name, while the public int[] overloads take raw pixels with no image type argument. The class
 * keeps no fields of its own.
 */
package mcv.facepass;

import mcv.facepass.types.FacePassAddFaceResult;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassPoint2f;
import mcv.facepass.types.FacePassSyncResult;

/**
 * Loads no library itself, so its native methods can run only once a library defining them is
 * loaded, as FacePassNative's static block does.
 */
public class FacePassGroupManageNative {
    public static native boolean createLocalGroup(long facePassHandler, String groupName);

    /**
     * Unlike createLocalGroup and deleteLocalGroup, which return a boolean, this returns an int
     * code from native code.
     */
    public static native int initLocalGroup(long facePassHandler, String groupName);

    public static native boolean deleteLocalGroup(long facePassHandler, String groupName);

    public static native boolean resetDynamicLocalGroup(long facePassHandler, byte[] reserveFaceToken);

    public static native boolean clearAllGroupsAndFaces(long facePassHandler);

    public static native String[] getLocalGroups(long facePassHandler);

    public static native String getSyncRequestData(long facePassHandler);

    public static native FacePassSyncResult handleSyncResultData(long facePassHandler, byte[] syncResultData);

    /**
     * Reads the image fields directly, so a null facePassImage throws NullPointerException in Java
     * before native code is reached.
     */
    public static FacePassAddFaceResult addFace(long facePassHandler, FacePassImage facePassImage) {
        return addFace(facePassHandler,
                facePassImage.image,
                facePassImage.width,
                facePassImage.height,
                facePassImage.facePassImageRotation,
                facePassImage.facePassImageType);
    }

    private static native FacePassAddFaceResult addFace(long facePassHandler, byte[] imageData, int img_width, int img_height, int imgRotation, int imageType);

    /**
     * Takes packed int[] pixels with no image type, so callers holding a typed byte buffer go
     * through the FacePassImage overload instead.
     */
    public static native FacePassAddFaceResult addFace(long facePassHandler, int[] imageData, int img_width, int img_height, int imgRotation);

    public static native boolean deleteFace(long facePassHandler, byte[] faceToken);

    public static native String getFaceImage(long facePassHandler, byte[] faceToken);

    public static native byte[] getFeatureByFaceToken(long facePassHandler, byte[] faceToken);

    public static native boolean bindGroup(long facePassHandler, String groupName, byte[] faceToken);

    public static native boolean unBindGroup(long facePassHandler, String groupName, byte[] faceToken);

    public static native byte[][] getLocalGroupInfo(long facePassHandler, String groupName);

    public static native int getLocalGroupFaceNum(long facePassHandler, String groupName);

    /**
     * Stores a precomputed feature in the face library under the given face token, together with
     * its face image, returning the face token from native code.
     */
    public static native String insertFeature(long facePassHandler, byte[] feature, String faceToken, int[] imageData, int width, int height);

    /**
     * Forwards the image's type along with its pixels, which the public int[] overload below has
     * no argument for.
     */
    public static FacePassExtractFeatureResult extractFeature(long facePassHandler, FacePassImage facePassImage) {
        return extractFeature(facePassHandler,
                facePassImage.image,
                facePassImage.width,
                facePassImage.height,
                facePassImage.facePassImageRotation,
                facePassImage.facePassImageType);
    }

    private static native FacePassExtractFeatureResult extractFeature(long facePassHandler, byte[] imageData, int img_width, int img_height, int imgRotation, int imageType);

    public static native FacePassExtractFeatureResult extractFeature(long facePassHandler, int[] imageData, int img_width, int img_height, int imgRotation);

    /**
     * Uses the same unpacking as extractFeature, passes lDataArray through unchanged as the last
     * argument, and returns a raw byte[] instead of a result object.
     */
    public static byte[] extractFeatureWithLData(long facePassHandler, FacePassImage facePassImage, byte[] lDataArray) {
        return extractFeatureWithLData(facePassHandler,
                facePassImage.image,
                facePassImage.width,
                facePassImage.height,
                facePassImage.facePassImageRotation,
                facePassImage.facePassImageType,
                lDataArray);
    }

    private static native byte[] extractFeatureWithLData(long facePassHandler, byte[] imageData, int img_width, int img_height, int imgRotation, int imageType, byte[] lDataArray);

    public static native byte[] extractFeatureWithLData(long facePassHandler, int[] imageData, int img_width, int img_height, int imgRotation, byte[] lDataArray);

    /**
     * Inserts a feature into a dynamic local group with its update score, given as feature data or
     * as an image with its landmark tags and points, so the points must match the given image.
     */
    public static native boolean insertDynamicLocalGroupFeature(long facePassHandler, boolean forceFlag, String groupName,
                                                                String faceToken, double featureUpdateScore, byte[] featureData, int[] imageData, int img_width, int img_height,
                                                                int imgRotation, int[] landmarkTags, FacePassPoint2f[] landmarkPoints);
}
