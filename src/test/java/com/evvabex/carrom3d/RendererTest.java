/*
 * GameRenderer's camera math is checked against GameEngine's touch mapping, and both renderers are
 * checked to draw. project() runs a point on the board's top through the renderer's view and
 * projection matrices and returns pixel and NDC coordinates. The tests compare these with
 * getWorldCoords, with the screen bounds, and with how tilt, turn, zoom and slide move the board.
 * The drawing test runs frames under many flags and links the guide-width setting to arrowWidth.
 */
package com.evvabex.carrom3d;

import static com.evvabex.carrom3d.Fixtures.*;
import static org.junit.Assert.*;

import android.opengl.Matrix;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh renderer.
     */
    GameRenderer renderer = new GameRenderer(app());

    /** Where the renderer's matrices put a point of the board's top: pixel x and y, NDC x and y. */
    float[] project(float boardX, float boardY) {
        float[] viewProjection = new float[16];
        float[] clip = new float[4];
        Matrix.multiplyMM(viewProjection, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);
        // Board y maps to world -z, the height is BOARD_TOP, and w is 1 so translation applies.
        Matrix.multiplyMV(clip, 0, viewProjection, 0, new float[] {boardX, GameRenderer.BOARD_TOP, -boardY, 1}, 0);
        // Dividing by w is the perspective divide that gives NDC in -1..1.
        float ndcX = clip[0] / clip[3], ndcY = clip[1] / clip[3];
        // NDC maps to pixels with y flipped, because screen rows grow downward. For example, ndcX
        // 0 on a width of 720 gives 360, and ndcY 1 gives pixel row 0.
        return new float[] {(ndcX + 1) / 2 * renderer.screenWidth, renderer.screenHeight - (ndcY + 1) / 2 * renderer.screenHeight, ndcX, ndcY};
    }

    void assertTouchLandsUnderTheFinger(GameEngine engine) {
        float[][] points = {{0, 0}, {0, -0.619f}, {0.5f, 0.3f}, {-0.8f, 0.8f}, {0.83f, -0.83f}};
        for (float[] point : points) {
            float[] pixel = project(point[0], point[1]);
            // getWorldCoords must invert project, landing within 1e-3 of the original point for
            // the center, the -0.619 line and points near the corners.
            engine.getWorldCoords(pixel[0], pixel[1]);
            assertEquals(point[0], engine.rayX, 1e-3f);
            assertEquals(point[1], engine.rayY, 1e-3f);
        }
    }

    @Test
    public void aTouchLandsOnTheBoardPointUnderTheFinger() {
        GameEngine engine = new GameEngine(null, renderer, 2, null, null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        assertTouchLandsUnderTheFinger(engine);
        // The same check runs after a camera change and again after switching to landscape.
        renderer.updateEye(-25, 70, 0.8f, 0);
        assertTouchLandsUnderTheFinger(engine);
        renderer.onSurfaceChanged(null, 1920, 1080);
        assertTouchLandsUnderTheFinger(engine);
    }

    @Test
    public void theCameraShowsEachPlayersSideTurnsTiltsZoomsAndSlides() {
        for (int[] screen : new int[][] {{1920, 1080}, {720, 1280}}) {
            renderer.onSurfaceChanged(null, screen[0], screen[1]);
            // In both orientations, all four outer corners at ±1.02 must fall inside NDC, so the
            // whole board is visible.
            for (float[] corner : new float[][] {{-1.02f, -1.02f}, {1.02f, 1.02f}, {-1.02f, 1.02f}, {1.02f, -1.02f}}) {
                float[] ndc = project(corner[0], corner[1]);
                assertTrue(Math.abs(ndc[2]) <= 1 && Math.abs(ndc[3]) <= 1);
            }
        }
        // By default the -0.619 side is drawn lower on screen than the +0.619 side; setting xangle
        // to 30 reverses this.
        assertTrue(project(0, -0.619f)[1] > project(0, 0.619f)[1]);
        renderer.xangle = 30;
        renderer.updateEye(0, 0, 0, 0);
        assertTrue(project(0, -0.619f)[1] < project(0, 0.619f)[1]);
        // Tilt is clamped at MAX_TILT, and a large negative step still leaves xangle above 0.
        renderer.updateEye(100, 0, 0, 0);
        assertEquals(GameRenderer.MAX_TILT, renderer.xangle, 0);
        renderer.updateEye(-200, 0, 0, 0);
        assertTrue(renderer.xangle > 0);

        renderer.initView();
        assertEquals(-30, renderer.xangle, 0);
        // A 90° turn brings the board point (-0.5, 0) to the horizontal center of the screen,
        // within 1 px.
        renderer.updateEye(0, 90, 0, 0);
        assertEquals(90, renderer.yangle, 0);
        assertEquals(renderer.screenWidth / 2f, project(-0.5f, 0)[0], 1);
        renderer.initView();
        float width = project(0.5f, 0)[0] - project(-0.5f, 0)[0];
        // A zoom step of 1 sets scale to 2, and the drawn span of the same half board widens by
        // more than 1.5×.
        renderer.updateEye(0, 0, 1, 0);
        assertEquals(2, renderer.scale, 0);
        assertTrue(project(0.5f, 0)[0] - project(-0.5f, 0)[0] > 1.5f * width);

        renderer.initView();
        // Where TuteEngine's camera moves jump from one side to the other: the board is out of view.
        renderer.eyedisp = 2f - 2f / 15;
        renderer.updateEye(0, 0, 0, 0);
        assertTrue(Math.abs(project(0, 0)[2]) > 1.5f);
        assertTrue(Math.abs(project(1.02f, 0)[2]) > 1);
        assertTrue(Math.abs(project(-1.02f, 0)[2]) > 1);
        // With no slide, the board center returns to NDC x 0.
        renderer.eyedisp = 0;
        renderer.updateEye(0, 0, 0, 0);
        assertEquals(0, project(0, 0)[2], 1e-5f);
    }

    @Test
    public void framesAreDrawnFromTheBoardStateAndTheGuideWidthReachesTheArrow() {
        players(-1, -2);
        // A guide width of 25 gives an arrowWidth of 0.025, that is, width / 1000.
        config(c -> c.guidingWidth = 25);
        GameActivity game = start(GameActivity.class);
        GameRenderer board = game.childFragment.gameRenderer;
        assertEquals(0.025f, board.arrowWidth, 0);
        // The surface callbacks run in the order a GL view calls them, and null GL arguments are
        // accepted.
        board.onSurfaceCreated(null, null);
        board.onSurfaceChanged(null, 720, 1280);
        board.onDrawFrame(null);
        // The second frame draws a removed piece, a raised piece and the shooting, arrow and
        // cancel states together.
        board.presents[5] = 0;
        board.zRaised[0] = true;
        board.shootingMode = board.arrowReady = board.aboutToCancel = true;
        board.shootingX = 0.2f;
        board.onDrawFrame(null);

        game.findViewById(R.id.button_hide_show).performClick();
        game.findViewById(R.id.button_view).performClick();
        ((SeekBar) dialog().findViewById(R.id.seekBar1)).setProgress(2);
        assertEquals(0.017f, board.arrowWidth, 1e-6f);

        TuteRenderer tutorial = new TuteRenderer(app());
        // The tutorial's vertex buffers have fixed capacities.
        assertEquals(20160, tutorial.mSidePositions.capacity());
        assertEquals(306, tutorial.mTopPositions.capacity());
        tutorial.finger2 = true;
        tutorial.onSurfaceCreated(null, null);
        tutorial.onSurfaceChanged(null, 1280, 720);
        tutorial.onDrawFrame(null);
        assertEquals(1280, tutorial.screenWidth);
    }
}
