/*
 * Walks the start-up sequence an app performs and prints each step's return value rather than
 * asserting it. The SDK is started first; licence preparation, a request for authorization, device
 * activation with a JSON cert and then with a cert that is not JSON, an authorization check and a
 * licence set through FacePassAuth follow. Last, a config is filled with models read from the
 * app's assets, and a handler is created twice: once without a file root and once with a folder
 * under the app's files. Each activation reports through its callback, and each handler is
 * released at once, so nothing is left open.
 */
package mcv.facepass;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mcv.facepass.auth.FacePassAuth;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassModel;

/**
 * The library's example: what an app does to start the SDK, license it and create a handle,
 * printing what each step returns. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class FacePassExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        FacePassHandler.initSDK(context);
        System.out.println("getVersion: " + FacePassHandler.getVersion());

        System.out.println("authPrepare(context, \"licence.lic\"): " + FacePassHandler.authPrepare(context, "licence.lic"));

        FacePassHandler.getAuth("127.0.0.1", "my-api-key", "my-api-secret");
        System.out.println("isAuthorized after getAuth: " + FacePassHandler.isAuthorized());

        // The cert argument is a quoted JSON string; the next call passes text that is not JSON so
        // the printed error code shows how that case is refused.
        FacePassHandler.authDevice(context, "\"{\"serial\":\"SN-0001\",\"key\":\"device-key\"}\"", "activation-code",
                "licence.lic", response -> System.out.println(
                        "authDevice: errorCode " + response.errorCode + " " + response.errorMessage));
        FacePassHandler.authDevice(context, "not a cert", "activation-code", response -> System.out.println(
                "authDevice with a cert that is not JSON: errorCode " + response.errorCode));
        System.out.println("authCheck: " + FacePassHandler.authCheck());

        System.out.println("FacePassAuth.setAuthLicense: " + FacePassAuth.setAuthLicense("bGljZW5jZQ=="));
        System.out.println("FacePassAuth.getAuthContext: " + FacePassAuth.getAuthContext());

        FacePassConfig config = new FacePassConfig();
        // initModel yields null for any asset the app lacks, so missing models reach the config as
        // null fields.
        config.poseBlurModel = FacePassModel.initModel(context.getAssets(), "pose_blur.bin");
        config.searchModel = FacePassModel.initModel(context.getAssets(), "search.bin");
        config.detectModel = FacePassModel.initModel(context.getAssets(), "detect.bin");
        config.detectRectModel = FacePassModel.initModel(context.getAssets(), "detect_rect.bin");
        config.landmarkModel = FacePassModel.initModel(context.getAssets(), "landmark.bin");
        config.livenessModel = FacePassModel.initModel(context.getAssets(), "liveness.bin");
        // The first creation runs with fileRootPath unset and prints whatever the handler says
        // about that; the second points at a folder made just before.
        System.out.println("new FacePassHandler without fileRootPath: " + create(config));
        File root = new File(context.getFilesDir(), "facepass");
        root.mkdirs();
        config.fileRootPath = root.getPath();
        System.out.println("new FacePassHandler: " + create(config));
    }

    /**
     * Creates a handler and releases it at once, turning a FacePassException into its message so
     * the run continues past a refusal.
     */
    private static String create(FacePassConfig config) {
        try {
            new FacePassHandler(config).release();
            return "created";
        } catch (FacePassException e) {
            return e.getMessage();
        }
    }
}
