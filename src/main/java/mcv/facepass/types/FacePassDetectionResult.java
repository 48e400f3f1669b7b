package mcv.facepass.types;

/**
 * Result of feedFrame: the faces of the frame, and the message that recognize,
 * livenessClassify and getAgeGender take, holding the fit faces.
 */
public class FacePassDetectionResult {
    public FacePassFace[] faceList;
    /**
     * Pass message back unchanged; recognize, livenessClassify and getAgeGender refuse null.
     */
    public byte[] message;

    public FacePassDetectionResult(FacePassFace[] faceList, byte[] message) {
        this.faceList = faceList;
        this.message = message;
    }
}
