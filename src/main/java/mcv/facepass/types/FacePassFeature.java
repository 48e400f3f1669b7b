package mcv.facepass.types;

/**
 * A feature, with the token it is reported under, for recognize(FacePassFeature[], ...).
 */
public class FacePassFeature {
    public byte[] featureData;
    /**
     * Both arrays are held by reference, not copied.
     */
    public byte[] faceToken;

    public FacePassFeature(byte[] featureData, byte[] faceToken) {
        this.featureData = featureData;
        this.faceToken = faceToken;
    }
}
