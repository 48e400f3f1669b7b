/*
 * Outcome record for authDevice, which fills only errorCode and errorMessage.
 */
package mcv.facepass.auth.AuthApi;

public class AuthApplyResponse {
    public int errorCode;
    public String errorMessage;
    public Boolean count;
}
