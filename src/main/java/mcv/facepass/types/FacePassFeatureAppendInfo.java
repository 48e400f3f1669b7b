package mcv.facepass.types;

import android.graphics.Bitmap;

/**
 * Optional token and face image kept with a feature by FacePassHandler.insertFeature.
 */
public class FacePassFeatureAppendInfo {
    /**
     * With no info at all, insertFeature makes up a 32-character token instead.
     */
    public String faceToken;
    public Bitmap faceImage;

    public FacePassFeatureAppendInfo(String faceToken, Bitmap faceImage) {
        this.faceToken = faceToken;
        this.faceImage = faceImage;
    }
}
