/*
 * Holds one detected face: its box, head pose, quality scores and the lData bytes, stored exactly
 * as passed.
 */
package mcv.facepass.types;

public class FacePassDetectFace {
    public FacePassRect rect;
    public FacePassPose pose;
    public float blur;
    public float edgefacecomp;
    public float brightness;
    public float deviation;
    public byte[] lData;

    /**
     * The quality argument is stored in blur; there is no separate quality field.
     */
    public FacePassDetectFace(int left, int top, int right, int bottom, float roll, float pitch,
                              float yaw, float quality, float edgefacecomp, float brightness, float deviation, byte[] lData) {
        this.rect = new FacePassRect(left, top, right, bottom);
        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = quality;
        this.edgefacecomp = edgefacecomp;
        this.brightness = brightness;
        this.deviation = deviation;
        this.lData = lData;
    }
}
