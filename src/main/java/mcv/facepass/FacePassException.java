package mcv.facepass;

/**
 * Thrown by FacePassHandler and the types when an input or the engine state is refused.
 */
public class FacePassException extends Exception {
    /**
     * The message is what callers and tests match on, so keep each wording exact.
     */
    public FacePassException(String message) {
        super(message);
    }
}
