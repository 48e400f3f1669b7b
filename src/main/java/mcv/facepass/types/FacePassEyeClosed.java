/*
 * Holds a valid flag plus one flag per eye, all set by the constructor.
 */
package mcv.facepass.types;

public class FacePassEyeClosed {
    public FacePassEyeClosed(boolean valid, boolean left_eye, boolean right_eye){
        this.valid = valid;
        this.left_eye = left_eye;
        this.right_eye = right_eye;
    }
    public boolean valid;
    public boolean left_eye;
    public boolean right_eye;
}
