/*
 * Checks and activates device authorization through the native license manager. authCheck asks the
 * native layer for its verdict and reduces it to a boolean. authDevice reads serial and key from
 * the certificate text, prepares native licensing for the given model, then runs online
 * activation. It reports the outcome only through the callback, never through a return value.
 */
package mcv.facepass.auth.AuthApi;

import android.content.Context;
import android.util.Log;

import mcv.facepass.FacePassLicenseManagerNative;
import mcv.facepass.types.FacePassModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApi {
    public static final String TAG = "AuthApi";

    /**
     * Receives authDevice's result synchronously, before authDevice returns.
     */
    public interface AuthDeviceCallBack {
        void GetAuthDeviceResult(AuthApplyResponse authApplyResponse);
    }


    /**
     * Zero from the native check means success; any other value becomes false, so the specific
     * code is lost.
     */
    public static boolean authCheck(){
        if(FacePassLicenseManagerNative.CheckMcvSafeAuth() == 0) {
            Log.d(TAG,"mcvsafe auth success >>>");
            return true;
        }else{
            Log.d(TAG,"mcvsafe auth fail >>>");
            return false;
        }
    }

    /**
     * The result starts as success and is overwritten by the first failing step. Each failure
     * calls back and returns. in_cert must be JSON with string fields serial and key, wrapped in
     * one extra character at each end, for example "{""serial"":...}" becomes {"serial":...}.
     */
    public static void authDevice(Context ctx,String in_cert,String in_activateCode, FacePassModel licenseModel,AuthDeviceCallBack callBack) {
        AuthApplyResponse result = new AuthApplyResponse();
        result.errorCode = ErrorCodeConfig.AUTH_SUCCESS;
        result.errorMessage = "AUTH_SUCCESS";
        String url = "";

        // trim()去除首尾空白，replace将成对的双引号还原为单个双引号
        String certCode = in_cert.trim().replace("\"\"","\"");

        // 去掉首尾包裹的字符
        certCode = certCode.substring(1,certCode.length()-1);
        String serial = "";
        String key = "";

        try {
            JSONObject jsonObject = new JSONObject(certCode);
            serial = (String) jsonObject.get("serial");
            key = (String) jsonObject.get("key");
        } catch (JSONException e) {
            result.errorCode = ErrorCodeConfig.INVALID_CERT;
            result.errorMessage = "cert认证文件格式错误: " + e.getMessage();
            Log.e(TAG,e.getMessage());
            callBack.GetAuthDeviceResult(result);
            return;
        }

        try {
            // Preparation must succeed before activation runs. A nonzero native code is copied
            // unchanged into errorCode with a fixed message.
            int ret = FacePassLicenseManagerNative.AuthPrepare(ctx, "mcvsafe", licenseModel);
            if (ret != 0) {
                result.errorCode = ret;
                result.errorMessage = "AUTHPREPARE_ERROR";
                callBack.GetAuthDeviceResult(result);
                return;
            }

            // Activation uses the parsed key and serial plus the caller's activation code. A
            // nonzero code replaces the success values, and the callback fires in either case.
            ret = FacePassLicenseManagerNative.onlineAuthActivated(url,key,serial,in_activateCode, "mcvsafe",false);

            if(ret != 0 ) {
                result.errorCode = ret;
                result.errorMessage = "AUTHACTIVE_ERROR";
            }
            callBack.GetAuthDeviceResult(result);
        } catch (Exception e) {
            result.errorCode = ErrorCodeConfig.SRP_AUTH_APPLY_EXCEPTION;
            result.errorMessage = "申请授权文件失败: " + e.getMessage();
            Log.e(TAG,result.errorMessage);
            callBack.GetAuthDeviceResult(result);
            return;
        }
    }
}
