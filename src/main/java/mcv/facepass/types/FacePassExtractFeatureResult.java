/*
 * Holds the outcome of extracting features for one face: a result code, the feature bytes, the
 * face box, pose and quality scores. Both constructors set the same fields except lmkoccsta, which
 * only the second sets. Their parameter orders differ, so arguments must match the constructor
 * being called.
 */
package mcv.facepass.types;

public class FacePassExtractFeatureResult {
    public int result;
    public byte[] featureData;
    public FacePassRect rect;
    public FacePassPose pose;
    public float blur;
    public float brightness;
    public float deviation;
    public float landmarkscore;
    public float edgefacecomp;

    public FacePassLmkOccStatus lmkoccsta;

    /**
     * Here result, landmarkscore and edgefacecomp come before the feature bytes; lmkoccsta stays
     * null.
     */
    public FacePassExtractFeatureResult(int result, float landmarkscore,float edgefacecomp,byte[] feature, int left, int top, int right, int bottom,
                                        float roll, float pitch, float yaw, float blur, float brightness, float deviation) {
        this.result = result;
        this.featureData = feature;
        this.rect = new FacePassRect(left, top, right, bottom);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
        this.landmarkscore = landmarkscore;
        this.edgefacecomp = edgefacecomp;
    }

    /**
     * Here landmarkscore and edgefacecomp follow deviation, and the occlusion status is stored as
     * well.
     */
    public FacePassExtractFeatureResult(int result, byte[] feature, int left, int top, int right, int bottom,
                                        float roll, float pitch, float yaw, float blur, float brightness, float deviation,float landmarkscore,
                                        float edgefacecomp, FacePassLmkOccStatus lmkoccsta) {
        this.result = result;
        this.featureData = feature;
        this.rect = new FacePassRect(left, top, right, bottom);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
        this.lmkoccsta = lmkoccsta;
        this.landmarkscore = landmarkscore;
        this.edgefacecomp = edgefacecomp;
    }
}
