/*
 * Collects the settings for a face pipeline: numeric thresholds, the models to load, feature
 * switches and a working directory. Callers usually start from the no-argument constructor's
 * defaults, adjust the public fields, then call isInvalidParams before use. That method
 * range-checks the thresholds, requires the models each enabled feature or mode needs, and
 * requires fileRootPath to be a readable, writable directory. isInvalidThresholdParams runs only
 * the range checks. isInvalidParams also rewrites two private GPU flags from the model names, so
 * calling it changes state.
 */
package mcv.facepass.types;

import android.text.TextUtils;

import java.io.File;

public class FacePassConfig {

    /**
     * Allowed range is 0 to 512 inclusive; the default constructor sets 100.
     */
    public int faceMinThreshold;
    /**
     * Must be non-null, and roll, pitch and yaw must each lie within 0 to 90.
     */
    public FacePassPose poseThreshold;
    /**
     * Must be non-null; eye and mouth must lie in 0.25 to 1, and nose in 0.3 to 1.
     */
    public FacePassLmkOcc lmkoccThreshold;
    public float blurThreshold;
    public float landmarkThreshold;
    public float edgefacecompThreshold;
    /**
     * Low must not exceed high, and both must lie within 0 to 255. brightnessSTDThresholdLow must
     * lie between 0 and brightnessSTDThreshold, which is capped at 255.
     */
    public float lowBrightnessThreshold;
    public float highBrightnessThreshold;
    public float brightnessSTDThreshold;
    public float brightnessSTDThresholdLow;
    /**
     * livenessThreshold is range-checked (0 to 100) when either livenessEnabled or
     * rgbIrLivenessEnabled is set, so both modes share it. livenessGaThreshold is checked only
     * when rgbIrGaLivenessEnabled is set.
     */
    public float livenessThreshold;
    public float livenessGaThreshold;
    /**
     * Uses a 0 to 100 scale, the same as smallSearchThreshold.
     */
    public float searchThreshold;
    public float facerectThreshold;
    /**
     * isInvalidParams rejects negative values.
     */
    public int retryCount = 2;

    /**
     * Every model defaults to null. isInvalidParams always requires poseBlurModel, searchModel,
     * detectModel, detectRectModel and landmarkModel, and requires the others only when their
     * switch or mode asks for them.
     */
    public FacePassModel poseBlurModel = null;
    public FacePassModel livenessModel = null;
    /**
     * Shared by both GPU liveness paths: a GPU-named livenessModel or rgbIrLivenessModel counts as
     * GPU only when this cache is set.
     */
    public FacePassModel livenessGPUCache = null;
    public FacePassModel rgbIrLivenessModel = null;
    public FacePassModel rgbIrLivenessGpuModel = null;
    public FacePassModel rgbIrGaLivenessModel = null;
    public FacePassModel rgbIrGaLivenessGpuModel = null;
    public FacePassModel searchModel = null;
    public FacePassModel detectModel = null;
    public FacePassModel detectRectModel = null;
    public FacePassModel landmarkModel = null;
    public FacePassModel smileModel = null;
    public FacePassModel ageGenderModel = null;
    public FacePassModel occlusionFilterModel = null;
    public FacePassModel rcAttributeModel = null;
    public FacePassModel eyeocModel = null;
    public FacePassModel smallSearchModel = null;

    /**
     * Liveness is on by default, so a default config also needs livenessModel before
     * isInvalidParams passes.
     */
    public boolean livenessEnabled = true;
    public boolean rgbIrLivenessEnabled = false;
    public boolean rgbIrLivenessGpuEnabled = false;
    public boolean rgbIrGaLivenessEnabled = false;
    public boolean rgbIrGaLivenessGpuEnabled = false;
    public boolean smileEnabled = false;
    public boolean ageGenderEnabled = false;
    public boolean maxFaceEnabled = false;
    public boolean dynamicLocalGroupEnabled = false;

    /**
     * Not set by callers; isInvalidParams recomputes both flags from the model names and
     * livenessGPUCache.
     */
    private boolean livenessGPUEnabled = false;
    private boolean rgbIRLivenessGPUEnabled = false;
    public boolean eyeocEnabled = false;
    public boolean smallSearchEnabled = false;
    /**
     * A null or empty path makes isInvalidParams return true before any other check.
     */
    public String fileRootPath = null;
    public int detectMode = 0;
    /**
     * Chooses which models are required: 0 neither, 1 rcAttributeModel, 2 occlusionFilterModel, 3
     * or 4 both. Values outside 0 to 4 are invalid.
     */
    public int rcAttributeAndOcclusionMode = 0;
    public float smallSearchThreshold;

