/*
 * Plain integer error codes for the authorization flow, with no behavior. AuthApi itself uses
 * AUTH_SUCCESS, INVALID_CERT and SRP_AUTH_APPLY_EXCEPTION. Codes returned by the native calls are
 * copied through unchanged, so a response code can come from any group here.
 */
package mcv.facepass.auth.AuthApi;

public class ErrorCodeConfig {

    /**
     * HASP_STATUS_OK and AUTH_SUCCESS share the value 0, so zero reads as success under either
     * group.
     */
    public final static int HASP_STATUS_OK = 0;
    public final static int HASP_TOO_MANY_KEYS = 37;
    public final static int HASP_INV_FORMAT = 15;
    public final static int HASP_INV_SCOPE = 36;
    public final static int HASP_UPDATE_ALREADY_ADDED = 65;
    public final static int HASP_UPDATE_TOO_NEW = 55;
    public final static int HASP_SECURE_STORE_ID_MISMATCH = 78;
    public final static int PRODUCT_INIT_ERROR = 138;

    public final static int AUTH_SUCCESS = 0;
    public final static int INVALID_CERT = 401;
    public final static int LICENSE_BAD_NETWORK = 403;
    public final static int CUSTOMIZE_GET_DEVICE_INFO_ERROR = 61000;
    public final static int INVALID_AUTH_FILE = 51000;
    public final static int HTTPS_REQUEST_ERROR = 71000;
    public final static int SRP_AUTH_APPLY_EXCEPTION = 71002;
    public final static int MACERR = 256;
    public final static int FINGERERR = 257;
    public final static int PLAINTEXTERR = 258;
    public final static int GROUPERR = 259;
    public final static int PLATFORMERR = 260;
    public final static int DECODEERR = 261;
    public final static int PKGNAMEERR = 262;
    /**
     * These are hexadecimal: 0x200 to 0x204 equal 512 to 516, above the decimal run 256 to 262, so
     * the two groups do not overlap.
     */
    public final static int MCVSAFEFINGERERR = 0x200;
    public final static int MCVSAFELICENSEERR = 0x201;
    public final static int NETWORKERR = 0x202;
    public final static int MCVSAFECHECK = 0x203;
    public final static int MCVSAFEV2CSAVEERR = 0x204;
    /**
     * 0x500 and 0x501 equal 1280 and 1281.
     */
    public final static  int INTERNAL_ERROR = 0x500;
    public final static  int OTHERERR = 0x501;
}
