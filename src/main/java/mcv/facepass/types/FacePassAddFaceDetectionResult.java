package mcv.facepass.types;

/**
 * Result of addFaceDetect. result 0 means the frame holds a face fit for adding; otherwise it is
 * the reason, and rect is the face found, if any.
 */
public class FacePassAddFaceDetectionResult {
    public int result;
    public FacePassRect rect;
    public float brightness;
    public float deviation;

    public FacePassAddFaceDetectionResult(int result, int left, int top, int right, int bottom, float brightness, float deviation) {
        this.result = result;
        // rect is always built, even when result reports no face, from the corners as given.
        this.rect = new FacePassRect(left, top, right, bottom);
        this.brightness = brightness;
        this.deviation = deviation;
    }
}
