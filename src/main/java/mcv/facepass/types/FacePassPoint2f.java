package mcv.facepass.types;

/**
 * A landmark point in pixels.
 */
public class FacePassPoint2f {
    /**
     * In the tests points fall inside the face crop, 0 to under 40.
     */
    public float x;
    public float y;

    public FacePassPoint2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
