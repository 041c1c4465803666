/*
 * Tests the camera handler against Robolectric's camera shadow and the engine shadow. Before each
 * test, the static forced values are cleared, a back camera is added, an empty scenario file is
 * loaded into the engine singleton and the handler is initialised. ShadowEngine.setCapture sets
 * the capture width, height, frame rate, format and a flag that the loaded engine reports. The
 * handler opens the camera from those values and adds a preview view to the layout. Frames reach
 * the engine only on an explicit push, unless full push mode is on.
 */
package ti.dfusionmobile.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.torrizo.chronobombdu.AppHarness;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowEngine;
import ti.dfusionmobile.tiInterface;

@RunWith(RobolectricTestRunner.class)
public class tiCameraHandlerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final FrameLayout layout = new FrameLayout(context);
	private final tiCameraHandler handler = new tiCameraHandler();

	@Before
	public void loadAScenario() throws Exception {
		ShadowEngine.reset();
		// Forced raw values and forced orientation are static and would otherwise carry over
		// between tests.
		tiCameraHandler.resetCameraForcedRawValues();
		tiCameraHandler.setCameraForcedOrientation(-1);
		AppHarness.addBackCamera();
		// createNewFile leaves the scenario empty. The load receives its path and its directory.
		File scenario = new File(context.getCacheDir(), "scenario.dpd");
		scenario.createNewFile();
		tiInterface.getInstance().SDK_instanceLoad(scenario.getPath(), scenario.getParent());
		handler.initialize(context);
	}

	private Camera camera() {
		// The handler's _camera is a wrapper whose own _camera field holds the android Camera.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(handler, "_camera"), "_camera");
	}

	@Test
	public void theCameraIsAdaptedToTheDeviceAndItsFramesReachTheEngine() {
		// 700×500 at 25 fps is requested, and the assertions show the handler settling on 640×480
		// at 30 fps.
		ShadowEngine.setCapture(700, 500, 25, ImageFormat.NV21, false);
		assertTrue(handler.createCamera(layout));
		Camera camera = camera();
		Camera.Parameters params = camera.getParameters();
		assertEquals(640, params.getPreviewSize().width);
		assertEquals(480, params.getPreviewSize().height);
		assertEquals(640, params.getPictureSize().width);
		assertEquals(30, params.getPreviewFrameRate());
		assertEquals(ImageFormat.NV21, params.getPreviewFormat());
		// The preview view is added under id 1, and release removes it again.
		assertTrue(layout.findViewById(1) instanceof tiCameraPreview);

		int[] renderRequests = new int[1];
		handler.setNotificatorForRenderRequest(() -> renderRequests[0]++);
		handler.onResume();
		handler.startCamera();
		assertTrue(shadowOf(camera).isPreviewing());
		// An NV21 frame uses 12 bits per pixel: 640 × 480 × 3 / 2 = 460800 bytes.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		// The preview callback only asks for a render, so nothing reaches the engine until a push.
		assertEquals(1, renderRequests[0]);
		assertTrue(ShadowEngine.frames.isEmpty());
		handler.pushNewFrameToDFusion();
		// The second push finds no new frame, so the engine still holds one.
		handler.pushNewFrameToDFusion();
		assertEquals(1, ShadowEngine.frames.size());
		// The frame event carries width and height, four zeros, then the format.
		assertArrayEquals(new double[] { 640, 480, 0, 0, 0, 0, ImageFormat.NV21 }, ShadowEngine.events("frame").get(0), 0.0);

		// In full push mode the callback hands each frame to the engine directly.
		handler.setVideoInFullPushMode(true);
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(2, ShadowEngine.frames.size());

		handler.release();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(layout.findViewById(1));
	}

	@Test
	public void noCameraFacingTheWantedWayOrNoCaptureSettingOpensNone() {
		// Only a back camera exists, so with the last flag set no matching camera opens and no
		// view is added.
		ShadowEngine.setCapture(640, 480, 30, ImageFormat.NV21, true);
		assertFalse(handler.createCamera(layout));
		assertEquals(0, layout.getChildCount());

		ShadowEngine.setCapture(640, 480, 30, ImageFormat.NV21, false);
		// With the instance unloaded there are no capture settings, and with no camera the
		// orientation reads -1.
		tiInterface.getInstance().SDK_instanceUnload();
		assertFalse(handler.createCamera(layout));
		assertEquals(-1, handler.getCameraOrientation());
	}

	@Test
	public void forcedRawValuesHaveTheirRoiScaledToTheAdaptedPreview() {
		// The ROI 100,50,200,100 is given for 1280×960. Scaling by 640 / 1280 = 0.5 gives
		// 50,25,100,50.
		tiCameraHandler.setCameraForcedRawValues(1280, 960, 30, 100, 50, 200, 100, ImageFormat.NV21, false);
		assertTrue(handler.createCamera(layout));

		assertEquals(640, handler.getCameraPreviewWidth());
		assertEquals(50, handler.getCameraROIx());
		assertEquals(25, handler.getCameraROIy());
		assertEquals(100, handler.getCameraROIwidth());
		assertEquals(50, handler.getCameraROIheight());
	}

	@Test
	public void aForcedRightAngleWinsOverTheCameraOrientation() {
		assertTrue(handler.createCamera(layout));
		assertEquals(90, handler.getCameraOrientation());

		// A forced 180 replaces the camera's 90. 45 is not a right angle, so the camera's value
		// returns.
		tiCameraHandler.setCameraForcedOrientation(180);
		assertEquals(180, handler.getCameraOrientation());
		tiCameraHandler.setCameraForcedOrientation(45);
		assertEquals(90, handler.getCameraOrientation());
	}
}
