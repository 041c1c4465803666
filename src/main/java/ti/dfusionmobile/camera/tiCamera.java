package ti.dfusionmobile.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

/**
 * Wraps one opened android.hardware.Camera: applies the adapted parameters, keeps the latest
 * preview frame and pushes it to the SDK instance.
 */
public class tiCamera implements Camera.PreviewCallback {

/**
 * Log tag shared by every message of this class.
 */
private static final String LOGTAG = tiCamera.class.getName();
// One buffer is filled by the camera while the other waits to be pushed.
private static final int NUM_CALLBACK_BUFFERS = 2;

/**
 * Null before initialize and after release; every method that uses it checks for null first.
 */
private Camera                            _camera;
private int                               _cameraId;
private int                               _previewWidth;
private int                               _previewHeight;
private int                               _pixelFormat;
private boolean                           _useFrontCamera;
private int                               _roiX;
private int                               _roiY;
private int                               _roiWidth;
private int                               _roiHeight;
private Camera.Parameters                 _defaultParameters;
private boolean                           _started;
private boolean                           _video_in_full_push_mode;
private tiIntfNotificatorForRenderRequest _notificator;
/**
 * The latest preview frame not pushed yet, or null.
 */
private byte[]                            _newFrame;

/**
 * The id of the first camera facing the wanted way, or -1 when there is none. Before API 9 only
 * the default camera, 0, can be opened.
 */
public static int chooseCorrectCameraId(boolean wantFront) {
	if (tiHwSwInfo.getEvaluatedValue_APIVersion() < android.os.Build.VERSION_CODES.GINGERBREAD) {
		return 0;
	}
	int wantedFacing = wantFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
	// One-element array that receives the camera count from the call below.
	int[] numberOfCameras = new int[1];
	tiCrossAPIInvoke.invoke_method__Camera_getNumberOfCameras(numberOfCameras);
	for (int id = 0; id < numberOfCameras[0]; id++) {
		if (tiCrossAPIInvoke.invoke_method__Camera_getCameraInfo_facing(id) == wantedFacing) {
			return id;
		}
	}
	Log.e(LOGTAG, "No camera facing " + (wantFront ? "front" : "back"));
	return -1;
}

/**
 * widthAndHeight is overwritten in place only when true is returned; on false it keeps the
 * requested size.
 */
public static boolean getAdaptedCameraPictureSize(Camera camera, int[] widthAndHeight, int cameraId) {
	return getNearestSize(camera.getParameters().getSupportedPictureSizes(), widthAndHeight);
}

public static boolean getAdaptedCameraPreviewSize(Camera camera, int[] widthAndHeight, int cameraId) {
	return getNearestSize(camera.getParameters().getSupportedPreviewSizes(), widthAndHeight);
}

/**
 * fpsOut[0] gets the supported preview frame rate nearest to fps; false when none is listed.
 */
@SuppressWarnings("deprecation")
public static boolean getAdaptedCameraFPS(Camera camera, int fps, int cameraId, int[] fpsOut) {
	List<Integer> rates = camera.getParameters().getSupportedPreviewFrameRates();
	if (rates == null || rates.isEmpty()) {
		return false;
	}
	// Ties keep the rate listed first because the test is strict: for fps 25 and rates 15, 30, 20,
	// both 30 and 20 are 5 away, so 30 is kept.
	int nearest = rates.get(0);
	for (int rate : rates) {
		if (Math.abs(rate - fps) < Math.abs(nearest - fps)) {
			nearest = rate;
		}
	}
	fpsOut[0] = nearest;
	return true;
}

/**
 * Overwrites the requested size with the listed size nearest to it; false when none is listed.
 */
private static boolean getNearestSize(List<Camera.Size> sizes, int[] widthAndHeight) {
	if (sizes == null || sizes.isEmpty()) {
		return false;
	}
	Camera.Size nearest = null;
	// Distance is the width gap plus the height gap: for a 640x480 request, 800x480 scores 160 and
	// 720x480 scores 80, so 720x480 wins. Ties keep the size listed first.
	int nearestDistance = Integer.MAX_VALUE;
	for (Camera.Size size : sizes) {
		int distance = Math.abs(size.width - widthAndHeight[0]) + Math.abs(size.height - widthAndHeight[1]);
		if (distance < nearestDistance) {
			nearest = size;
			nearestDistance = distance;
		}
	}
	widthAndHeight[0] = nearest.width;
	widthAndHeight[1] = nearest.height;
	return true;
}

/**
 * Keeps the settings and applies them to the camera; false when the camera refuses them. The
 * image quality is kept by no camera parameter.
 */
@SuppressWarnings("deprecation")
public boolean initialize(Camera camera, int cameraId,
		                  int pictureWidth, int pictureHeight,
		                  int previewWidth, int previewHeight,
		                  int fps, int imageQuality, int pixelFormat, boolean useFrontCamera,
		                  int roiX, int roiY, int roiWidth, int roiHeight,
		                  boolean focusContinuous) {
	_camera         = camera;
	_cameraId       = cameraId;
	_previewWidth   = previewWidth;
	_previewHeight  = previewHeight;
	_pixelFormat    = pixelFormat;
	_useFrontCamera = useFrontCamera;
	_roiX           = roiX;
	_roiY           = roiY;
	_roiWidth       = roiWidth;
	_roiHeight      = roiHeight;
	try {
		// Taken before setParameters, so log_default_camera_parameters shows the settings the
		// camera had when it was opened.
		_defaultParameters = camera.getParameters();
		Camera.Parameters params = camera.getParameters();
		params.setPictureSize(pictureWidth, pictureHeight);
		params.setPreviewSize(_previewWidth, _previewHeight);
		params.setPreviewFrameRate(fps);
		params.setPreviewFormat(_pixelFormat);
		// Continuous video focus is set only when it is asked for and the camera lists it;
		// otherwise the focus mode stays as it was.
		if (focusContinuous && tiCrossAPIInvoke.invoke_method__Camera_Parameters_isSupported_FOCUS_MODE_CONTINUOUS_VIDEO(params)) {
			tiCrossAPIInvoke.invoke_method__Camera_Parameters_setFocusMode_FOCUS_MODE_CONTINUOUS_VIDEO(params);
		}
		camera.setParameters(params);
	} catch (RuntimeException e) {
		Log.e(LOGTAG, "The camera refused the parameters: " + e);
		return false;
	}
	return true;
}

public void log_default_camera_parameters() {
	log_camera_parameters("Default", _defaultParameters);
}

public void log_actual_camera_parameters() {
	if (_camera != null) {
		log_camera_parameters("Actual", _camera.getParameters());
	}
}

@SuppressWarnings("deprecation")
private void log_camera_parameters(String which, Camera.Parameters params) {
	if (params != null) {
		Log.i(LOGTAG, which + " camera parameters:");
		Log.i(LOGTAG, "    picture size  = " + params.getPictureSize().width + "x" + params.getPictureSize().height);
		Log.i(LOGTAG, "    preview size  = " + params.getPreviewSize().width + "x" + params.getPreviewSize().height);
		Log.i(LOGTAG, "    preview fps   = " + params.getPreviewFrameRate());
		Log.i(LOGTAG, "    preview format= " + params.getPreviewFormat());
		Log.i(LOGTAG, "    focus mode    = " + params.getFocusMode());
	}
}

public void setPreviewDisplay(SurfaceHolder holder) {
	if (_camera != null) {
		try {
			_camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(LOGTAG, "Could not set the preview display: " + e);
		}
	}
}

/**
 * Hands the camera buffers sized for a preview frame in the preview format and takes the frames.
 */
public void setupCameraPreview() {
	if (_camera != null) {
		// Example: 640x480 in NV21, 12 bits per pixel, gives 640*480*12/8 = 460800 bytes.
		int frameSize = _previewWidth * _previewHeight * ImageFormat.getBitsPerPixel(_pixelFormat) / 8;
		for (int i = 0; i < NUM_CALLBACK_BUFFERS; i++) {
			_camera.addCallbackBuffer(new byte[frameSize]);
		}
		// With buffers, the camera only fills buffers handed to addCallbackBuffer, so each frame
		// must go back to it or the preview runs out of buffers.
		_camera.setPreviewCallbackWithBuffer(this);
	}
}

/**
 * Synchronized so a push under way keeps its frame until it is done.
 */
public synchronized void unsetupCameraPreview() {
	if (_camera != null) {
		_camera.setPreviewCallbackWithBuffer(null);
	}
	_newFrame = null;
}

public void startCameraPreview() {
	if (_camera != null && !_started) {
		_camera.startPreview();
		_started = true;
	}
}

public void stopCameraPreview() {
	if (_camera != null && _started) {
		_camera.stopPreview();
	}
	// Cleared even without a camera, so isStarted reads false after release.
	_started = false;
}

public boolean isStarted() {
	return _started;
}

@Override
public void onPreviewFrame(byte[] data, Camera camera) {
	// Same lock as pushNewFrameToDFusion and unsetupCameraPreview; the push and the render request
	// below run outside this block.
	synchronized (this) {
		// A frame that was not pushed in time is dropped and its buffer goes back to the camera.
		if (_newFrame != null && _newFrame != data && _camera != null) {
			_camera.addCallbackBuffer(_newFrame);
		}
		_newFrame = data;
	}
	if (_video_in_full_push_mode) {
		pushNewFrameToDFusion();
	}
	// Read once into a local so a notificator cleared by another thread is not called after the
	// null check.
	tiIntfNotificatorForRenderRequest notificator = _notificator;
	if (notificator != null) {
		notificator.requestRender();
	}
}

/**
 * Pushes the frame that came since the last push, if any, then gives its buffer back.
 */
public synchronized void pushNewFrameToDFusion() {
	if (_newFrame != null) {
		// The frame goes out with the preview size, region of interest and pixel format kept at
		// initialize.
		tiInterface.getInstance().SDK_instanceVideocapturePushNewFrame(_newFrame, _previewWidth, _previewHeight,
				_roiX, _roiY, _roiWidth, _roiHeight, _pixelFormat);
		if (_camera != null) {
			// The buffer goes back to the camera only after the push call has returned.
			_camera.addCallbackBuffer(_newFrame);
		}
		// Null marks the frame as used, so a render with no new frame pushes nothing.
		_newFrame = null;
	}
}

public void setVideoInFullPushMode(boolean is_full_push) {
	_video_in_full_push_mode = is_full_push;
}

public void setNotificatorForRenderRequest(tiIntfNotificatorForRenderRequest notificator) {
	_notificator = notificator;
}

public void doAutoFocus() {
	if (_camera != null) {
		try {
			_camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					Log.i(LOGTAG, "Auto focus " + (success ? "done" : "failed"));
				}
			});
		} catch (RuntimeException e) {
			// The camera refuses to focus while its preview is stopped.
			Log.e(LOGTAG, "Auto focus failed: " + e);
		}
	}
}

public boolean isUsingFrontCamera() {
	return _useFrontCamera;
}

public int getCameraIDforAPI9plus() {
	return _cameraId;
}

public int getCameraROIx() {
	return _roiX;
}

public int getCameraROIy() {
	return _roiY;
}

public int getCameraROIwidth() {
	return _roiWidth;
}

public int getCameraROIheight() {
	return _roiHeight;
}

public int getCameraPreviewWidth() {
	return _previewWidth;
}

public int getCameraPreviewHeight() {
	return _previewHeight;
}

public int getCameraPreviewFormat() {
	return _pixelFormat;
}

/**
 * Stops the preview and frees the camera; safe to call again.
 */
public void release() {
	// Stops the preview and drops the callback and frame before releasing, and the release runs
	// under the lock so a push does not hand a buffer to a released camera.
	stopCameraPreview();
	unsetupCameraPreview();
	synchronized (this) {
		if (_camera != null) {
			_camera.release();
		}
		_camera = null;
	}
}

@Override
public void finalize() {
	// release can run again here because _camera is already null after the first call.
	release();
}

}
