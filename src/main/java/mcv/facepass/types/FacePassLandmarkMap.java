package mcv.facepass.types;

/**
 * Landmark points with their tags; count and score are kept as given.
 */
public class FacePassLandmarkMap {
    public int[] tags;
    public FacePassPoint2f[] points;
    /**
     * count is stored as given; the tests keep it equal to points.length.
     */
    public int count;
    public float score;

    public FacePassLandmarkMap(int[] tags, FacePassPoint2f[] points, int count, float score) {
        this.tags = tags;
        this.points = points;
        this.count = count;
        this.score = score;
    }
}
