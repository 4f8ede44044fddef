/*
 * Drives the whole viewer under Robolectric: it launches Lepton through the package's launch
 * intent, takes the LeptonView and its renderer, and sets a 1000 by 1000 framebuffer. Each test
 * sends synthetic MotionEvents through the view and then draws a frame, because the renderer
 * handles queued touches in onDrawFrame. The tests cover camera rotation, double-tap zoom and
 * reset, pinch zoom, two-finger measuring, pan mode, pausing a script, AR session offsets and the
 * activity pause. Static state in Lepton, LeptonScript and the camera carries over between tests,
 * so launch and clear set it up and clear it.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class LeptonTest {
    /**
     * Touches are normalized by this size: x 700 becomes 0.7.
     */
    private static final int SIZE = 1000;
    /**
     * Robolectric's clock restarts with each test while the controller's tap times are static,
     * so each test starts later than any earlier one has run.
     */
    private static long testsStarted;

    private ActivityController<Lepton> controller;
    private LeptonView view;
    private LeptonRenderer renderer;

    @Before
    public void launch() {
        // Test n starts at 1000·n seconds on the fresh clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1000 * ++testsStarted));
        Context app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher activity is Lepton.
        assertEquals(Lepton.class.getName(), start.getComponent().getClassName());
        // setup runs create, start and resume, so the view is attached and the pause flag is
        // clear.
        controller = Robolectric.buildActivity(Lepton.class, start).setup();
        Lepton lepton = controller.get();
        // Lepton's content is the single LeptonView, so it is child 0 of the content frame.
        view = (LeptonView) ((ViewGroup) lepton.findViewById(android.R.id.content)).getChildAt(0);
        // GLSurfaceView keeps its renderer in a private field, hence the reflection.
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        // Sets framebufferWidth and framebufferHeight to SIZE as a real surface change would.
        renderer.onSurfaceChanged((GL10) null, SIZE, SIZE);
        renderer.onDrawFrame(null);
    }

    @After
    public void clear() {
        // Static flags outlive the test and would leak into the next one.
        LeptonScript.running = false;
        Lepton.tango = null;
        Lepton.arcore = null;
    }

    /** Sends a touch event with one x, y pair per finger, then draws a frame. */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Puts the newest pointer's index in the action: with two fingers POINTER_DOWN and
        // POINTER_UP name pointer 1, and for one finger the shift adds nothing.
        int pointerAction = action | (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent event = MotionEvent.obtain(now, now, pointerAction, count, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Touches are handled only when a frame is drawn, so each event is followed by one.
        renderer.onDrawFrame(null);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        // A second of quiet keeps this gesture apart in time from the one before.
        SystemClock.sleep(1000);
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void doubleTap() {
        SystemClock.sleep(1000);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_UP, 500, 500);
        // 100 ms between the taps, close enough to count as a double tap.
        SystemClock.sleep(100);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_UP, 500, 500);
    }

    @Test
    public void touchesDriveTheCamera() {
        LeptonCamera camera = LeptonView.CAMERA;
        // Normalized, the drag is 0.2 across and 0.1 down; the test expects theta +36 and phi -12.
        drag(100, 500, 300, 600);
        assertEquals(36f, camera.theta, 0.01f);
        assertEquals(-12f, camera.phi, 0.01f);

        // The first double tap halves the fov from 60 to 30, and the second resets the camera,
        // theta included.
        doubleTap();
        assertEquals(camera.maxFOV / 2, camera.fov, 0.01f);
        doubleTap();
        assertEquals(camera.maxFOV, camera.fov, 0.01f);
        assertEquals(0f, camera.theta, 0f);

        SystemClock.sleep(1000);
        touch(MotionEvent.ACTION_DOWN, 400, 500);
        touch(MotionEvent.ACTION_POINTER_DOWN, 400, 500, 600, 500);
        touch(MotionEvent.ACTION_MOVE, 300, 500, 700, 500);
        // The first move's spread of 0.4 is the base and this one's is 0.6, so the fov becomes
        // 60·0.4/0.6 = 40.
        touch(MotionEvent.ACTION_MOVE, 200, 500, 800, 500);
        assertEquals(camera.maxFOV * 0.4f / 0.6f, camera.fov, 0.01f);
        assertTrue(LeptonView.SMOOTH_PAN_MODE);
        touch(MotionEvent.ACTION_POINTER_UP, 200, 500, 800, 500);
        touch(MotionEvent.ACTION_UP, 200, 500);
        assertFalse(LeptonView.SMOOTH_PAN_MODE);

        SystemClock.sleep(1000);
        touch(MotionEvent.ACTION_DOWN, 300, 500);
        // Two fingers held still; the second one at (700, 400) is expected to become the measure
        // end.
        touch(MotionEvent.ACTION_POINTER_DOWN, 300, 500, 700, 400);
        SystemClock.sleep(600);
        // A frame with no new touch, after 600 ms, lets the controller see how long the fingers
        // have been held.
        renderer.onDrawFrame(null);
        assertTrue(TouchController.isMeasuring());
        // The end is x/SIZE and y/SIZE, with y not flipped: 700 and 400 give 0.7 and 0.4.
        assertEquals(0.7f, DepthMap.measureX1, 0.001f);
        assertEquals(0.4f, DepthMap.measureY1, 0.001f);
        touch(MotionEvent.ACTION_POINTER_UP, 300, 500, 700, 400);
        touch(MotionEvent.ACTION_UP, 300, 500);
        assertFalse(TouchController.isMeasuring());
        // Lifting the fingers does not log hideMeasure; the next touch does.
        assertFalse(ShadowLog.getLogsForTag("Lepton").toString().contains("hideMeasure"));
        SystemClock.sleep(1000);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        assertTrue(ShadowLog.getLogsForTag("Lepton").toString().contains("hideMeasure"));
        touch(MotionEvent.ACTION_UP, 500, 500);

        TouchController.setModes(new String[] {"setModes", "false", "true", "true", "true"});
        float fov = camera.fov;
        drag(100, 500, 300, 600);
        // In this mode the drag pans: cx gains 0.2 and cy drops 0.1, because screen y grows
        // downwards, while theta and the fov stay as they were.
        assertEquals(0.2f, camera.cx, 0.001f);
        assertEquals(-0.1f, camera.cy, 0.001f);
        assertEquals(0f, camera.theta, 0f);
        assertEquals(fov, camera.fov, 0f);
    }

    @Test
    public void touchPausesARunningScriptUntilTheLastFingerLifts() {
        // Set directly, so the script counts as running without being started.
        LeptonScript.running = true;
        SystemClock.sleep(1000);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        assertTrue(LeptonScript.paused);
        touch(MotionEvent.ACTION_POINTER_DOWN, 500, 500, 600, 600);
        touch(MotionEvent.ACTION_POINTER_UP, 500, 500, 600, 600);
        // Lifting one of two fingers must keep the script paused.
        assertTrue(LeptonScript.paused);
        touch(MotionEvent.ACTION_UP, 500, 500);
        assertFalse(LeptonScript.paused);
    }

    @Test
    public void dragInARModeMovesTheSessionNotTheCamera() {
        // A non-null session makes ARMode true.
        Lepton.tango = new LeptonTango();
        drag(100, 500, 300, 600);
        // The drag moves the session offsets by 0.2 and 0.1, and unlike the camera's cy the y
        // offset is not negated.
        assertEquals(0.2f, Lepton.tango.offsetX, 0.001f);
        assertEquals(0.1f, Lepton.tango.offsetY, 0.001f);
        assertEquals(0f, LeptonView.CAMERA.theta, 0f);
        assertEquals(0f, LeptonView.CAMERA.phi, 0f);

        Lepton.tango = null;
        // Tango is cleared first, so only the ARCore path is tested.
        Lepton.arcore = new LeptonARCore();
        drag(100, 500, 300, 600);
        assertEquals(0.2f, Lepton.arcore.offsetX, 0.001f);
        assertEquals(0.1f, Lepton.arcore.offsetY, 0.001f);
        assertEquals(0f, LeptonView.CAMERA.theta, 0f);
        assertEquals(0f, LeptonView.CAMERA.phi, 0f);
    }

    @Test
    public void touchesWaitWhileTheActivityIsPaused() {
        // Pausing raises RENDERING_PAUSED; the drag made while paused must leave theta at 0.
        controller.pause();
        drag(100, 500, 300, 600);
        assertEquals(0f, LeptonView.CAMERA.theta, 0f);
        controller.resume();
        drag(100, 500, 300, 600);
        // 36, not 72: the drag made while paused is not applied after the resume.
        assertEquals(36f, LeptonView.CAMERA.theta, 0.01f);
    }
}
