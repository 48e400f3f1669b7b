/*
 * Wraps a raw image buffer with its size, rotation and type, plus optional face data such as rect,
 * pose and scores. Each of the three constructors runs the same checks first: width and height
 * above zero and a non-null buffer, then rotation found in rotations, then type found in types. It
 * throws FacePassException on the first failure, before any field is set. The first two
 * constructors leave rect, rect_ex and pose null and every score 0, while the third fills them
 * all.
 */
package mcv.facepass.types;

import mcv.facepass.FacePassException;

public class FacePassImage {
    public byte[] image;
    public int width;
    public int height;
    public FacePassRect rect;
    public FacePassRect rect_ex;
    public FacePassPose pose;
    public float blur;
    public float brightness;
    public float brightness_std;
    public float edgefacecomp;
    public int facePassImageRotation;
    public int facePassImageType;
    public long trackId;
    public FacePassRCAttribute rcAttr;
    public FacePassLmkOccStatus lmkoccsta;
    public FacePassEyeClosed eye_closed;

    /**
     * Allowed rotation values. checkRotation accepts only exact matches, so 45 or -90 is rejected.
     */
    private final static int[] rotations = {
            0, 90, 180, 270
    };

    /**
     * Allowed type values, checked the same way by checkType; adding a type means adding it here.
     */
    private final static int [] types = {
            0,
            1,
            2,
    };

    /**
     * Linear scan that stops at the first match. For 180 it returns true at index 2; for 360 it
     * finds nothing and returns false.
     */
    private boolean checkRotation(int facePassImageRotation) {
        boolean rotation_valid = false;
        for (int i=0; i<rotations.length; i++) {
            if (rotations[i] == facePassImageRotation) {
                rotation_valid = true;
                break;
            }
        }
        return rotation_valid;
    }

    private boolean checkType(int facePassImageType) {
        boolean type_valid = false;
        for (int i=0; i<types.length; i++) {
            if (types[i] == facePassImageType) {
                type_valid = true;
                break;
            }
        }
        return type_valid;
    }

    public FacePassImage(byte[] image, int width, int height, int facePassImageRotation, int facePassImageType) throws FacePassException {
        // The order of checks decides the message: a null image with a bad rotation still reports
        // invalid image params, because this test runs first.
        if (width <= 0 || height <=0 || image == null) {
            throw new FacePassException("invalid image params");
        }

        if (!checkRotation(facePassImageRotation)) {
            throw new FacePassException("invalid facePassImageRotation");
        }

        if (!checkType(facePassImageType)) {
            throw new FacePassException("invalid facePassImageType");
        }

        this.image = image;
        this.width = width;
        this.height = height;
        this.facePassImageRotation = facePassImageRotation;
        this.facePassImageType = facePassImageType;
        // trackId is 0 in this constructor; the next constructor is the same except that it takes
        // trackId from the caller.
        this.trackId = 0;
        this.rcAttr = null;
        this.eye_closed = null;
    }

    public FacePassImage(byte[] image, int width, int height, int facePassImageRotation, int facePassImageType, long trackId) throws FacePassException {
        if (width <= 0 || height <=0 || image == null) {
            throw new FacePassException("invalid image params");
        }

        if (!checkRotation(facePassImageRotation)) {
            throw new FacePassException("invalid facePassImageRotation");
        }

        if (!checkType(facePassImageType)) {
            throw new FacePassException("invalid facePassImageType");
        }

        this.image = image;
        this.width = width;
        this.height = height;
        this.facePassImageRotation = facePassImageRotation;
        this.facePassImageType = facePassImageType;
        this.trackId = trackId;
        this.rcAttr = null;
        this.eye_closed = null;
    }

    public FacePassImage(byte[] image, int width, int height,
                         int facePassImageRotation, int facePassImageType,
                         int x1, int y1, int x2, int y2, float roll, float pitch, float yaw,
                         float blur, float edgefacecomp, float brightness,
                         float brightness_std, long trackId, FacePassRCAttribute rcAttr,
                         FacePassLmkOccStatus lmkoccsta, FacePassEyeClosed eye_closed,
                         int x1_ex, int y1_ex, int x2_ex, int y2_ex) throws FacePassException {
        if (width <= 0 || height <=0 || image == null) {
            throw new FacePassException("invalid image params");
        }

        if (!checkRotation(facePassImageRotation)) {
            throw new FacePassException("invalid facePassImageRotation");
        }

        if (!checkType(facePassImageType)) {
            throw new FacePassException("invalid facePassImageType");
        }

        this.image = image;
        this.width = width;
        this.height = height;
        this.facePassImageRotation = facePassImageRotation;
        this.facePassImageType = facePassImageType;
        this.lmkoccsta = lmkoccsta;

        // rect and rect_ex are built from two separate corner sets, x1..y2 and x1_ex..y2_ex, and
        // neither is compared with width or height.
        this.rect = new FacePassRect(x1, y1, x2, y2);
        this.rect_ex = new FacePassRect(x1_ex, y1_ex, x2_ex, y2_ex);

        this.pose = new FacePassPose(roll, pitch, yaw);
        this.blur = blur;
        this.brightness = brightness;
        this.brightness_std = brightness_std;
        this.edgefacecomp = edgefacecomp;
        this.trackId = trackId;
        this.rcAttr = rcAttr;
        this.eye_closed = eye_closed;
    }
}
