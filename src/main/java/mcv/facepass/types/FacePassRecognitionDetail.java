/*
 * Groups three score and threshold pairs, for search, liveness and small search, with an optional
 * rcAttr and dyInfo. Each of the three constructors takes one more argument than the one before
 * it, and any field a constructor leaves out ends up null. Values are stored as given, and no
 * score is compared with its threshold here.
 */
package mcv.facepass.types;

public class FacePassRecognitionDetail {
    ///< 查库分
    public float searchScore;
    ///< 查库阈值
    public float searchThreshold;

    ///< 活体分数
    public float livenessScore;
    ///< 活体阈值
    public float livenessThreshold;

    ///< 小库分
    public float smallSearchScore;
    ///< 小库阈值
    public float smallSearchThreshold;

    ///< 人脸属性
    public FacePassRCAttribute rcAttr;

    ///< 动态分组信息
    public FacePassDynamicLocalGroupInfo dyInfo;

    /**
     * Sets rcAttr to null explicitly and leaves dyInfo at its default null.
     */
    public FacePassRecognitionDetail(float searchScore, float searchThreshold, float livenessScore,
                                   float livenessThreshold, float smallSearchScore, float smallSearchThreshold) {
        this.searchScore = searchScore;
        this.searchThreshold = searchThreshold;

        this.livenessScore = livenessScore;
        this.livenessThreshold = livenessThreshold;

        this.smallSearchScore = smallSearchScore;
        this.smallSearchThreshold = smallSearchThreshold;

        this.rcAttr = null;
    }

    /**
     * The loose-score constructor of FacePassRecognitionResult uses this one, so results built
     * that way carry a null dyInfo.
     */
    public FacePassRecognitionDetail(float searchScore, float searchThreshold, float livenessScore,
                                   float livenessThreshold, float smallSearchScore, float smallSearchThreshold,
                                   FacePassRCAttribute rcAttr) {
        this.searchScore = searchScore;
        this.searchThreshold = searchThreshold;

        this.livenessScore = livenessScore;
        this.livenessThreshold = livenessThreshold;

        this.smallSearchScore = smallSearchScore;
        this.smallSearchThreshold = smallSearchThreshold;

        this.rcAttr = rcAttr;
    }

    /**
     * The only constructor that fills dyInfo. rcAttr and dyInfo are stored as references and are
     * null if the caller passes null.
     */
    public FacePassRecognitionDetail(float searchScore, float searchThreshold, float livenessScore,
                                     float livenessThreshold, float smallSearchScore, float smallSearchThreshold,
                                     FacePassRCAttribute rcAttr, FacePassDynamicLocalGroupInfo dyInfo) {
        this.searchScore = searchScore;
        this.searchThreshold = searchThreshold;

        this.livenessScore = livenessScore;
        this.livenessThreshold = livenessThreshold;

        this.smallSearchScore = smallSearchScore;
        this.smallSearchThreshold = smallSearchThreshold;

        this.rcAttr = rcAttr;
        this.dyInfo = dyInfo;
    }
}
