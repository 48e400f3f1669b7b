package mcv.facepass;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassModel;

/**
 * Test helper: a valid config from the test assets, the statics that tests set and put back, a
 * handler behind the licence gate, and frames with a bright shape on a dark ground.
 */
final class Gate {
    private Gate() {
    }

    static FacePassConfig config(Context context, File root) {
        FacePassConfig config = new FacePassConfig();
        config.poseBlurModel = FacePassModel.initModel(context.getAssets(), "pose_blur.bin");
        config.searchModel = FacePassModel.initModel(context.getAssets(), "search.bin");
        config.detectModel = FacePassModel.initModel(context.getAssets(), "detect.bin");
        config.detectRectModel = FacePassModel.initModel(context.getAssets(), "detect_rect.bin");
        config.landmarkModel = FacePassModel.initModel(context.getAssets(), "landmark.bin");
        config.livenessModel = FacePassModel.initModel(context.getAssets(), "liveness.bin");
        // The config check refuses a missing root or a plain file, so the directory must exist.
        root.mkdirs();
        config.fileRootPath = root.getPath();
        return config;
    }

    /**
     * A FacePassHandler on a handle of its own, behind the licence gate: the constructor, which
     * the stand-in's refusal stops, is not run. release() ends it.
     */
    static FacePassHandler open(Context context, File root) throws Exception {
        FacePassHandler.initSDK(context);
        FacePassConfig config = config(context, root);
        config.faceMinThreshold = 10;
        // The handle lives in the static field, so any instance sees it.
        setStatic(FacePassHandler.class, "nativeHandle", FacePassNative.initHandle(config));
        // allocateInstance makes the object without running a constructor, so the licence check in
        // it never runs. Instance fields keep their default values.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return (FacePassHandler) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(FacePassHandler.class);
    }

    static final int DISC = 0;
    static final int SQUARE = 1;
    static final int HOLE = 2;

    /**
     * ARGB pixels of a 64x64 frame of gray 20 with a shape of gray 200 in a size x size box: a
     * DISC, a SQUARE, or a square with a HOLE (a disc of gray 100) in it; size 0, a plain frame.
     */
    static int[] frame(int left, int top, int size, int shape) {
        int[] argb = new int[64 * 64];
        // Distances are taken from the box centre to pixel centres (the 0.5). For left 10 and size
        // 20, r is 10 and the centre is 20; pixel 19 gives dx = -0.5.
        float r = size / 2f;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                float dx = x + 0.5f - left - r;
                float dy = y + 0.5f - top - r;
                boolean inBox = x >= left && x < left + size && y >= top && y < top + size;
                boolean inDisc = dx * dx + dy * dy <= r * r;
                // Outside the box, or outside the disc for DISC, is 20; inside the disc for HOLE
                // is 100; the rest is 200.
                int gray = !inBox || (shape == DISC && !inDisc) ? 20 : shape == HOLE && inDisc ? 100 : 200;
                // The multiply puts the gray into R, G and B alike: 200 gives 0xffc8c8c8.
                argb[y * 64 + x] = 0xff000000 | gray * 0x10101;
            }
        }
        return argb;
    }

    static Bitmap bitmap(int[] argb) {
        return Bitmap.createBitmap(argb, 64, 64, Bitmap.Config.ARGB_8888);
    }

    /** The same frame as one gray byte a pixel. */
    static byte[] gray(int[] argb) {
        byte[] gray = new byte[argb.length];
        for (int k = 0; k < argb.length; k++) {
            // The cast keeps the blue byte, which equals the gray. Grays above 127 turn negative
            // as a signed byte: 200 becomes -56.
            gray[k] = (byte) argb[k];
        }
        return gray;
    }

    /** lData of a box, as detectFaces gives it. */
    static byte[] lData(int left, int top, int right, int bottom) {
        // A ByteBuffer starts big-endian, so the order must be set before the four ints go in.
        return ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()).putInt(left).putInt(top).putInt(right).putInt(bottom).array();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
