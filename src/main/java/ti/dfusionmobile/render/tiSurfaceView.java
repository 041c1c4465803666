/*
 * Hosts the SDK instance's OpenGL rendering and acts as its own renderer, so the three Renderer
 * callbacks run on the GL thread. Surface creation builds the media player handler and registers
 * it with the engine. A size change passes the new viewport and screen orientation. Each draw
 * pushes the pending camera frame, refreshes the video textures and renders. Touches arrive on the
 * UI thread and are sent to the engine per pointer while the input manager has the touch screen
 * acquired.
 */
package ti.dfusionmobile.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.mediaplayer.tiMediaPlayerHandler;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

/**
 * The OpenGL view the SDK instance renders into. It is its own renderer, pushes the camera frames
 * and video textures before each render, and forwards touches while the touch screen is acquired.
 */
public class tiSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, tiIntfNotificatorForRenderRequest {

	private static final String LOGTAG = tiSurfaceView.class.getName();
	// SCREEN_ORIENTATION_* code for each Surface.ROTATION_* value.
	private static final int[] SCREEN_ORIENTATIONS = { tiInterface.SCREEN_ORIENTATION_0_DEG, tiInterface.SCREEN_ORIENTATION_90_DEG,
			tiInterface.SCREEN_ORIENTATION_180_DEG, tiInterface.SCREEN_ORIENTATION_270_DEG };

	private tiInputManager _inputManager;
	private tiCameraHandler _cameraHandler;
	private tiMediaPlayerHandler _mediaPlayerHandler;
	private boolean _autoFocusOnDownEvent;

	public tiSurfaceView(Context context, tiInputManager inputManager, tiCameraHandler cameraHandler, int glesVersion) {
		super(context);
		_inputManager = inputManager;
		_cameraHandler = cameraHandler;
		// The client version has to be set before setRenderer, which starts the GL thread;
		// GLSurfaceView throws when it is set afterwards.
		tiCrossAPIInvoke.invoke_method_GLSurfaceView_setEGLContextClientVersion(this, glesVersion);
		setRenderer(this);
	}

	public void setAutoFocusOnDownEvent(boolean on) {
		_autoFocusOnDownEvent = on;
	}

	/**
	 * Cleans the videos; the view renders none after this.
	 */
	public void release() {
		// The field is cleared before cleanALL so that onDrawFrame, which reads it into a local on
		// the GL thread, stops updating the textures of a handler that is being cleaned.
		tiMediaPlayerHandler mediaPlayerHandler = _mediaPlayerHandler;
		_mediaPlayerHandler = null;
		if (mediaPlayerHandler != null) {
			mediaPlayerHandler.cleanALL();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(LOGTAG, "Surface created");
		// Built here because the media player handler needs the GL thread.
		_mediaPlayerHandler = new tiMediaPlayerHandler(this, getContext());
		tiInterface.getInstance().SDK_instanceRegisterSoundManager(_mediaPlayerHandler, "ti/dfusionmobile/mediaplayer/tiMediaPlayerHandler");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// getRotation returns 0 to 3 for ROTATION_0 to ROTATION_270, so it indexes the table
		// directly; for example, ROTATION_90 gives SCREEN_ORIENTATION_90_DEG.
		int orientation = SCREEN_ORIENTATIONS[rotation];
		Log.i(LOGTAG, "Surface changed: " + width + "x" + height + ", " + tiInterface.getScreenOrientationAsString(orientation));
		// The viewport always starts at the origin and covers the whole surface.
		tiInterface.getInstance().SDK_instanceRenderingResize(0, 0, width, height);
		tiInterface.getInstance().SDK_instanceNotifyScreenOrientation(orientation);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// In full push mode the camera pushes each frame as it arrives.
		if (!_cameraHandler.getIsVideoInfullPushMode()) {
			_cameraHandler.pushNewFrameToDFusion();
		}
		tiMediaPlayerHandler mediaPlayerHandler = _mediaPlayerHandler;
		if (mediaPlayerHandler != null) {
			// Video textures are updated before the render call so that this frame draws their
			// latest image.
			mediaPlayerHandler.updateSurfTexImage();
		}
		tiInterface.getInstance().SDK_instanceRenderingRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The masked action drops the pointer index, so every pointer of a multi-touch event is
		// sent with the same action code.
		int action = event.getActionMasked();
		if (_inputManager.isAcquiredTouchScreen()) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				tiInterface.getInstance().SDK_instanceInputTouchAddEvent(action, event.getPointerId(i), event.getX(i), event.getY(i));
			}
		}
		// Autofocus runs on a first-finger down even when touches are not being forwarded to the
		// engine.
		if (action == MotionEvent.ACTION_DOWN && _autoFocusOnDownEvent) {
			_cameraHandler.doCameraFocusNow();
		}
		// Returning true consumes the down, so the view keeps receiving the moves and ups of the
		// same gesture.
		return true;
	}
}