    /**
     * Returns true if any range check fails, without looking at models or the path. The defaults
     * pass, for example low brightness 70 is at most high 210, both lie within 0 to 255, and std
     * low 10 is at most std 80.
     */
    public boolean isInvalidThresholdParams() {
        return (faceMinThreshold < 0 || faceMinThreshold > 512)
            || (blurThreshold > 1.f || blurThreshold < 0.f)
            || (searchThreshold > 100.f || searchThreshold < 0.f)
            || (livenessEnabled && (livenessThreshold > 100.f || livenessThreshold < 0.f))
            || (rgbIrLivenessEnabled && (livenessThreshold > 100.f || livenessThreshold < 0.f))
            || (rgbIrGaLivenessEnabled && (livenessGaThreshold > 100.f || livenessGaThreshold < 0.f))
            || (poseThreshold == null || poseThreshold.yaw < 0.f || poseThreshold.yaw > 90.f || poseThreshold.pitch < 0.f || poseThreshold.pitch > 90.f || poseThreshold.roll < 0.f || poseThreshold.roll > 90.f)
            || (lmkoccThreshold == null || lmkoccThreshold.eye < 0.25f || lmkoccThreshold.eye > 1.f || lmkoccThreshold.nose < 0.3f || lmkoccThreshold.nose > 1.f || lmkoccThreshold.mouth < 0.25f || lmkoccThreshold.mouth > 1.f)
            || (edgefacecompThreshold < 0.f || edgefacecompThreshold > 1.f)
            || (facerectThreshold < 0.f || facerectThreshold > 1.f)
            || (highBrightnessThreshold < lowBrightnessThreshold || lowBrightnessThreshold > 255.f || lowBrightnessThreshold < 0.f || highBrightnessThreshold > 255.f || highBrightnessThreshold < 0.f)
            || (brightnessSTDThreshold > 255.f || brightnessSTDThreshold < 0.f || brightnessSTDThresholdLow > brightnessSTDThreshold || brightnessSTDThresholdLow < 0.f)
            || (landmarkThreshold < 0.f || landmarkThreshold > 1.f)
            || (smallSearchThreshold > 100.f || smallSearchThreshold < 0.f)
        ;
    }

    public boolean isInvalidParams() {
        // Matches the name case-insensitively: a model named liveness_gpu with a non-null
        // livenessGPUCache sets the flag true, and without the cache the flag becomes false. A
        // null model leaves the previous flag value in place.
        if (livenessModel != null) {
            livenessGPUEnabled = livenessModel.modelName.toUpperCase().contains("GPU") && livenessGPUCache != null;
        }
        if (rgbIrLivenessModel != null) {
            rgbIRLivenessGPUEnabled = rgbIrLivenessModel.modelName.toUpperCase().contains("GPU") && livenessGPUCache != null;
        }
        // Checked before the File is built, so a null path never reaches the File constructor.
        if (TextUtils.isEmpty(fileRootPath)) {
            return true;
        }
        File file = new File(fileRootPath);
        // The process must be able to both read and write the directory.
        boolean fileValidFlag = file.isDirectory() && file.canRead() && file.canWrite();
        // Repeats the ranges from isInvalidThresholdParams except smallSearchThreshold. It then
        // adds retryCount, the model needed by each switch and mode, and the directory check. Any
        // single failure makes the whole config invalid.
        return           (faceMinThreshold < 0 || faceMinThreshold > 512)
                || (blurThreshold > 1.f || blurThreshold < 0.f)
                || (searchThreshold > 100.f || searchThreshold < 0.f)
                || (livenessEnabled && (livenessThreshold > 100.f || livenessThreshold < 0.f))
                || (rgbIrLivenessEnabled && (livenessThreshold > 100.f || livenessThreshold < 0.f))
                || (rgbIrGaLivenessEnabled && (livenessGaThreshold > 100.f || livenessGaThreshold < 0.f))
                || (poseThreshold == null || poseThreshold.yaw < 0.f || poseThreshold.yaw > 90.f || poseThreshold.pitch < 0.f || poseThreshold.pitch > 90.f || poseThreshold.roll < 0.f || poseThreshold.roll > 90.f)
                || (lmkoccThreshold == null || lmkoccThreshold.eye < 0.25f || lmkoccThreshold.eye > 1.f || lmkoccThreshold.nose < 0.3f || lmkoccThreshold.nose > 1.f || lmkoccThreshold.mouth < 0.25f || lmkoccThreshold.mouth > 1.f)
                || (edgefacecompThreshold < 0.f || edgefacecompThreshold > 1.f)
                || (facerectThreshold < 0.f || facerectThreshold > 1.f)
                || (highBrightnessThreshold < lowBrightnessThreshold || lowBrightnessThreshold > 255.f || lowBrightnessThreshold < 0.f || highBrightnessThreshold > 255.f || highBrightnessThreshold < 0.f)
                || (brightnessSTDThreshold > 255.f || brightnessSTDThreshold < 0.f || brightnessSTDThresholdLow > brightnessSTDThreshold || brightnessSTDThresholdLow < 0.f)
                || (landmarkThreshold < 0.f || landmarkThreshold > 1.f)
                || retryCount < 0
                || poseBlurModel == null
                || searchModel == null
                || detectModel == null
                || detectRectModel == null
                || landmarkModel == null
                || (smileEnabled && smileModel == null)
                || (livenessEnabled && livenessModel == null)
                || (rgbIrLivenessEnabled &&  rgbIrLivenessModel == null)
                || (livenessGPUEnabled && livenessGPUCache == null)
                || (rgbIRLivenessGPUEnabled && livenessGPUCache == null)
                || (ageGenderEnabled && ageGenderModel == null)
                || (rcAttributeAndOcclusionMode < 0 || rcAttributeAndOcclusionMode > 4)
                || (rcAttributeAndOcclusionMode == 1 && rcAttributeModel ==null)
                || (rcAttributeAndOcclusionMode == 2 && occlusionFilterModel == null)
                || ((rcAttributeAndOcclusionMode == 3 || rcAttributeAndOcclusionMode == 4)&& (occlusionFilterModel == null || rcAttributeModel ==null))
                || (eyeocEnabled && null == eyeocModel)
                || (smallSearchEnabled && null == smallSearchModel)
                || !fileValidFlag
        ;
    }

