package mcv.facepass.types;

/**
 * Occlusion flags are meaningful only when valid is true; when valid is false, treat the other
 * three as unset.
 */
public class FacePassLmkOccStatus {
    public boolean valid;       /// 结果是否有效
    public boolean eyeocc;      ///< 眼睛位置遮挡，遮挡 true  不遮挡 false
    public boolean noseocc;     ///< 鼻子位置遮挡，遮挡 true  不遮挡 false
    public boolean mouthocc;    ///< 嘴巴位置遮挡，遮挡 true  不遮挡 false

    public FacePassLmkOccStatus(boolean valid, boolean eyeocc, boolean noseocc, boolean mouthocc) {
        this.valid = valid;
        this.eyeocc = eyeocc;
        this.noseocc = noseocc;
        this.mouthocc = mouthocc;
    }
}
