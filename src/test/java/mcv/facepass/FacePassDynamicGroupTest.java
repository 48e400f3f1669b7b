/*
 * Exercises the dynamic local group, where extra data stored under a face token lets recognition
 * recall that face beyond its enrolled feature. Before each test a fresh handler is opened on a
 * temporary folder, the dynamic group is switched on through the config, and two faces are
 * enrolled and bound to staff_1. The feature of the hole image is then taken for later inserts.
 * The hole image serves as the probe: recognition must still name the disc face, and the dynamic
 * detail of that match is what the tests inspect. Inserts, queries, score decreases and resets all
 * share the one handler, so the order of steps within a test matters.
 */
package mcv.facepass;

import static mcv.facepass.FacePassLibraryTest.assertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassDynamicLocalGroupInfo;
import mcv.facepass.types.FacePassGetDynamicGroupImageResult;
import mcv.facepass.types.FacePassInsertDynamicGroupData;
import mcv.facepass.types.FacePassLandmarkMap;
import mcv.facepass.types.FacePassPoint2f;
import mcv.facepass.types.FacePassRecognitionResult;

/** Job 14: the dynamic local group. */
@RunWith(RobolectricTestRunner.class)
public class FacePassDynamicGroupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FacePassHandler handler;
    private final Bitmap disc = Gate.bitmap(Gate.frame(12, 10, 40, Gate.DISC));
    /**
     * The hole frame is not enrolled; recognizeHole expects it to be matched to the disc token, so
     * any dynamic data it carries comes from inserts made under that token.
     */
    private final Bitmap hole = Gate.bitmap(Gate.frame(12, 10, 40, Gate.HOLE));
    private String discToken;
    private String squareToken;
    /**
     * Feature of the hole image, inserted as dynamic data for the disc token so that a later probe
     * with the hole frame can be recalled through it.
     */
    private byte[] holeFeature;

    @Before
    public void open() throws Exception {
        handler = Gate.open(RuntimeEnvironment.getApplication(), folder.getRoot());
        FacePassConfig config = handler.getConfig();
        // The flag reaches the engine only through setConfig, and both are done before any face is
        // enrolled.
        config.dynamicLocalGroupEnabled = true;
        handler.setConfig(config);
        handler.createLocalGroup("staff_1");
        // Tokens are kept as Strings because the insert record, query and decrease calls take
        // String tokens; bindGroup gets them back as bytes.
        discToken = new String(handler.addFace(disc).faceToken);
        squareToken = new String(handler.addFace(Gate.bitmap(Gate.frame(8, 8, 30, Gate.SQUARE))).faceToken);
        handler.bindGroup("staff_1", discToken.getBytes());
        handler.bindGroup("staff_1", squareToken.getBytes());
        holeFeature = handler.extractFeature(hole).featureData;
    }

    @After
    public void release() {
        handler.release();
    }

    /**
     * Feeds the hole frame at rotation 0, recognizes its message in staff_1, requires the first
     * result to be the disc face, and returns that match's dynamic-group detail.
     */
    private FacePassDynamicLocalGroupInfo recognizeHole() throws FacePassException {
        FacePassRecognitionResult result = handler.recognize("staff_1", handler.feedFrame(hole, 0).message)[0];
        assertEquals(discToken, new String(result.faceToken));
        return result.detail.dyInfo;
    }

    @Test
    public void keepDynamicFeatures() throws Exception {
        // No dynamic recall has happened yet, so there is no stored match image.
        assertNull(handler.getDynamicGroupImage());
        assertTrue(handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", discToken, 80, true, holeFeature)));
        // A second insert for the same token carrying 70 where 80 is stored is refused, and the
        // next line shows the stored score is still 80.
        assertFalse(handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", discToken, 70, false, new byte[256])));
        assertEquals(80, handler.queryDynamicLocalGroupInfo(discToken).update_score, 0);
        assertFalse(handler.queryDynamicLocalGroupInfo(discToken).update_timestamp.isEmpty());

        FacePassDynamicLocalGroupInfo info = recognizeHole();
        // The match came through the dynamic feature: the update score is the 80 inserted, while
        // the score against the enrolled disc feature alone stays under 80.
        assertTrue(info.enabled && info.recall && info.update);
        assertEquals(80, info.updateScore, 0);
        assertTrue(info.oriSearchScore < 80);
        // After the recall the engine keeps the matched face as a JPEG of 40 by 40, the face size
        // drawn in the frame, with five landmarks that all lie inside it.
        FacePassGetDynamicGroupImageResult image = handler.getDynamicGroupImage();
        Bitmap face = BitmapFactory.decodeByteArray(image.jpgData, 0, image.jpgData.length);
        assertEquals(40, face.getWidth());
        assertEquals(40, face.getHeight());
        assertEquals(5, image.landmark.points.length);
        for (FacePassPoint2f point : image.landmark.points) {
            assertTrue(point.x >= 0 && point.x < 40 && point.y >= 0 && point.y < 40);
        }

        // Two calls with a step of 5 take the score from 80 to 75, so only one of them lowers it;
        // both still return 0.
        assertEquals(0, handler.decreaseDynamicLocalGroupFeatUpdateScore(discToken, (byte) 1, 30, 5));
        assertEquals(0, handler.decreaseDynamicLocalGroupFeatUpdateScore(discToken, (byte) 0, 30, 5));
        assertEquals(75, handler.queryDynamicLocalGroupInfo(discToken).update_score, 0);
        // An unknown token yields a nonzero code, while an empty token throws.
        assertNotEquals(0, handler.decreaseDynamicLocalGroupFeatUpdateScore("nobody", (byte) 1, 0, 5));
        assertMessage("faceToken is empty!", () -> handler.decreaseDynamicLocalGroupFeatUpdateScore("", (byte) 1, 0, 5));

        assertTrue(handler.resetDynamicLocalGroup());
        assertNull(handler.queryDynamicLocalGroupInfo(discToken));
        FacePassPoint2f[] corner = {new FacePassPoint2f(12, 10), new FacePassPoint2f(31, 29)};
        // Only two landmark points, at the box's top-left corner and its middle, are given with
        // the hole image; recognition of the hole frame then scores below 100.
        assertTrue(handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", discToken, 90, hole,
                new FacePassLandmarkMap(new int[2], corner, 2, 1))));
        assertTrue(handler.recognize("staff_1", handler.feedFrame(hole, 0).message)[0].detail.searchScore < 100);
        // Three points spanning the box, whose left and top are 12 and 10 and whose last pixels
        // are 51 and 49 (12 plus 40 minus 1, 10 plus 40 minus 1), make the stored image match the
        // probe at exactly 100.
        FacePassPoint2f[] whole = {new FacePassPoint2f(12, 10), new FacePassPoint2f(51, 30), new FacePassPoint2f(30, 49)};
        assertTrue(handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", discToken, 90, hole,
                new FacePassLandmarkMap(new int[3], whole, 3, 1))));
        assertEquals(100, handler.recognize("staff_1", handler.feedFrame(hole, 0).message)[0].detail.searchScore, 0);
        assertTrue(handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", squareToken, 90, false, holeFeature)));
        // Reset given the square token leaves that token's entry and drops the disc token's, as
        // the next two assertions require.
        assertTrue(handler.resetDynamicLocalGroup(squareToken.getBytes()));
        assertNull(handler.queryDynamicLocalGroupInfo(discToken));
        assertNotNull(handler.queryDynamicLocalGroupInfo(squareToken));
    }

    @Test
    public void insertChecksItsData() {
        // Each malformed record is refused with its own message: null record, null group, null
        // token, neither image nor feature, and an image only 40 pixels high.
        assertMessage("param is null!", () -> handler.insertDynamicLocalGroup(null));
        assertMessage("input groupName is null!", () -> handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData(null, discToken, 90, true, holeFeature)));
        assertMessage("input token is null!", () -> handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", null, 90, hole, null)));
        assertMessage("input image or feature is null!", () -> handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", discToken, 90, true, null)));
        assertMessage("input image is small!", () -> handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", discToken, 90,
                Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888), null)));
        // An empty token array is reported with the same message as a null one.
        assertMessage("faceToken is null!", () -> handler.resetDynamicLocalGroup(new byte[0]));
    }

    @Test
    public void imageWinsOverFeature() throws Exception {
        // The stored entry starts at score 90, from a 256-byte feature.
        assertTrue(handler.insertDynamicLocalGroup(new FacePassInsertDynamicGroupData("staff_1", discToken, 90, true, new byte[256])));
        FacePassInsertDynamicGroupData data = new FacePassInsertDynamicGroupData("staff_1", discToken, 10, false, new byte[3]);
        // The record's feature is only 3 bytes, but its image is set; the insert is accepted, the
        // score falls to 10, and the recall that follows shows the image was used.
        data.faceImage = hole;
        assertTrue(handler.insertDynamicLocalGroup(data));
        assertEquals(10, handler.queryDynamicLocalGroupInfo(discToken).update_score, 0);
        assertTrue(recognizeHole().recall);
    }
}
