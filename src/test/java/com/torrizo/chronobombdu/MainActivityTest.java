/*
 * Robolectric tests of MainActivity against a shadow engine that records the commands, app
 * functions and render calls it receives. Each test starts the activity through AppHarness, acts
 * as the user, the engine or the lifecycle would, and checks the effects. These cover the renderer
 * version, the card question and its reset handshake with the engine's ready event, scenario
 * extraction, key handling, the camera and microphone lifetimes, and touch forwarding. Engine
 * events are played through the registered setInputInfo function. The main looper is idled after
 * each action so that posted work has run before the asserts.
 */
package com.torrizo.chronobombdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowEngine;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.render.tiSurfaceView;
import ti.dfusionmobile.tiInterface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void resetEngine() {
		// The shadow engine keeps static state, so it is cleared before each test to keep commands
		// and events from leaking between tests.
		ShadowEngine.reset();
	}

	/**
	 * A command the app is expected to enqueue only when it picks the ES 2 renderer.
	 */
	private static final String GLES2_REQUEST = "0C0A0FCCFC3049989F719D5CA92463B0 GLES2_8880D";

	private static AlertDialog cardQuestion() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void answer(int button) {
		// The click is followed by idling so that work it posts to the UI thread runs before the
		// asserts.
		cardQuestion().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void engineSays(String event) throws Exception {
		// Plays an engine event through the app function registered under setInputInfo, as the
		// scenario would call it.
		ShadowEngine.callAppFunction("setInputInfo", event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Camera camera(MainActivity activity) {
		// Walks from the activity's component through its camera handler and its tiCamera wrapper
		// down to the android Camera inside.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
				ReflectionHelpers.getField(activity, "m_tiComponent"), "_cameraHandler"), "_camera"), "_camera");
	}

	private static int resets() {
		int count = 0;
		// Counts every reset command, duplicates included, so a test can check that it was sent
		// exactly once.
		for (String command : ShadowEngine.commands) {
			count += command.equals("reset") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void startShowsTheRendererUnderTheLoadingScreenAndAsksTheCardQuestion() throws Exception {
		MainActivity activity = AppHarness.start().get();

		View loadingScreen = activity.findViewById(R.id.loadingScreen);
		assertEquals(View.VISIBLE, loadingScreen.getVisibility());
		tiSurfaceView renderer = AppHarness.renderer(activity.getWindow().getDecorView());
		assertNotNull(renderer);
		// The default renderer is ES 1, and the screen is kept on and the engine opened before the
		// question is answered.
		assertEquals(1, (int) ReflectionHelpers.getField(renderer, "mEGLContextClientVersion"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(cardQuestion().isShowing());
		// The positive button reads Nee and the negative one Ja.
		assertEquals("Nee", cardQuestion().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Ja", cardQuestion().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertTrue(ShadowEngine.opened);
		assertTrue(ShadowEngine.appFunctions.containsKey("setInputInfo"));
		assertFalse(ShadowEngine.commands.contains(GLES2_REQUEST));
		Thread microphone = ReflectionHelpers.getField(activity, "m_microphoneManager");
		assertTrue(microphone.isAlive());
	}

	@Test
	public void gles2ModelsGetTheGles2RendererAndItsRequest() throws Exception {
		// With this build model the app picks the ES 2 renderer and enqueues its request.
		ShadowBuild.setModel("Nexus 7");
		MainActivity activity = AppHarness.start().get();

		tiSurfaceView renderer = AppHarness.renderer(activity.getWindow().getDecorView());
		assertEquals(2, (int) ReflectionHelpers.getField(renderer, "mEGLContextClientVersion"));
		assertTrue(ShadowEngine.commands.contains(GLES2_REQUEST));
	}

	@Test
	public void theScenarioIsExtractedOnceIntoTheCacheAndLoaded() throws Exception {
		ActivityController<MainActivity> controller = AppHarness.start();
		File scenario = new File(controller.get().getCacheDir(), "Scenario/project_ln.dpd");

		assertTrue(scenario.isFile());
		assertEquals(scenario.getAbsolutePath(), ShadowEngine.scenario);

		// Overwriting the extracted file and restarting checks that a second start loads the file
		// as it is instead of extracting it again.
		Files.write(scenario.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		controller.stop().start();
		AppHarness.awaitLoading();
		assertEquals("kept", new String(Files.readAllBytes(scenario.toPath()), StandardCharsets.UTF_8));
		assertEquals(scenario.getAbsolutePath(), ShadowEngine.scenario);
	}

	@Test
	public void neeOpensThePdfAndConfirms() throws Exception {
		MainActivity activity = AppHarness.start().get();

		// Nee opens the pdf viewer and closes the question; the reset only follows once the engine
		// says it is ready.
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertTrue(viewer.getDataString().endsWith("/Chronobomb.pdf"));
		assertFalse(cardQuestion().isShowing());

		engineSays("DfusionReady");
		assertEquals(1, resets());
	}

	@Test
	public void jaAfterReadySendsReset() throws Exception {
		AppHarness.start();
		// A reset needs both the ready event and a Ja answer, so ready alone sends none.
		engineSays("DfusionReady");
		assertEquals(0, resets());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, resets());
	}

	@Test
	public void readyAfterJaSendsReset() throws Exception {
		AppHarness.start();
		// The reverse order, Ja first and then ready, also gives exactly one reset.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, resets());
		engineSays("DfusionReady");
		assertEquals(1, resets());
	}

	@Test
	public void engineEventsHideTheLoadingScreenVibrateAndWakeTheMicrophone() throws Exception {
		MainActivity activity = AppHarness.start().get();

		engineSays("DfusionReady");
		assertEquals(View.GONE, activity.findViewById(R.id.loadingScreen).getVisibility());
		// On a screen that is not tablet-sized, ready does not enqueue isTablet.
		assertFalse(ShadowEngine.commands.contains("isTablet"));

		engineSays("KeyDown");
		// KeyDown vibrates for 200 ms, and BrushFinished leaves the microphone's recorder
		// recording.
		assertEquals(200, shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds());

		engineSays("BrushFinished");
		Object recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "m_microphoneManager"), "m_audio_recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((android.media.MediaRecorder) recorder).getState());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void aTabletIsToldToTheScenarioWhenReady() throws Exception {
		AppHarness.start();
		engineSays("DfusionReady");
		assertTrue(ShadowEngine.commands.contains("isTablet"));
	}

	@Test
	public void volumeKeysActOnTheMusicStreamAndOtherKeysGoToTheSystem() throws Exception {
		MainActivity activity = AppHarness.start().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		// Each volume key is consumed and moves the music stream one step from 5. Back returns
		// false so the system handles it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void lifecycleDrivesTheCameraAndTheEngine() throws Exception {
		AppHarness.addBackCamera();
		ActivityController<MainActivity> controller = AppHarness.start();
		MainActivity activity = controller.get();
		Camera camera = camera(activity);
		// The back camera registered with orientation 90 is reported to the engine as 90 degrees.
		assertEquals(tiInterface.CAMERA_ORIENTATION_90_DEG, ShadowEngine.cameraOrientation);

		controller.pause();
		assertFalse(shadowOf(camera).isPreviewing());
		engineSays("DfusionReady");
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Sets the music volume to 5 with a silent ringer before resuming. After the resume the
		// music volume reads 0, the preview runs again and the loading screen is shown again.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		controller.resume();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingScreen).getVisibility());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Stopping releases the camera, closes the engine and clears the scenario. Starting again
		// reopens and reloads it with a single renderer, not a second one added.
		controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(ShadowEngine.opened);
		assertNull(ShadowEngine.scenario);

		controller.start();
		AppHarness.awaitLoading();
		assertTrue(ShadowEngine.opened);
		assertNotNull(ShadowEngine.scenario);
		assertEquals(1, countRenderers(activity));

		controller.pause().stop().destroy();
		// After destroy the microphone thread ends within two seconds and its recorder is
		// released.
		Thread microphone = ReflectionHelpers.getField(activity, "m_microphoneManager");
		microphone.join(2000);
		assertFalse(microphone.isAlive());
		Object recorder = ReflectionHelpers.getField(microphone, "m_audio_recorder");
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf((android.media.MediaRecorder) recorder).getState());
	}

	private static int countRenderers(MainActivity activity) {
		// Counts only the direct tiSurfaceView children of the first view under the content view.
		android.view.ViewGroup frame = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		int count = 0;
		for (int i = 0; i < frame.getChildCount(); i++) {
			count += frame.getChildAt(i) instanceof tiSurfaceView ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theRendererRendersThroughTheEngineAndForwardsAcquiredTouches() throws Exception {
		AppHarness.addBackCamera();
		MainActivity activity = AppHarness.start().get();
		tiSurfaceView renderer = AppHarness.renderer(activity.getWindow().getDecorView());

		// 800 by 480 reaches the engine as the width and height of the resize, and the default
		// display rotation gives 0 degrees.
		renderer.onSurfaceChanged(null, 800, 480);
		assertEquals(800, ShadowEngine.lastResize[2]);
		assertEquals(480, ShadowEngine.lastResize[3]);
		assertEquals(tiInterface.SCREEN_ORIENTATION_0_DEG, ShadowEngine.screenOrientation);
		// One draw gives exactly one render call.
		renderer.onDrawFrame(null);
		assertEquals(1, ShadowEngine.renders);

		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
		renderer.dispatchTouchEvent(down);
		// The touch screen is not acquired yet, so nothing is forwarded, but the down still
		// requests autofocus.
		assertTrue(ShadowEngine.events("touch").isEmpty());
		Camera camera = camera(activity);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		((tiInputManager) ShadowEngine.inputManager).acquireTouchScreen(true);
		// Once touch is acquired through the input manager the engine holds, the same down is
		// forwarded with its action and its x and y.
		renderer.dispatchTouchEvent(down);
		double[] touch = ShadowEngine.events("touch").get(0);
		assertEquals(MotionEvent.ACTION_DOWN, (int) touch[0]);
		assertEquals(10.0, touch[2], 0.0);
		assertEquals(20.0, touch[3], 0.0);
	}
}
