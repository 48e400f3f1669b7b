/*
 * Checks the validation rules of FacePassConfig and FacePassImage and how FacePassRCAttribute's
 * constructor turns a flag word and codes into enum values. validConfig gives each test a config
 * that passes both config checks; each test then breaks one field at a time and asserts which
 * check reports it. The two checks overlap only in part: isInvalidParams refuses an out-of-range
 * blurThreshold yet accepts an out-of-range smallSearchThreshold that isInvalidThresholdParams
 * refuses.
 */
package mcv.facepass.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mcv.facepass.FacePassException;

/** The checks of FacePassConfig and FacePassImage, and FacePassRCAttribute's flags. */
@RunWith(RobolectricTestRunner.class)
public class FacePassTypesTest {
    /**
     * Gives each test a fresh existing directory, which the root-path check requires.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FacePassConfig validConfig() {
        FacePassConfig config = new FacePassConfig();
        // One byte of data is enough for these checks; the same model object fills all six
        // required slots.
        FacePassModel model = new FacePassModel("model.bin", new byte[1]);
        config.poseBlurModel = model;
        config.searchModel = model;
        config.detectModel = model;
        config.detectRectModel = model;
        config.landmarkModel = model;
        config.livenessModel = model;
        config.fileRootPath = folder.getRoot().getPath();
        return config;
    }

    @Test
    public void thresholdBoundsHoldOnEachSide() {
        FacePassConfig config = validConfig();
        assertFalse(config.isInvalidThresholdParams());
        assertFalse(config.isInvalidParams());
        // 1.0 passes and 1.01 fails, so the blur bound is inclusive at 1.0.
        config.blurThreshold = 1.0f;
        assertFalse(config.isInvalidThresholdParams());
        config.blurThreshold = 1.01f;
        assertTrue(config.isInvalidThresholdParams());
        assertTrue(config.isInvalidParams());
        config.blurThreshold = 0.5f;
        // Each later change comes after the previous field is put back, so each assertTrue is
        // caused by one value: faceMinThreshold -1, nose occlusion 0.29, a null pose threshold,
        // high brightness 60, small search 101.
        config.faceMinThreshold = -1;
        assertTrue(config.isInvalidThresholdParams());
        config.faceMinThreshold = 100;
        config.lmkoccThreshold.nose = 0.29f;
        assertTrue(config.isInvalidThresholdParams());
        config.lmkoccThreshold.nose = 0.5f;
        config.poseThreshold = null;
        assertTrue(config.isInvalidThresholdParams());
        config.poseThreshold = new FacePassPose(35, 35, 35);
        config.highBrightnessThreshold = 60.f;
        assertTrue(config.isInvalidThresholdParams());
        config.highBrightnessThreshold = 210.f;
        config.smallSearchThreshold = 101.f;
        assertTrue(config.isInvalidThresholdParams());
        // Unlike the blur bound at the top of this test, the small-search bound does not make
        // isInvalidParams true.
        assertFalse(config.isInvalidParams());
    }

    @Test
    public void requiredModelsAndRootPathAreChecked() throws Exception {
        FacePassConfig config = validConfig();
        // A fresh config is taken before each removal so exactly one required slot is missing.
        config.landmarkModel = null;
        assertTrue(config.isInvalidParams());
        config = validConfig();
        config.livenessModel = null;
        assertTrue(config.isInvalidParams());
        // The liveness model is required only while livenessEnabled is true.
        config.livenessEnabled = false;
        assertFalse(config.isInvalidParams());
        // An empty path, a plain file and a missing directory are all refused, so the root must be
        // an existing directory.
        config.fileRootPath = "";
        assertTrue(config.isInvalidParams());
        config.fileRootPath = folder.newFile("plain").getPath();
        assertTrue(config.isInvalidParams());
        config.fileRootPath = folder.getRoot().getPath() + "/missing";
        assertTrue(config.isInvalidParams());
    }

    @Test
    public void occlusionModeAsksForItsModels() {
        FacePassConfig config = validConfig();
        FacePassModel model = new FacePassModel("model.bin", new byte[1]);
        // Mode 1 needs rcAttributeModel, mode 3 also needs occlusionFilterModel, mode 2 passes
        // without rcAttributeModel, and mode 5 is refused even with both models present.
        config.rcAttributeAndOcclusionMode = 1;
        assertTrue(config.isInvalidParams());
        config.rcAttributeModel = model;
        assertFalse(config.isInvalidParams());
        config.rcAttributeAndOcclusionMode = 3;
        assertTrue(config.isInvalidParams());
        config.occlusionFilterModel = model;
        assertFalse(config.isInvalidParams());
        config.rcAttributeModel = null;
        config.rcAttributeAndOcclusionMode = 2;
        assertFalse(config.isInvalidParams());
        config.rcAttributeAndOcclusionMode = 5;
        assertTrue(config.isInvalidParams());
    }

    @Test
    public void imageRefusesBadParams() {
        // Null data and zero width share one message; rotation 45 and image type 3 each have their
        // own, and 270 is accepted since that case fails on the type.
        assertRefused(null, 64, 64, 0, 0, "invalid image params");
        assertRefused(new byte[16], 0, 64, 0, 0, "invalid image params");
        assertRefused(new byte[16], 64, 64, 45, 0, "invalid facePassImageRotation");
        assertRefused(new byte[16], 64, 64, 270, 3, "invalid facePassImageType");
    }

    /**
     * Passes only if the constructor throws FacePassException with exactly this message.
     */
    private static void assertRefused(byte[] data, int width, int height, int rotation, int type, String message) {
        try {
            new FacePassImage(data, width, height, rotation, type);
            fail("accepted " + message);
        } catch (FacePassException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void attributeFlagsPickTheValues() {
        // With flag word 0x05 (bits 0 and 2), hair code 2 reads SHORT_HAIR, while the beard and
        // hat arguments give INVALID.
        FacePassRCAttribute attribute = new FacePassRCAttribute(0x05, 2, 1, 9, 0, 0, 0);
        assertEquals(FacePassRCAttribute.FacePassHairType.SHORT_HAIR, attribute.hairType);
        assertEquals(FacePassRCAttribute.FacePassBeardType.INVALID, attribute.beardType);
        assertEquals(FacePassRCAttribute.FacePassHatType.INVALID, attribute.hatType);
        // Flag word 0x38 sets bits 3 to 5; the last three codes 1, 1 and 3 come out as
        // COVER_MOUTH, GLASSES_WITH_DARK_FRAME and BROWN.
        attribute = new FacePassRCAttribute(0x38, 0, 0, 0, 1, 1, 3);
        assertEquals(FacePassRCAttribute.FacePassRespiratorType.COVER_MOUTH, attribute.respiratorType);
        assertEquals(FacePassRCAttribute.FacePassGlassesType.GLASSES_WITH_DARK_FRAME, attribute.glassesType);
        assertEquals(FacePassRCAttribute.FacePassSkinColorType.BROWN, attribute.skinColorType);
    }
}
