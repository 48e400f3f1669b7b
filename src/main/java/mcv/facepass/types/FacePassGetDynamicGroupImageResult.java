/*
 * Pairs a FacePassLandmarkMap with the byte array jpgData; the second constructor builds the map
 * from its four parts instead of taking one ready-made.
 */
package mcv.facepass.types;

public class FacePassGetDynamicGroupImageResult {
    public FacePassLandmarkMap landmark;
    public byte[] jpgData;
    public FacePassGetDynamicGroupImageResult(FacePassLandmarkMap landmark, byte[] jpgData) {
        this.landmark = landmark;
        this.jpgData = jpgData;
    }

    /**
     * jpgData is kept as a reference, so later changes the caller makes to that array show through
     * this object.
     */
    public FacePassGetDynamicGroupImageResult(int[] landmarkPointTag, FacePassPoint2f[] landmarkPointLocation,
                                              int landmarkPointCount, float pfScore, byte[] jpgData) {
        this.landmark = new FacePassLandmarkMap(landmarkPointTag, landmarkPointLocation, landmarkPointCount, pfScore);
        this.jpgData = jpgData;
    }
}
