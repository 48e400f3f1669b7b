/*
 * Holds six values about a dynamic local group lookup, all set by the single constructor. The
 * fields stay public and can be changed afterwards.
 */
package mcv.facepass.types;

public class FacePassDynamicLocalGroupInfo {
    public boolean enabled;
    public boolean recall;
    public boolean update;
    public float updateScore;
    public float oriSearchScore;
    public int dyUsageState;

    public FacePassDynamicLocalGroupInfo(boolean enabled, boolean recall,boolean update,float updateScore,float oriSearchScore,int dyUsageState){
        this.enabled = enabled;
        this.recall = recall;
        this.update = update;
        this.updateScore = updateScore;
        this.oriSearchScore = oriSearchScore;
        this.dyUsageState = dyUsageState;
    }
}
