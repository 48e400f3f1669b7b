/*
 * Plain holder of the roll, pitch and yaw angles of one head pose.
 */
package mcv.facepass.types;

/**
 * Head pose angles in degrees.
 */
public class FacePassPose {
    public float roll;
    public float pitch;
    public float yaw;

    public FacePassPose(float roll, float pitch, float yaw) {
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
    }
}
