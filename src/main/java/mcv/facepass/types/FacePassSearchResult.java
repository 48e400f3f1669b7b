package mcv.facepass.types;

/**
 * One face of a group found by compare1xN or search, with its score.
 */
public class FacePassSearchResult {
    public byte[] faceToken;
    /**
     * The tests expect the best match first in the returned array.
     */
    public float searchScore;

    public FacePassSearchResult(byte[] faceToken, float searchScore) {
        this.faceToken = faceToken;
        this.searchScore = searchScore;
    }
}
