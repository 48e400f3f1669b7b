package mcv.facepass;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;

import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassModel;

/**
 * Test helper: a valid config from the test assets, and the statics that tests set and put back.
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
        root.mkdirs();
        config.fileRootPath = root.getPath();
        return config;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