    /**
     * Resets the field-initializer values and adds the numeric defaults. fileRootPath stays null,
     * so a path and the required models must be supplied before isInvalidParams returns false.
     */
    public FacePassConfig() {
        poseBlurModel = null;
        livenessModel = null;
        livenessGPUCache = null;
        rgbIrLivenessModel = null;
        rgbIrLivenessGpuModel = null;
        rgbIrGaLivenessModel = null;
        rgbIrGaLivenessGpuModel = null;
        searchModel = null;
        detectModel = null;
        detectRectModel = null;
        landmarkModel = null;
        smileModel = null;
        ageGenderModel = null;
        occlusionFilterModel = null;
        rcAttributeModel = null;
        eyeocModel = null;
        smallSearchModel = null;

        livenessEnabled = true;
        rgbIrLivenessEnabled = false;
        rgbIrLivenessGpuEnabled = false;
        rgbIrGaLivenessEnabled = false;
        rgbIrGaLivenessGpuEnabled = false;
        smileEnabled = false;
        maxFaceEnabled = false;
        livenessGPUEnabled = false;
        rgbIRLivenessGPUEnabled = false;
        ageGenderEnabled = false;
        eyeocEnabled = false;
        smallSearchEnabled = false;

        searchThreshold = 76.f;
        livenessThreshold = 80.f;
        livenessGaThreshold = 85.f;
        faceMinThreshold = 100;
        retryCount = 2;
        fileRootPath = null;
        detectMode = 0;
        rcAttributeAndOcclusionMode = 0;

        poseThreshold = new FacePassPose(35, 35, 35);
        // Each default sits just above its lower bound of 0.25 or 0.3 in the occlusion check.
        lmkoccThreshold = new FacePassLmkOcc(0.250001f, 0.300001f, 0.250001f);
        blurThreshold = 0.5f;
        landmarkThreshold = 0.7f;
        facerectThreshold = 0.3f;
        lowBrightnessThreshold = 70.f;
        highBrightnessThreshold = 210.f;
        brightnessSTDThreshold = 80.f;
        brightnessSTDThresholdLow = 10.f;
        edgefacecompThreshold = 0.75f;
        smallSearchThreshold = 60.f;
    }

    /**
     * Sets only the detection quality thresholds. Unpassed fields keep Java defaults, not the
     * no-argument defaults: searchThreshold, livenessThreshold, facerectThreshold and
     * smallSearchThreshold are 0. The field initializers still give retryCount 2 and
     * livenessEnabled true.
     */
    public FacePassConfig(int faceMinThreshold,
                          float roll,
                          float pitch,
                          float yaw,
                          float eye,
                          float nose,
                          float mouth,
                          float blurThreshold,
                          float landmarkThreshold,
                          float lowBrightnessThreshold,
                          float highBrightnessThreshold,
                          float brightnessSTDThreshold,
                          float brightnessSTDThresholdLow,
                          float edgefacecompThreshold) {
        this.faceMinThreshold = faceMinThreshold;
        poseThreshold = new FacePassPose(roll, pitch, yaw);
        lmkoccThreshold = new FacePassLmkOcc(eye, nose, mouth);
        this.blurThreshold = blurThreshold;
        this.landmarkThreshold = landmarkThreshold;
        this.edgefacecompThreshold = edgefacecompThreshold;
        this.lowBrightnessThreshold = lowBrightnessThreshold;
        this.highBrightnessThreshold = highBrightnessThreshold;
        this.brightnessSTDThreshold = brightnessSTDThreshold;
        this.brightnessSTDThresholdLow = brightnessSTDThresholdLow;
    }
}
