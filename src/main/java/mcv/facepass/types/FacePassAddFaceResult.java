/*
 * Holds the outcome of adding one face: a result code, an opaque face token, the face box and,
 * depending on the constructor, pose and quality scores. Four constructors fill progressively more
 * fields. Anything a constructor leaves unset keeps its Java default, so pose and lmkoccsta may be
 * null and the float scores 0.
 */
package mcv.facepass.types;

public class FacePassAddFaceResult {
    public int result;
    public byte[] faceToken;
    public FacePassRect facePassRect;
    public FacePassPose pose;
    public float blur;
    public float brightness;
    public float deviation;
    public float edgefacecomp;
    public float landmarkscore;
    public FacePassLmkOccStatus lmkoccsta;

    /**
     * Takes a ready-built FacePassRect plus a landmark score; pose stays null and every other
     * score stays 0.
     */
    public FacePassAddFaceResult(byte[] faceToken, int result, float landmarkscore,FacePassRect facePassRect) {
        this.result = result;
        this.faceToken = faceToken;
        this.facePassRect = facePassRect;
        this.landmarkscore = landmarkscore;
    }

    /**
     * Minimal form with only result, token and box; landmarkscore stays 0 and pose stays null.
     */
    public FacePassAddFaceResult(byte[] faceToken, int result, int left, int top, int right, int bottom) {
        this.result = result;
        this.faceToken = faceToken;
        this.facePassRect = new FacePassRect(left, top, right, bottom);
    }

    public FacePassAddFaceResult(byte[] faceToken, int result, int left, int top, int right, int bottom,
                                 float roll, float pitch, float yaw, float blur, float brightness, float deviation) {
        this.result = result;
        this.faceToken = faceToken;
        this.facePassRect = new FacePassRect(left, top, right, bottom);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
    }

    /**
     * The only constructor that sets edgefacecomp and lmkoccsta, and it also fills landmarkscore
     * and pose.
     */
    public FacePassAddFaceResult(byte[] faceToken, int result, int left, int top, int right, int bottom,
                                 float roll, float pitch, float yaw, float blur, float brightness, float deviation,float landmarkScore,float edgefacecomp,
                                 FacePassLmkOccStatus lmkoccsta) {
        this.result = result;
        this.faceToken = faceToken;
        this.facePassRect = new FacePassRect(left, top, right, bottom);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
        this.landmarkscore = landmarkScore;
        this.edgefacecomp = edgefacecomp;

        this.lmkoccsta = lmkoccsta;
    }
}
