/*
 * Checks the handler's face library on a fresh engine opened in a temporary folder before each
 * test and released after it. It covers features taken from bitmaps, gray images and landmark
 * boxes, faces and features stored under 32-byte tokens, and groups, including whether they
 * outlive a release and reopen. It also covers the recognition and add-face settings, shutdown,
 * and the exact message of every refusal for bad sizes, rotations, names and tokens. assertMessage
 * is the shared helper, also imported by the other test classes, that runs one call and requires a
 * FacePassException carrying a given message.
 */
package mcv.facepass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import mcv.facepass.types.FacePassAddFaceResult;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassFeatureAppendInfo;
import mcv.facepass.types.FacePassImage;

/** Jobs 11, 12, 13 and 15: features, the face library, groups, and the engine's settings and end. */
@RunWith(RobolectricTestRunner.class)
public class FacePassLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private FacePassHandler handler;
    /**
     * disc and square are drawn at different places and sizes so their features differ; plain has
     * size 0 and holds no face, giving a nonzero result wherever one is checked.
     */
    private final Bitmap disc = Gate.bitmap(Gate.frame(12, 10, 40, Gate.DISC));
    private final Bitmap square = Gate.bitmap(Gate.frame(8, 8, 30, Gate.SQUARE));
    private final Bitmap plain = Gate.bitmap(Gate.frame(0, 0, 0, Gate.SQUARE));

    @Before
    public void open() throws Exception {
        handler = Gate.open(context, folder.getRoot());
    }

    @After
    public void release() {
        handler.release();
    }

    @Test
    public void extractFeature() throws Exception {
        FacePassExtractFeatureResult result = handler.extractFeature(disc);
        assertEquals(0, result.result);
        assertEquals(256, result.featureData.length);
        // The same disc frame as a 64 by 64 gray FacePassImage must give a feature identical to
        // the bitmap's, tying the two input routes together.
        FacePassImage gray = new FacePassImage(Gate.gray(Gate.frame(12, 10, 40, Gate.DISC)), 64, 64, 0, 0);
        assertArrayEquals(result.featureData, handler.extractFeature(gray).featureData);
        assertFalse(Arrays.equals(result.featureData, handler.extractFeature(square, 0).featureData));
        assertNotEquals(0, handler.extractFeature(plain).result);
        // A box rebuilt from the detected rect reproduces the feature exactly, while a box at 0,0
        // to 40,40 misses the face and gives a different one.
        byte[] box = Gate.lData(result.rect.left, result.rect.top, result.rect.right, result.rect.bottom);
        assertArrayEquals(result.featureData, handler.extractFeatureWithLData(disc, box));
        assertArrayEquals(result.featureData, handler.extractFeatureWithLData(gray, box));
        assertFalse(Arrays.equals(result.featureData, handler.extractFeatureWithLData(disc, 0, Gate.lData(0, 0, 40, 40))));
        assertFalse(handler.getFeatureVersion().isEmpty());
    }

    @Test
    public void keepFaces() throws Exception {
        FacePassAddFaceResult first = handler.addFace(disc);
        FacePassAddFaceResult second = handler.addFace(new FacePassImage(Gate.gray(Gate.frame(8, 8, 30, Gate.SQUARE)), 64, 64, 0, 0));
        assertEquals(0, first.result);
        assertEquals(32, first.faceToken.length);
        assertFalse(Arrays.equals(first.faceToken, second.faceToken));
        assertArrayEquals(handler.extractFeature(disc).featureData, handler.getFeatureByFaceToken(first.faceToken));
        assertArrayEquals(handler.extractFeature(square).featureData, handler.getFeatureByFaceToken(second.faceToken));
        // The stored face image is the 40 by 40 face crop, not the 64-wide frame.
        Bitmap image = handler.getFaceImage(first.faceToken);
        assertEquals(40, image.getWidth());
        assertEquals(40, image.getHeight());
        assertTrue(new File(handler.getFaceImagePath(second.faceToken)).isFile());

        // With no append info a 32-character token is made up; with info the given token is used
        // as is, and its stored image is the whole 64-wide bitmap.
        String inserted = handler.insertFeature(new byte[256], null);
        assertEquals(32, inserted.length());
        assertEquals("kept_token", handler.insertFeature(new byte[256], new FacePassFeatureAppendInfo("kept_token", disc)));
        assertEquals(64, handler.getFaceImage("kept_token".getBytes()).getWidth());

        assertTrue(handler.deleteFace(first.faceToken));
        // Once the face is deleted, fetching its image throws.
        assertMessage("Face Image is not exist!", () -> handler.getFaceImage(first.faceToken));
        // A frame without a face yields a nonzero result and no token.
        FacePassAddFaceResult none = handler.addFace(plain, 90);
        assertNotEquals(0, none.result);
        assertNull(none.faceToken);
    }

    @Test
    public void keepGroups() throws Exception {
        byte[] first = handler.addFace(disc).faceToken;
        byte[] second = handler.addFace(square).faceToken;
        assertTrue(handler.createLocalGroup("staff_1"));
        // Creating an existing group returns false rather than throwing, as does binding into a
        // group that does not exist.
        assertFalse(handler.createLocalGroup("staff_1"));
        assertTrue(handler.bindGroup("staff_1", first));
        assertTrue(handler.bindGroup("staff_1", second));
        assertFalse(handler.bindGroup("nobody", first));
        assertEquals(2, handler.getLocalGroupFaceNum("staff_1"));
        byte[][] tokens = handler.getLocalGroupInfo("staff_1");
        assertEquals(2, tokens.length);
        // getLocalGroupInfo does not fix the order, so either order of the two tokens is accepted.
        assertTrue(Arrays.equals(first, tokens[0]) ? Arrays.equals(second, tokens[1]) : Arrays.equals(first, tokens[1]));
        assertTrue(handler.unBindGroup("staff_1", second));
        assertEquals(1, handler.getLocalGroupFaceNum("staff_1"));
        // initLocalGroup returns the group's face count, 1 after the unbind, and 0 for visitors,
        // which the next line then lists, so an absent group is created.
        assertEquals(1, handler.initLocalGroup("staff_1"));
        assertEquals(0, handler.initLocalGroup("visitors"));
        assertEquals(Arrays.asList("staff_1", "visitors"), Arrays.asList(handler.getLocalGroups()));

        // After fsync, release and reopen on the same folder, the groups, the one binding and even
        // the unbound square face's feature are all still there.
        handler.fsyncLocalGroups();
        handler.release();
        handler = Gate.open(context, folder.getRoot());
        assertEquals(Arrays.asList("staff_1", "visitors"), Arrays.asList(handler.getLocalGroups()));
        assertArrayEquals(new byte[][]{first}, handler.getLocalGroupInfo("staff_1"));
        assertArrayEquals(handler.extractFeature(square).featureData, handler.getFeatureByFaceToken(second));

        assertTrue(handler.deleteLocalGroup("visitors"));
        assertEquals(Arrays.asList("staff_1"), Arrays.asList(handler.getLocalGroups()));
        // The image path is read before clearing so the check can show the file on disk is removed
        // along with groups and features.
        String image = handler.getFaceImagePath(first);
        assertTrue(handler.clearAllGroupsAndFaces());
        assertEquals(0, handler.getLocalGroups().length);
        assertNull(handler.getFeatureByFaceToken(first));
        assertFalse(new File(image).exists());
    }

    @Test
    public void tuneAndEnd() throws Exception {
        // Changing the recognition config leaves the add-face config's own faceMinThreshold at 10.
        FacePassConfig config = handler.getConfig();
        config.searchThreshold = 88;
        config.faceMinThreshold = 20;
        assertTrue(handler.setConfig(config));
        assertEquals(88, handler.getConfig().searchThreshold, 0);
        assertEquals(20, handler.getConfig().faceMinThreshold);
        assertEquals(10, handler.getAddFaceConfig().faceMinThreshold);
        config.blurThreshold = 1.5f;
        // A blurThreshold of 1.5 makes setConfig throw instead of returning false.
        assertMessage("config is invalid!", () -> handler.setConfig(config));

        FacePassConfig addConfig = handler.getAddFaceConfig();
        // With an add-face minimum of 60, the 40-pixel disc face is too small to add.
        addConfig.faceMinThreshold = 60;
        assertTrue(handler.setAddFaceConfig(addConfig));
        assertNotEquals(0, handler.addFace(disc).result);

        assertTrue(handler.setIRConfig(1, 0, 1, 0, 0.5));
        handler.reset();
        FacePassHandler.setAffinity(1);
        assertTrue(ShadowLog.getLogsForTag("FacePassHandler").stream().anyMatch(log -> log.msg.equals("set affinity success")));
        // A mask with one bit per processor, for example 15 with four processors, gives the calls
        // back every core after the single-core mask of 1.
        FacePassHandler.setAffinity((1 << Runtime.getRuntime().availableProcessors()) - 1);

        // After release every call throws; a new handle is opened so the teardown releases a live
        // one.
        handler.release();
        assertMessage("nativeHandle is null!", () -> handler.getConfig());
        assertMessage("nativeHandle is null!", () -> handler.addFace(disc));
        handler = Gate.open(context, folder.getRoot());
    }

    @Test
    public void bitmapEntryPointsCheckSizeAndRotation() {
        // One side of 49 pixels is enough for a bitmap to be refused, whatever the call or
        // rotation.
        Bitmap small = Bitmap.createBitmap(64, 49, Bitmap.Config.ARGB_8888);
        assertMessage("input BMPImage is small!", () -> handler.addFace(small));
        assertMessage("input BMPImage is small!", () -> handler.extractFeature(small, 270));
        assertMessage("input BMPImage is small!", () -> handler.extractFeatureWithLData(small, new byte[16]));
        // Rotations such as 45 and -90 are refused on the bitmap entry points.
        assertMessage("unsupported rotation!", () -> handler.addFace(disc, 45));
        assertMessage("unsupported rotation!", () -> handler.extractFeatureWithLData(disc, -90, new byte[16]));
        assertMessage("input BMPImage is null!", () -> handler.extractFeature((Bitmap) null));
    }

    @Test
    public void insertFeatureTakesTheKnownSizes() throws Exception {
        // Each of these six sizes round-trips as zero bytes through insert and lookup by the
        // returned token; 257 bytes is refused.
        for (int size : new int[]{256, 280, 512, 536, 2048, 2072}) {
            assertArrayEquals(new byte[size], handler.getFeatureByFaceToken(handler.insertFeature(new byte[size], null).getBytes()));
        }
        assertMessage("featureData size is no support", () -> handler.insertFeature(new byte[257], null));
        assertMessage("input featureData is null", () -> handler.insertFeature(null, null));
    }

    @Test
    public void groupNamesFollowTheRule() throws Exception {
        // Four characters with a hyphen and underscore pass, as do 16 letters and digits; the
        // 3-character name, the dot, the 17-character name and the non-ASCII name fail for both
        // create and init.
        assertTrue(handler.createLocalGroup("ab-_"));
        assertTrue(handler.createLocalGroup("A1234567890bcdef"));
        for (String name : new String[]{"abc", "a.bc", "A1234567890bcdefg", "名字名字"}) {
            assertMessage("group name format invalid", () -> handler.createLocalGroup(name));
            assertMessage("group name format invalid", () -> handler.initLocalGroup(name));
        }
        // An empty or null name gets its own message, while deleting a badly formed name returns
        // false instead of throwing.
        assertMessage("group name is null", () -> handler.createLocalGroup(""));
        assertMessage("group name is null", () -> handler.deleteLocalGroup(null));
        assertFalse(handler.deleteLocalGroup("a.b"));
    }

    @Test
    public void tokensAndGroupsMustBeGiven() {
        // An empty array and null give the same message for each token-taking call, as do an empty
        // and null group name.
        assertMessage("faceToken is null!", () -> handler.deleteFace(new byte[0]));
        assertMessage("faceToken is null!", () -> handler.getFaceImage(null));
        assertMessage("faceToken is null!", () -> handler.getFaceImagePath(new byte[0]));
        assertMessage("faceToken is null!", () -> handler.getFeatureByFaceToken(null));
        assertMessage("faceToken is null!", () -> handler.unBindGroup("staff_1", new byte[0]));
        assertMessage("groupName is empty!", () -> handler.bindGroup("", new byte[1]));
        assertMessage("groupName is empty!", () -> handler.getLocalGroupInfo(null));
        assertMessage("groupName is empty!", () -> handler.getLocalGroupFaceNum(""));
    }

    /**
     * Lets a lambda throw checked exceptions so any handler call can be passed to assertMessage.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Fails when the call returns normally; any exception other than FacePassException is wrapped
     * in an AssertionError, so a wrong exception type fails instead of passing unnoticed.
     */
    static void assertMessage(String message, Call call) {
        try {
            call.run();
            fail("no FacePassException: " + message);
        } catch (FacePassException e) {
            assertEquals(message, e.getMessage());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
