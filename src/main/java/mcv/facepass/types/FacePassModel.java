package mcv.facepass.types;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A model file of the app's assets, handed to the engine by FacePassConfig and authPrepare.
 */
public class FacePassModel {
    public String modelName;
    public byte[] modelData;

    public FacePassModel(String modelName, byte[] modelData) {
        this.modelName = modelName;
        this.modelData = modelData;
    }

    /**
     * Reads the named asset; null when the app has no such asset.
     */
    public static FacePassModel initModel(AssetManager assetManager, String modelName) {
        try (InputStream in = assetManager.open(modelName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Each chunk of up to 8192 bytes is appended until read stops, so a 20000-byte asset
            // takes three reads.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new FacePassModel(modelName, out.toByteArray());
        } catch (IOException e) {
            // Any read failure yields null, not only a missing asset, so check before use.
            return null;
        }
    }
}
