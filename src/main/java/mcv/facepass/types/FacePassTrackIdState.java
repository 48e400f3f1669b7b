/*
 * Names three int states, 0, 1 and 2, for a tracking id; the class has no instance members.
 */
package mcv.facepass.types;

public class FacePassTrackIdState {
    ///< 人脸跟踪中，可以继续识别
    public static final int TRACK_ID_RETRY = 0;
    ///< 识别已通过，可以不用再识别
    public static final int TRACK_ID_PASS = 1;
    ///< 识别未通过，需要人脸换了后，能重新识别
    public static final int TRACK_ID_UNPASS = 2;
}
