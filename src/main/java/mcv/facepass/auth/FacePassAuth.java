/*
 * Reports and sets up licensing through FacePassLicenseManagerNative, returning FacePassAuthType
 * codes. authPrepare sets a static flag that getAuth requires and that getAuthStatus checks once
 * the chip and safe-auth checks fail. getAuth runs online activation on a new thread and only logs
 * the outcome.
 */
package mcv.facepass.auth;

import android.content.Context;
import android.util.Log;

import mcv.facepass.FacePassLicenseManagerNative;
import mcv.facepass.types.FacePassModel;

public class FacePassAuth {
    private static final String DEBUG_TAG = "FacePassAuth";
    // 引用sdk接口返回值，表示操作成功
    private static final int MG_RETCODE_OK = 0;
    // sdkMajorVersion
    private static String version = "McvFacePass " + "2.0.0A";
    private static String url = "/sdk/v3/auth";

    public static final int FacePassAuth_DURATION_30DAYS = 30;
    public static final int FacePassAuth_DURATION_36500DAYS = 36500;

    /**
     * Written only by authPrepare, and true only when AuthPrepare returned 0; a later failed call
     * sets it back to false.
     */
    private static boolean isAuthPrepared = false;

    public static int getAuthStatus() {

        // The hardware checks return before the prepare flag is read, so chip or safe
        // authorization is reported even if authPrepare was never called.
        if (FacePassLicenseManagerNative.CheckChipAuth() == 0) {
            Log.d(DEBUG_TAG, "chip auth success >>>");
            return FacePassAuthType.HARD_AUTH;
        }
        if (FacePassLicenseManagerNative.CheckMcvSafeAuth() == 0) {
            Log.d(DEBUG_TAG, "mcvsafe auth success >>>");
            return FacePassAuthType.MCVSAFE_AUTH;
        }
        if (!isAuthPrepared) {
            Log.e(DEBUG_TAG, "mcvface authPrepare first or auth-prepared not well-done>>>");
            return FacePassAuthType.NO_PREPARE_AUTH;
        }

        // The value is scaled by 1000 to compare with currentTimeMillis; for example 5,000 becomes
        // 5,000,000 ms, and any current time above 4,999,000 ms, or a zero expiry, gives NO_AUTH.
        long expiretime = FacePassLicenseManagerNative.getExpireTime() * 1000;
        if (expiretime == 0 || System.currentTimeMillis() + 1000 > expiretime) {
            Log.e(DEBUG_TAG, "mcvface auth fail >>>");
            return FacePassAuthType.NO_AUTH;
        }
        Log.d(DEBUG_TAG, "mcvface auth success >>>");
        return FacePassAuthType.FACEPPLUS_AUTH;
    }

    public static boolean authPrepare(Context context, FacePassModel licensemodel) {
        isAuthPrepared = FacePassLicenseManagerNative.AuthPrepare(context, "mcvface", licensemodel) == 0 ? true : false;
        return isAuthPrepared;
    }

    public static void getAuth(final String ip, final String apiKey, final String apiSecret, final boolean isTestKey) {
        if (!isAuthPrepared) {
            Log.e(DEBUG_TAG, "mcvface authPrepare first or auth-prepared not well-done>>>");
            return;
        }

        // getAuth returns before activation finishes, and the status code is only logged, so
        // nothing reaches the caller.
        new Thread() {
            @Override
            public void run() {
                Log.d(DEBUG_TAG, "mcvface online activated >>>");
                int license_status = FacePassLicenseManagerNative.onlineAuthActivated(ip, apiKey, apiSecret, "", "mcvface", isTestKey);
                if (license_status == 0) {
                    Log.d(DEBUG_TAG, "mcvface auth success");
                } else {
                    Log.e(DEBUG_TAG, "mcvface auth fail : " + license_status);
                }
            }
        }.start();
    }

    public static String getAuthContext() {
        return FacePassLicenseManagerNative.getLicenseContext();
    }

    /**
     * 激活设备
     *
     * @param lic 字符串
     */
    public static int setAuthLicense(String lic) {
        return FacePassLicenseManagerNative.setLicense(lic);
    }


}
