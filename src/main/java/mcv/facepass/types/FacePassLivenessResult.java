/*
 * Holds one liveness verdict from livenessClassify: the face's track id, its score, and whether it
 * passed.
 */
package mcv.facepass.types;

/**
 * Liveness of one face of a message.
 */
public class FacePassLivenessResult {
    public long trackId;
    public float livenessScore;
    public boolean pass;

    public FacePassLivenessResult(long trackId, float livenessScore, boolean pass) {
        this.trackId = trackId;
        this.livenessScore = livenessScore;
        this.pass = pass;
    }
}
