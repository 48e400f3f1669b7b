/*
 * Pairs an update timestamp, kept as a String, with its score; the constructor sets both.
 */
package mcv.facepass.types;

public class FacePassDynamicLocalGroupUpdateInfo {
    public String update_timestamp;
    public float update_score;
    public FacePassDynamicLocalGroupUpdateInfo(String update_timestamp, float update_score){
        this.update_timestamp = update_timestamp;
        this.update_score = update_score;
    }
}
