/*
 * Holds input for a group entry named by groupName and token, taken from one of two sources: a
 * Bitmap with its FacePassLandmarkMap, or raw featureData bytes. Each constructor sets one source
 * and sets the other to null.
 */
package mcv.facepass.types;

import android.graphics.Bitmap;

public class FacePassInsertDynamicGroupData {
    public String groupName;
    public String token;
    public double featureUpdateScore;
    public boolean forceFlag;
    public byte[] featureData;
    public Bitmap faceImage;
    public FacePassLandmarkMap landmark;

    public FacePassInsertDynamicGroupData(String groupName, String token, double featureUpdateScore,
                                          Bitmap faceImage, FacePassLandmarkMap landmark) {
        this.groupName = groupName;
        this.token = token;
        this.featureUpdateScore = featureUpdateScore;
        // forceFlag is fixed to true on the Bitmap path; only the featureData constructor lets the
        // caller choose it.
        this.forceFlag = true;

        this.faceImage = faceImage;
        this.landmark = landmark;

        this.featureData = null;
    }

    public FacePassInsertDynamicGroupData(String groupName, String token, double featureUpdateScore,
                                          boolean forceFlag, byte[] featureData) {
        this.groupName = groupName;
        this.token = token;
        this.featureUpdateScore = featureUpdateScore;
        this.forceFlag = forceFlag;

        this.faceImage = null;
        this.landmark = null;

        this.featureData = featureData;
    }
}
