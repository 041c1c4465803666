/*
 * Test helpers that drive MainActivity under Robolectric: they start it through its full setup,
 * wait for its background loading, register a back camera with the camera shadow and find the
 * renderer view in a view tree.
 */
package com.torrizo.chronobombdu;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import standin.AndroidUrlHandlers;

import ti.dfusionmobile.render.tiSurfaceView;

/**
 * Starts MainActivity as the launcher does and waits for its loading thread.
 */
public class AppHarness {

	public static ActivityController<MainActivity> start() throws InterruptedException {
		AndroidUrlHandlers.install();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		awaitLoading();
		return controller;
	}

	/** Waits for the loading thread, then runs what it posted to the UI thread. */
	public static void awaitLoading() throws InterruptedException {
		// getAllStackTraces takes a snapshot of the live threads. Each one named DFusionLoading is
		// joined for at most ten seconds, and when none is found there is no wait.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("DFusionLoading")) {
				thread.join(10000);
			}
		}
		// Idling the main looper then runs what was posted to the UI thread, such as the camera
		// creation that follows a loaded scenario.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registers camera id 0 facing back with orientation 90, which tiComponent reports to the
		// engine as CAMERA_ORIENTATION_90_DEG.
		ShadowCamera.addCameraInfo(0, info);
	}

	/**
	 * Depth-first search that returns the first tiSurfaceView found, or null when the tree has
	 * none.
	 */
	public static tiSurfaceView renderer(View view) {
		if (view instanceof tiSurfaceView) {
			return (tiSurfaceView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tiSurfaceView found = renderer(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
