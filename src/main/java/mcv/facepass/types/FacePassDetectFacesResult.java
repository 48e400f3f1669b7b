package mcv.facepass.types;

/**
 * Result of detectFaces; each face carries the lData that compare1xN and
 * extractFeatureWithLData take.
 */
public class FacePassDetectFacesResult {
    /**
     * Holds the caller's array itself, not a copy.
     */
    public FacePassDetectFace[] faceList;

    public FacePassDetectFacesResult(FacePassDetectFace[] faceList) {
        this.faceList = faceList;
    }
}
