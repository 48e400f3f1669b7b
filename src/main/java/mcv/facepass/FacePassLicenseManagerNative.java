/*
 * Declares native licensing calls as static methods with no Java-side state: initialisation,
 * reading the license context, setting a license key, online activation, reading the expiry time,
 * two separate authorization checks and a preparation step.
 */
package mcv.facepass;

import android.content.Context;

import mcv.facepass.types.FacePassModel;

public class FacePassLicenseManagerNative {

    public static native int Init();

    public static native String getLicenseContext();

    public static native int setLicense(String licenseKeyInBase64);

    public static native int onlineAuthActivated(String server_url, String key, String secret, String uuid, String product_tag, boolean isDebug);

    public static native long getExpireTime();

    public static native int CheckChipAuth();

    public static native int CheckMcvSafeAuth();

    public static native int AuthPrepare(Context context, String identity, FacePassModel model);
}
