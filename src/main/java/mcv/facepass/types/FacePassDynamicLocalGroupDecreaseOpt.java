/*
 * Bundles a face token with a length, two byte flags and a score. Only faceToken is public; the
 * other four fields are visible only within mcv.facepass.types.
 */
package mcv.facepass.types;

public class FacePassDynamicLocalGroupDecreaseOpt {
    public String faceToken;
    int token_len;
    byte force_flag;
    byte days_interval;
    float score;

    public FacePassDynamicLocalGroupDecreaseOpt(String faceToken, int token_len, byte force_flag, byte days_interval,float score){
        this.faceToken = faceToken;
        this.token_len = token_len;
        this.force_flag = force_flag;
        this.days_interval = days_interval;
        this.score = score;
    }
}
