package mcv.facepass.types;

/**
 * A face box in pixels of the (turned) frame; right and bottom are exclusive.
 */
public class FacePassRect {
    public int left;
    public int top;
    /**
     * Right and bottom lie past the box: a 40-pixel face at 12,10 gives 52,50.
     */
    public int right;
    public int bottom;

    public FacePassRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
