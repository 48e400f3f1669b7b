/*
 * Callback contract that delivers an authorization error code with its message.
 */
package mcv.facepass.auth.AuthApi;

public interface AuthCallback {
    void onAuthResponse(int errorCode, String errorMsg);
}
