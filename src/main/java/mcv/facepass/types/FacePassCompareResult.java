package mcv.facepass.types;

/**
 * Result of comparing two faces. result 0 means both frames held a face; the liveness scores are
 * set only when liveness was asked for.
 */
public class FacePassCompareResult {
    public int result;
    /**
     * In the tests the score runs up to 100 for the same face, and is 0 when a frame has no face.
     */
    public float score;
    public float livenessScore1;
    public float livenessScore2;

    public FacePassCompareResult(int result, float score, float livenessScore1, float livenessScore2) {
        this.result = result;
        this.score = score;
        this.livenessScore1 = livenessScore1;
        this.livenessScore2 = livenessScore2;
    }
}
