package mcv.facepass.types;

/**
 * Return type of FacePassGroupManageNative.handleSyncResultData.
 */
public class FacePassSyncResult {
}
