package ti.dfusionmobile;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.download.tiDownloadManager;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.render.tiSurfaceView;

/**
 * Creates the engine's parts for an activity (renderer view, input and download managers, camera)
 * and joins them to the SDK instance.
 */
public class tiComponent {

	private static final String LOGTAG = tiComponent.class.getName();

	private Activity _activity;
	private tiInterface _tiInterface;
	/**
	 * ES 1 until setRendererType asks for ES 2.
	 */
	private int _glesVersion = 1;
	private List<String> _requestCommands = new ArrayList<String>();
	private List<String[]> _requestArgs = new ArrayList<String[]>();
	private boolean _autoFocusOnDownEvent = false;

	private FrameLayout _frameLayout;
	private tiSurfaceView _surfaceView;
	private tiInputManager _inputManager;
	private tiDownloadManager _downloadManager;
	private tiCameraHandler _cameraHandler;

	public tiComponent(Activity activity) {
		_activity = activity;
		_tiInterface = tiInterface.getInstance();
	}

	/**
	 * "TI_RENDERER_GLES2" gives an OpenGL ES 2 renderer view, any other type ES 1.
	 */
	public void setRendererType(String type) {
		_glesVersion = type.equals("TI_RENDERER_GLES2") ? 2 : 1;
	}

	/**
	 * Kept and enqueued each time initialize opens the instance.
	 */
	public void postRequest(String cmd, String[] args) {
		// Two parallel lists; a command and its arguments share an index.
		_requestCommands.add(cmd);
		_requestArgs.add(args);
	}

	/**
	 * Ends the parts of an earlier call, then builds a new set in the layout.
	 */
	public void initialize(FrameLayout frameLayout) {
		// A second call terminates first, which also closes the instance, so the check below
		// reopens it and replays the requests.
		if (_frameLayout != null) {
			terminate();
		}
		// Requests are enqueued only when this call opens the instance.
		if (!_tiInterface.SDK_instanceIsOpened()) {
			_tiInterface.SDK_instanceOpen(0);
			for (int i = 0; i < _requestCommands.size(); i++) {
				_tiInterface.SDK_instanceEnqueueCommand(_requestCommands.get(i), _requestArgs.get(i));
			}
		}
		_frameLayout = frameLayout;
		_inputManager = new tiInputManager(_activity);
		_cameraHandler = new tiCameraHandler();
		_cameraHandler.initialize(_activity);
		// The camera handler is built first because the view takes it.
		_surfaceView = new tiSurfaceView(_activity, _inputManager, _cameraHandler, _glesVersion);
		_surfaceView.setAutoFocusOnDownEvent(_autoFocusOnDownEvent);
		_frameLayout.addView(_surfaceView);
		// The view is in the layout before the input and download managers register it.
		_inputManager.register(_surfaceView);
		_downloadManager = new tiDownloadManager();
		_downloadManager.register(_surfaceView);
	}

	public void activateAutoFocusOnDownEvent(boolean on) {
		_autoFocusOnDownEvent = on;
		if (_surfaceView != null) {
			_surfaceView.setAutoFocusOnDownEvent(on);
		}
	}

	/**
	 * The engine then calls target.method(String[]) when the scenario calls the app function name.
	 */
	public void registerCommunicationCallback(String name, Object target, String method) {
		_tiInterface.SDK_instanceRegisterAppFunction(name, target, method);
	}

	/**
	 * Loads the scenario with its folder as data folder; once loaded, the camera is created on the
	 * UI thread.
	 */
	public void loadScenario(String path) {
		// A path with no folder part gives null as data folder.
		if (!_tiInterface.SDK_instanceLoad(path, new File(path).getParent())) {
			Log.e(LOGTAG, "Could not load the scenario " + path);
			return;
		}
		// createCamera runs on the UI thread even when this is called from a loading thread.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_cameraHandler.createCamera(_frameLayout);
				_cameraHandler.setNotificatorForRenderRequest(_surfaceView);
				// CAMERA_ORIENTATION_0_DEG to _270_DEG follow each other from 1.
				int degrees = _cameraHandler.getCameraOrientation();
				// Only 0, 90, 180 and 270 map; 90 gives CAMERA_ORIENTATION_0_DEG + 1, while 45 or
				// 360 give CAMERA_ORIENTATION_UNDEFINED.
				int orientation = (degrees >= 0 && degrees < 360 && degrees % 90 == 0) ? degrees / 90 + tiInterface.CAMERA_ORIENTATION_0_DEG : tiInterface.CAMERA_ORIENTATION_UNDEFINED;
				_tiInterface.SDK_instanceNotifyCameraOrientation(orientation);
			}
		});
	}

	public void playScenario() {
		_cameraHandler.startCamera();
	}

	public void pauseScenario() {
		_cameraHandler.stopCamera();
	}

	public void onResume() {
		_surfaceView.onResume();
		_cameraHandler.onResume();
	}

	public void onPause() {
		_surfaceView.onPause();
		_cameraHandler.onPause();
	}

	/**
	 * Ends what initialize and loadScenario started.
	 */
	public void terminate() {
		// Needs an earlier initialize; the managers and view are dereferenced without null checks.
		_downloadManager.stopAllTasks();
		_inputManager.unacquireAllDevices();
		_cameraHandler.release();
		_surfaceView.release();
		if (_frameLayout != null) {
			_frameLayout.removeView(_surfaceView);
		}
		_frameLayout = null;
		// Unloads the scenario before closing the instance.
		_tiInterface.SDK_instanceUnload();
		_tiInterface.SDK_instanceClose();
	}

	public void enqueueCommand(String name, String[] args) {
		_tiInterface.SDK_instanceEnqueueCommand(name, args);
	}
}
