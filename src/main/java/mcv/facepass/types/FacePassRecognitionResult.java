/*
 * Bundles what is reported for one tracked face: its trackId and faceToken, a FacePassRect, the
 * scores in a FacePassRecognitionDetail, featureData, a state, three error codes and a
 * FacePassImage. The two constructors differ only in how detail is made: the first builds it from
 * seven loose values, and the second takes one ready-made.
 */
package mcv.facepass.types;

public class FacePassRecognitionResult {
    public long trackId;            ///< 人脸的跟踪ID
    public byte[] faceToken;         ///< 被识别人脸的Token

    public FacePassRect rect;   ///< 被识别人脸在图像中的位置
    public FacePassRecognitionDetail detail;
    public byte[] featureData;       ///< 人脸的特征数据

    public int recognitionState;

    ///< 查库失败原因
    public int searchErrorCode;
    ///< 活体识别失败原因
    public int livenessErrorCode;
    ///< 小库查询失败原因
    public int smallSearchErrorCode;

    public FacePassImage image;

    /**
     * Builds detail with the seven-argument FacePassRecognitionDetail constructor, so
     * detail.dyInfo is null here; use the other constructor to carry dyInfo.
     */
    public FacePassRecognitionResult(long trackId, byte[] faceToken,
                                     float searchScore, float searchThreshold,
                                     float livenessScore, float livenessThreshold,
                                     float smallSearchScore, float smallSearchThreshold,
                                     FacePassRCAttribute rcAttr, byte[] featureData,
                                     int recognitionState, int searchErrorCode, int livenessErrorCode,
                                     int smallSearchErrorCode, int x1, int y1, int x2, int y2,
                                     FacePassImage image) {
        this.trackId = trackId;
        this.faceToken = faceToken;

        // Both constructors build rect from x1, y1, x2 and y2, and both keep the byte arrays and
        // image as references.
        this.rect = new FacePassRect(x1, y1, x2, y2);
        this.detail = new FacePassRecognitionDetail(searchScore, searchThreshold, livenessScore,
                livenessThreshold, smallSearchScore, smallSearchThreshold, rcAttr);

        this.featureData = featureData;
        this.recognitionState = recognitionState;
        this.searchErrorCode = searchErrorCode;
        this.livenessErrorCode = livenessErrorCode;
        this.smallSearchErrorCode = smallSearchErrorCode;
        this.image = image;
    }

    public FacePassRecognitionResult(long trackId, byte[] faceToken,
                                     FacePassRecognitionDetail detail, byte[] featureData,
                                     int recognitionState, int searchErrorCode, int livenessErrorCode,
                                     int smallSearchErrorCode, int x1, int y1, int x2, int y2,
                                     FacePassImage image) {
        this.trackId = trackId;
        this.faceToken = faceToken;

        // detail is stored as given and may already hold dyInfo; if the caller passes null, detail
        // is null.
        this.detail = detail;
        this.rect = new FacePassRect(x1, y1, x2, y2);

        this.featureData = featureData;
        this.recognitionState = recognitionState;
        this.searchErrorCode = searchErrorCode;
        this.livenessErrorCode = livenessErrorCode;
        this.smallSearchErrorCode = smallSearchErrorCode;
        this.image = image;
    }
}
