/*
 * Carries the data for one detected face: a tracking id, a FacePassRect and FacePassPose, and a
 * set of score and attribute values. Five constructors fill growing subsets of the public fields.
 * The first takes ready-made rect and pose objects, while the rest build them from corner
 * coordinates and from roll, pitch and yaw. Any field a constructor does not assign keeps the Java
 * default, so a float reads 0.0f, the int error code reads 0 and an object field is null.
 */
package mcv.facepass.types;

public class FacePassFace {
    public long trackId;
    public FacePassRect rect;
    public FacePassPose pose;
    public float blur;
    public float rectscore;          ///< 人脸检测器检测分
    public float landmarkscore;      ///< 人脸关键点分数
    public float edgefacecomp;       ///< edge face comp score
    public FacePassRCAttribute rcAttr;
    public FacePassLmkOccStatus lmkoccsta;
    public float smile;///<说明：真实微笑的概率
    public FacePassEyeClosed eyeclosed;
    public int facePassFeedFrameErrorCode;
    public float brightness;

    /**
     * Stores the given rect and pose references as they are, while every other constructor builds
     * new ones; the error code, the scores and brightness stay 0, and lmkoccsta stays null.
     */
    public FacePassFace(long trackId, FacePassRect rect, FacePassPose pose, float blur) {
        this.trackId = trackId;
        this.rect = rect;
        this.pose = pose;
        this.blur = blur;
        this.rcAttr = null;
        this.smile = 0.0f;
        this.eyeclosed = null;
    }

    public FacePassFace(long trackId, int x1, int y1, int x2, int y2, float roll, float pitch, float yaw, float blur) {
        this.trackId = trackId;
        this.rect = new FacePassRect(x1, y1, x2, y2);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.rcAttr = null;
        this.smile = 0.0f;
        this.eyeclosed = null;
    }

    /**
     * Adds smile and the frame error code; edgefacecomp, rectscore, landmarkscore and brightness
     * stay 0.
     */
    public FacePassFace(long trackId, int x1, int y1, int x2, int y2, float roll, float pitch, float yaw, float blur,
                        float smile, int facePassFeedFrameErrorCode) {
        this.trackId = trackId;
        this.rect = new FacePassRect(x1, y1, x2, y2);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.rcAttr = null;
        this.smile = smile;
        this.lmkoccsta = null;
        this.facePassFeedFrameErrorCode = facePassFeedFrameErrorCode;
        this.eyeclosed = null;
    }

    /**
     * Sets every score except brightness, which stays 0. Here lmkoccsta comes before the error
     * code, while the last constructor takes it after rcAttr, so arguments cannot be moved between
     * the two by position.
     */
    public FacePassFace(long trackId, int x1, int y1, int x2, int y2, float roll, float pitch, float yaw, float blur,
                        float edgefacecomp, float rectscore, float landmarkscore, float smile,
                        FacePassLmkOccStatus lmkoccsta, int facePassFeedFrameErrorCode, FacePassEyeClosed eyeclosed) {
        this.trackId = trackId;
        this.rect = new FacePassRect(x1, y1, x2, y2);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.edgefacecomp = edgefacecomp;
        this.rectscore = rectscore;
        this.landmarkscore = landmarkscore;
        this.rcAttr = null;
        this.smile = smile;
        this.lmkoccsta = lmkoccsta;
        this.facePassFeedFrameErrorCode = facePassFeedFrameErrorCode;
        this.eyeclosed = eyeclosed;
    }

    /**
     * The only constructor that stores a caller's rcAttr and brightness; all the others set rcAttr
     * to null.
     */
    public FacePassFace(long trackId, int x1, int y1, int x2, int y2, float roll, float pitch, float yaw, float blur,
        float edgefacecomp, float rectscore, float landmarkscore, float smile,
        int facePassFeedFrameErrorCode, FacePassRCAttribute rcAttr, FacePassLmkOccStatus lmkoccsta,
        FacePassEyeClosed eyeclosed, float brightness) {
        this.trackId = trackId;
        this.rect = new FacePassRect(x1, y1, x2, y2);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.rcAttr = rcAttr;
        this.edgefacecomp = edgefacecomp;
        this.landmarkscore = landmarkscore;
        this.rectscore = rectscore;
        this.smile = smile;
        this.lmkoccsta = lmkoccsta;
        this.facePassFeedFrameErrorCode = facePassFeedFrameErrorCode;
        this.eyeclosed = eyeclosed;
        this.brightness = brightness;
    }
}
