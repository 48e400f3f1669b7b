/*
 * Drives the frame pipeline, where feedFrame detects and tracks faces and returns a message that
 * recognize, livenessClassify and getAgeGender take, along with one-shot comparison, detection and
 * group search. Before each test a fresh engine is opened on a temporary folder, and the disc and
 * square faces are enrolled and bound to staff_1. The hole image is never enrolled and serves as
 * the stranger or second face. Tracks live across frames of one handler until reset, and a frame
 * fed at another rotation starts a new track, so the order of feeds within a test matters. The
 * last two tests pin refusal messages through the shared assertMessage helper.
 */
package mcv.facepass;

import static mcv.facepass.FacePassLibraryTest.assertMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mcv.facepass.types.FacePassCompareResult;
import mcv.facepass.types.FacePassDetectionResult;
import mcv.facepass.types.FacePassFace;
import mcv.facepass.types.FacePassFeature;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassRecognitionResult;
import mcv.facepass.types.FacePassSearchResult;
import mcv.facepass.types.FacePassTrackIdState;
import mcv.facepass.types.FacePassTrackOptions;

/** Jobs 7 to 10: detection and tracks, recognition, comparison and search. */
@RunWith(RobolectricTestRunner.class)
public class FacePassRecognitionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FacePassHandler handler;
    private final Bitmap disc = Gate.bitmap(Gate.frame(12, 10, 40, Gate.DISC));
    private final Bitmap hole = Gate.bitmap(Gate.frame(12, 10, 40, Gate.HOLE));
    private final Bitmap plain = Gate.bitmap(Gate.frame(0, 0, 0, Gate.DISC));
    private byte[] discToken;
    private byte[] squareToken;

    @Before
    public void open() throws Exception {
        handler = Gate.open(RuntimeEnvironment.getApplication(), folder.getRoot());
        discToken = handler.addFace(disc).faceToken;
        squareToken = handler.addFace(Gate.bitmap(Gate.frame(8, 8, 30, Gate.SQUARE))).faceToken;
        handler.createLocalGroup("staff_1");
        handler.bindGroup("staff_1", discToken);
        handler.bindGroup("staff_1", squareToken);
    }

    @After
    public void release() {
        handler.release();
    }

    /**
     * Gray 64 by 64 form of a frame with the shape at 12,10 and size 40, for the FacePassImage
     * overloads.
     */
    private static FacePassImage image(int shape) throws FacePassException {
        return new FacePassImage(Gate.gray(Gate.frame(12, 10, 40, shape)), 64, 64, 0, 0);
    }

    @Test
    public void detectAndTrack() throws Exception {
        FacePassDetectionResult first = handler.feedFrame(disc, 0);
        assertEquals(1, first.faceList.length);
        FacePassFace face = first.faceList[0];
        // The box runs from 12,10 to 52,50, that is 12 plus 40 and 10 plus 40, with right and
        // bottom exclusive.
        assertArrayEquals(new int[]{12, 10, 52, 50}, new int[]{face.rect.left, face.rect.top, face.rect.right, face.rect.bottom});
        assertEquals(1, handler.livenessClassify(first.message).length);
        // The gray form of the same frame keeps the track id, so both input routes feed one
        // tracker.
        assertEquals(face.trackId, handler.feedFrame(image(Gate.DISC)).faceList[0].trackId);
        assertEquals(0, handler.feedFrame(plain, 0).faceList.length);
        // Turned a quarter, the face moves in the 64-pixel frame to x from 64 minus 50, which is
        // 14, to 64 minus 10, which is 54, and y from 12 to 52, and it gets a new track.
        FacePassFace turned = handler.feedFrame(disc, 90).faceList[0];
        assertNotEquals(face.trackId, turned.trackId);
        assertArrayEquals(new int[]{14, 12, 54, 52}, new int[]{turned.rect.left, turned.rect.top, turned.rect.right, turned.rect.bottom});

        // Once a track is marked passed, recognize returns nothing for it; reset then drops the
        // track so the same frame gets a new id.
        handler.setMessage(turned.trackId, FacePassTrackIdState.TRACK_ID_PASS);
        FacePassDetectionResult passed = handler.feedFrame(disc, 90);
        assertEquals(turned.trackId, passed.faceList[0].trackId);
        assertEquals(0, handler.recognize("staff_1", passed.message).length);
        handler.reset();
        assertNotEquals(turned.trackId, handler.feedFrame(disc, 90).faceList[0].trackId);

        // The IR pair gives a positive liveness score, and the gray pair must match it within
        // 0.01; after setIRConfig with 40 in its second slot the score drops to 0.
        float irLiveness = handler.livenessClassify(handler.feedFrameRGBIR(disc, 0, hole, 0).message)[0].livenessScore;
        assertTrue(irLiveness > 0);
        assertEquals(irLiveness, handler.livenessClassify(handler.feedFrameRGBIR(image(Gate.SQUARE), image(Gate.HOLE)).message)[0].livenessScore, 0.01);
        handler.setIRConfig(1, 40, 1, 0, 0.5);
        assertEquals(0, handler.livenessClassify(handler.feedFrameRGBIR(disc, 0, hole, 0).message)[0].livenessScore, 0);

        assertArrayEquals(Gate.lData(12, 10, 52, 50), handler.detectFaces(disc, 0).faceList[0].lData);
        // Exactly one face is found in the gray disc frame.
        assertEquals(0, handler.detectFaces(image(Gate.DISC)).faceList.length - 1);
        assertEquals(0, handler.addFaceDetect(image(Gate.DISC)).result);
        // A square of 8 pixels is refused for adding.
        assertNotEquals(0, handler.addFaceDetect(Gate.bitmap(Gate.frame(20, 20, 8, Gate.SQUARE)), 0).result);
    }

    @Test
    public void recognize() throws Exception {
        byte[] message = handler.feedFrame(disc, 0).message;
        FacePassRecognitionResult known = handler.recognize("staff_1", message)[0];
        assertArrayEquals(discToken, known.faceToken);
        assertTrue(known.detail.searchScore >= known.detail.searchThreshold);
        assertEquals(FacePassTrackIdState.TRACK_ID_PASS, known.recognitionState);
        // Options for the same track with 101 in the second slot turn the same match into UNPASS.
        FacePassTrackOptions strict = new FacePassTrackOptions(known.trackId, 101, -1, -1, -1);
        assertEquals(FacePassTrackIdState.TRACK_ID_UNPASS, handler.recognize("staff_1", message, new FacePassTrackOptions[]{strict})[0].recognitionState);

        // With top 2 the disc token comes first and the scores fall strictly from the first entry
        // to the second.
        FacePassRecognitionResult[][] top = handler.recognize("staff_1", message, 2);
        assertArrayEquals(discToken, top[0][0].faceToken);
        assertTrue(top[0][0].detail.searchScore > top[0][1].detail.searchScore);
        assertEquals(1, handler.recognize("staff_1", message, 1, new FacePassTrackOptions[]{strict})[0].length);

        // Recognition against a bare feature list: the enrolled disc feature under its own token
        // and the hole feature under a made-up token; two rows come back.
        FacePassFeature[] features = {
                new FacePassFeature(handler.getFeatureByFaceToken(discToken), discToken),
                new FacePassFeature(handler.extractFeature(hole).featureData, "hole".getBytes())};
        FacePassRecognitionResult[][] rows = handler.recognize(features, message);
        assertEquals(2, rows.length);
        assertEquals(FacePassTrackIdState.TRACK_ID_PASS, rows[0][0].recognitionState);
        assertEquals(FacePassTrackIdState.TRACK_ID_UNPASS, handler.recognize(features, message, null)[1][0].recognitionState);
        assertEquals(known.trackId, handler.getAgeGender(message)[0].trackId);

        // The stranger gets no token and UNPASS.
        FacePassRecognitionResult stranger = handler.recognize("staff_1", handler.feedFrame(hole, 0).message, null)[0];
        assertNull(stranger.faceToken);
        assertEquals(FacePassTrackIdState.TRACK_ID_UNPASS, stranger.recognitionState);
    }

    @Test
    public void compare() throws Exception {
        // Two identical images score exactly 100.
        assertEquals(100, handler.compare(image(Gate.DISC), image(Gate.DISC), false).score, 0);
        FacePassCompareResult other = handler.compare(disc, hole, true);
        assertTrue(other.score < 100);
        assertTrue(other.livenessScore1 > 0 && other.livenessScore2 > 0);
        // Turning the images 90 and 270 changes the score by at most 0.01, and a disc turned 180
        // still scores 100 against itself.
        assertEquals(other.score, handler.compare(disc, 90, hole, 270, false).score, 0.01);
        assertEquals(100, handler.compare(disc, 180, disc, 0, false).score, 0);
        // With no face in one image, the result is nonzero and the score stays 0.
        FacePassCompareResult none = handler.compare(disc, plain, false);
        assertNotEquals(0, none.result);
        assertEquals(0, none.score, 0);
    }

    @Test
    public void searchGroup() throws Exception {
        byte[] box = Gate.lData(12, 10, 52, 50);
        FacePassSearchResult[] found = handler.compare1xN(image(Gate.DISC), box, "staff_1", 2);
        assertEquals(2, found.length);
        assertArrayEquals(discToken, found[0].faceToken);
        assertArrayEquals(discToken, handler.compare1xN(disc, 0, box, "staff_1", 1)[0].faceToken);
        // Searching with the square's stored feature puts the square token first; a topK of 0 is
        // refused.
        assertArrayEquals(squareToken, handler.search(handler.getFeatureByFaceToken(squareToken), "staff_1", 1)[0].faceToken);
        assertMessage("input topK is zero or negative number!", () -> handler.search(new byte[256], "staff_1", 0));
    }

    @Test
    public void recognitionPathsCheckTheirInput() {
        assertMessage("input message is null!", () -> handler.recognize("staff_1", null));
        assertMessage("input message is null!", () -> handler.livenessClassify(null));
        assertMessage("input message is null!", () -> handler.getAgeGender(null));
        assertMessage("input FacePassFeature is null!", () -> handler.recognize((FacePassFeature[]) null, new byte[4]));
        assertMessage("topK should be greater than zero !", () -> handler.recognize("staff_1", new byte[4], 0));
        assertMessage("input topK is zero or negative number!", () -> handler.compare1xN(disc, 0, new byte[16], "staff_1", -1));
        assertMessage("input groupName is null!", () -> handler.search(new byte[256], null, 1));
        assertMessage("input groupName is null!", () -> handler.compare1xN(image(Gate.DISC), new byte[16], null, 1));
        // The 8 by 8 bitmap would be too small, yet the null lData message comes back.
        assertMessage("input lData is null!", () -> handler.compare1xN(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, null, "staff_1", 1));
    }

    @Test
    public void framePathsCheckTheirImages() {
        Bitmap small = Bitmap.createBitmap(49, 64, Bitmap.Config.ARGB_8888);
        assertMessage("input BMPImage is small!", () -> handler.feedFrameRGBIR(disc, 0, small, 0));
        assertMessage("input BMPImage is small!", () -> handler.compare(disc, small, false));
        assertMessage("input BMPImage is small!", () -> handler.detectFaces(small, 0));
        // A 49 by 64 gray image is refused with the FacePassImage message, which differs from the
        // bitmap one.
        assertMessage("input image is small!", () -> handler.feedFrame(new FacePassImage(new byte[49 * 64], 49, 64, 0, 0)));
        assertMessage("input image is null!", () -> handler.feedFrameRGBIR(image(Gate.DISC), null));
        // A rotation of 360 on the second image and 30 on the IR image are refused.
        assertMessage("unsupported rotation!", () -> handler.compare(disc, 0, disc, 360, false));
        assertMessage("unsupported rotation!", () -> handler.feedFrameRGBIR(disc, 0, disc, 30));
    }
}
