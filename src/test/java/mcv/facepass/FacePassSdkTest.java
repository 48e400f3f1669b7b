/*
 * Drives the static entry points of FacePassHandler and FacePassAuth under Robolectric and checks
 * SDK start, licence preparation and the online, device and offline licence paths, each of which
 * is refused. startSdk runs initSDK before each test, and forgetPrepare clears isAuthPrepared by
 * reflection afterwards, so one test's preparation does not carry into the next. The last test
 * builds a real config through Gate and tells from the exception message which constructor check
 * refused it.
 */
package mcv.facepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mcv.facepass.auth.AuthApi.AuthApplyResponse;
import mcv.facepass.auth.AuthApi.ErrorCodeConfig;
import mcv.facepass.auth.FacePassAuth;
import mcv.facepass.auth.FacePassAuthType;
import mcv.facepass.types.FacePassConfig;

/** Jobs 1 to 6: the SDK start, licensing, and the licence gate of the handle. */
@RunWith(RobolectricTestRunner.class)
public class FacePassSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the static calls are open unless a test closes them itself.
     */
    @Before
    public void startSdk() {
        FacePassHandler.initSDK(context);
    }

    /**
     * Needed because onlineLicenceIsRefused expects NO_AUTH_PREPARE-free state, NO_PREPARE_AUTH,
     * at its start.
     */
    @After
    public void forgetPrepare() throws Exception {
        Gate.setStatic(FacePassAuth.class, "isAuthPrepared", false);
    }

    @Test
    public void initSdkOpensTheStaticCalls() throws Exception {
        // Clearing isInitialized undoes the @Before call, so the first authPrepare shows the
        // refusal that comes before initSDK.
        Gate.setStatic(FacePassHandler.class, "isInitialized", false);
        assertFalse(FacePassHandler.authPrepare(context));
        FacePassHandler.initSDK(context);
        assertTrue(FacePassHandler.authPrepare(context));
        assertFalse(FacePassHandler.getVersion().isEmpty());
    }

    @Test
    public void authPrepareHandsTheLicenceAssetToTheEngine() {
        // Naming a licence asset puts its name into the auth context; the one-argument overload
        // then builds a context without it.
        assertTrue(FacePassHandler.authPrepare(context, "licence.lic"));
        assertTrue(FacePassAuth.getAuthContext().contains("licence.lic"));
        assertTrue(FacePassHandler.authPrepare(context));
        assertFalse(FacePassAuth.getAuthContext().contains("licence.lic"));
    }

    @Test
    public void onlineLicenceIsRefused() throws Exception {
        assertEquals(FacePassAuthType.NO_PREPARE_AUTH, FacePassAuth.getAuthStatus());
        FacePassHandler.authPrepare(context, "licence.lic");
        // Both getAuth overloads are tried; neither lifts the status above NO_AUTH.
        FacePassHandler.getAuth("127.0.0.1", "key", "secret");
        FacePassHandler.getAuth("127.0.0.1", "key", "secret", true);
        assertEquals(FacePassAuthType.NO_AUTH, FacePassAuth.getAuthStatus());
        assertFalse(FacePassHandler.isAuthorized());
        assertFalse(FacePassHandler.isAvailable());
    }

    @Test
    public void authDeviceReportsThroughItsCallback() {
        List<AuthApplyResponse> answers = new ArrayList<>();
        // Both answers arrive through the callback before the size check, so the callback runs
        // synchronously.
        FacePassHandler.authDevice(context, "\"{\"serial\":\"S1\",\"key\":\"K1\"}\"", "code", "licence.lic", answers::add);
        FacePassHandler.authDevice(context, "[not json]", "code", answers::add);
        assertEquals(2, answers.size());
        assertNotEquals(0, answers.get(0).errorCode);
        assertEquals("AUTHACTIVE_ERROR", answers.get(0).errorMessage);
        // Text that is not JSON maps to INVALID_CERT, while the first call fails with a non-zero
        // code and the active-error message.
        assertEquals(ErrorCodeConfig.INVALID_CERT, answers.get(1).errorCode);
        assertFalse(FacePassHandler.authCheck());
    }

    @Test
    public void offlineLicenceIsRefused() {
        // A non-zero return means setAuthLicense refused the licence.
        assertNotEquals(0, FacePassAuth.setAuthLicense("bGljZW5jZQ=="));
        FacePassHandler.authPrepare(context, "licence.lic");
        assertTrue(FacePassAuth.getAuthContext().contains("mcvface"));
    }

    @Test
    public void handlerChecksTheConfigThenTheLicence() {
        // Every model comes from test assets and the folder exists, so only the licence check can
        // refuse.
        FacePassConfig config = Gate.config(context, new File(context.getFilesDir(), "faces"));
        assertEquals("need initSDK first or auth", construct(config));
        // With the root path cleared the config message wins, so the config is checked before the
        // licence.
        config.fileRootPath = null;
        assertEquals("config is invalid!", construct(config));
    }

    private static String construct(FacePassConfig config) {
        try {
            new FacePassHandler(config);
            fail("the licence gate let a handle through");
            return null;
        } catch (FacePassException e) {
            return e.getMessage();
        }
    }
}
