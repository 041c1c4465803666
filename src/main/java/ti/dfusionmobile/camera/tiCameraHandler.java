/*
 * Opens and configures the device camera for the SDK, and exposes its capture settings.
 * createCamera reads the requested size, FPS, pixel format and front/back choice from the
 * tiInterface singleton. The static forced values, if active, replace those settings. It then
 * opens the camera by id, adapts the sizes and FPS to what the device supports, rescales the ROI,
 * and wraps the result in a tiCamera. In layered mode it also adds a tiCameraPreview surface to
 * the given FrameLayout. The static forcing setters are shared by every handler instance and must
 * run before createCamera (or getCameraOrientation) to take effect. Most other methods forward to
 * _camera and quietly do nothing, or return a neutral value, when no camera is open.
 */
package ti.dfusionmobile.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.widget.FrameLayout;

import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

public class tiCameraHandler {

/**
 * Set only by initialize and passed to the preview view, so it must be non-null before
 * createCamera runs in layered mode.
 */
private Context         			_ctx;
/**
 * Non-null only after a successful createCamera; every forwarding method checks it before use.
 */
private tiCamera             		_camera;
private tiCameraPreview     		_cameraPreview;
private FrameLayout         		_frameLayout;
/**
 * Given to the preview view so destroyCamera can check, through findViewById, that the view is
 * still in the layout before removing it.
 */
private final static int        	CAMERAVIEW_ID = 1;
/**
 * Kept in this object as well as forwarded to _camera, so getIsVideoInfullPushMode answers even
 * when no camera exists.
 */
private boolean						_video_in_full_push_mode;

//
// Optionally used, if we want to force the camera to use some particular
// set of raw parameters.
//
private static boolean _forcedRaw_isActive                 = false;
/**
 * Read by createCamera only while _forcedRaw_isActive is true. The ROI fields are in the forced
 * width×height coordinates and are rescaled there to the adapted preview size.
 */
private static int     _forcedRaw_cameraWidth              = 0;
private static int     _forcedRaw_cameraHeight             = 0;
private static int     _forcedRaw_cameraFps                = 0;
private static int     _forcedRaw_cameraRawROIx            = 0;
private static int     _forcedRaw_cameraRawROIy            = 0;
private static int     _forcedRaw_cameraRawROIwidth        = 0;
private static int     _forcedRaw_cameraRawROIheight       = 0;
private static int     _forcedRaw_cameraAndroidPixelFormat = 0;
private static boolean _forcedRaw_wantUseFrontCamera       = false;

//
// Optionally used, if we want to force the camera to use some particular
// orientation raw value (-1 means not used, otherwise it is the angle in degrees).
//
private static int     _forcedOrientation_value = -1;
/**
 * When true, getCameraOrientation returns _forcedOrientation_value without querying the camera at
 * all.
 */
private static boolean _forcedOrientation_isActive = false;

//
// Optionally used, if we want to force the camera into continuous focus mode
//
private static boolean _forcedFocusContinuous = false;

/**
 * Clears only the raw forcing; the forced orientation and the continuous-focus flag keep their
 * current values.
 */
public static void resetCameraForcedRawValues () {
	//
	// Reset the values. This way we signal for the camera creation to behave in
	// the normal (default) way: the one where we figure out the camera raw (and other)
	// values by using the Android API for the camera.
	//
    _forcedRaw_isActive                 = false;
    _forcedRaw_cameraWidth              = 0;
    _forcedRaw_cameraHeight             = 0;
    _forcedRaw_cameraFps                = 0;
    _forcedRaw_cameraRawROIx            = 0;
    _forcedRaw_cameraRawROIy            = 0;
    _forcedRaw_cameraRawROIwidth        = 0;
    _forcedRaw_cameraRawROIheight       = 0;
    _forcedRaw_cameraAndroidPixelFormat = 0;
    _forcedRaw_wantUseFrontCamera       = false;
}

/**
 * Unlike the raw values, this takes effect on the very next getCameraOrientation call. For
 * example, 90 enables forcing at 90, while 45 or -90 turns forcing off.
 */
public static void setCameraForcedOrientation(int rotation_degrees) {

	//
	// Only right angles enable the forced rotation; any other value disables it.
	//
	switch (rotation_degrees) {
	case   0 :
	case  90 :
	case 180 :
	case 270 :
		_forcedOrientation_value    = rotation_degrees;
		_forcedOrientation_isActive = true;
		break;
	default  :
		_forcedOrientation_value    = -1;
		_forcedOrientation_isActive = false;
		break;
	}
	
    if (_forcedOrientation_isActive) {
        Log.i("D'Fusion orientation", "Enabled  forced camera orientation, set to " + rotation_degrees + " deg (raw value = " + _forcedOrientation_value + ")");
    } else {
        Log.i("D'Fusion orientation", "Disabled forced camera orientation");
    }
}

/**
 * No range check is made, and the values stay in force for every later createCamera until
 * resetCameraForcedRawValues is called.
 */
public static void setCameraForcedRawValues(int     cameraWidth,
									  		int     cameraHeight,
									  		int     cameraFps,
                                              int     cameraRawROIx,
                                              int     cameraRawROIy,
                                              int     cameraRawROIwidth,
                                              int     cameraRawROIheight,
                                              int     androidPixelFormat,
                                              boolean wantUseFrontCamera) {
	//
	// Set the forcing values. They are used the next time the camera is created.
	//
    _forcedRaw_isActive                 = true;
    _forcedRaw_cameraWidth              = cameraWidth;
    _forcedRaw_cameraHeight             = cameraHeight;
    _forcedRaw_cameraFps                = cameraFps;
    _forcedRaw_cameraRawROIx            = cameraRawROIx;
    _forcedRaw_cameraRawROIy            = cameraRawROIy;
    _forcedRaw_cameraRawROIwidth        = cameraRawROIwidth;
    _forcedRaw_cameraRawROIheight       = cameraRawROIheight;
    _forcedRaw_cameraAndroidPixelFormat = androidPixelFormat;
    _forcedRaw_wantUseFrontCamera       = wantUseFrontCamera;
}

private static final String LOGTAG = tiCameraHandler.class.getName();

/**
 * Clears per-instance state only; the static forced values are left untouched.
 */
private void reset_member_variables() {
	
	_ctx                = null;
	_camera             = null;
	_cameraPreview      = null;
	_frameLayout        = null;
	//
	_video_in_full_push_mode = false;
}

public tiCameraHandler() {
	
	reset_member_variables();
}

/**
 * Must be called before createCamera, because the stored context is what the preview view is built
 * with.
 */
public void initialize(Context context) {
	_ctx = context;
}

/**
 * Also drops the context, so initialize has to be called again before another createCamera.
 */
public void release() {
	
	destroyCamera();
	reset_member_variables();
}

/**
 * Runs as a chain of if (ret) steps, each executed only when every earlier step succeeded. It
 * returns false for a null layout, a missing interface, -1 settings, no camera id, an open
 * failure, a failed adaptation or a failed initialization; in each case it releases whatever was
 * already opened.
 */
public boolean createCamera(FrameLayout layout) {
	boolean ret = true;
	//
	int     cameraWidth                = 0;
	int     cameraHeight               = 0;
	int     cameraFps                  = 0;
    // The ROI is only ever set from the forced values; otherwise it stays all zero, and the
    // scaling below keeps it zero.
    int     cameraRawROIx              = 0;
    int     cameraRawROIy              = 0;
    int     cameraRawROIwidth          = 0;
    int     cameraRawROIheight         = 0;
	int     cameraAndroidPixelFormat   = 0;
	boolean cameraWantUseFrontCamera   = false;
	// -1 means no camera id was chosen; the older-API open path never uses it.
	int     camera_id                  = -1;
	Camera  cam                        = null;
	
	if (ret) {
		if (layout == null) {
			ret = false;
		}
	}
	//
	tiInterface tiCamera_tiInterface = null;
	if (ret) {
		tiCamera_tiInterface = tiInterface.getInstance();
		if (tiCamera_tiInterface == null) {
			ret = false;
		}
	}
	//
    if (ret) {
		cameraWidth                = tiCamera_tiInterface.SDK_instanceVideocaptureGetWidth();
		cameraHeight               = tiCamera_tiInterface.SDK_instanceVideocaptureGetHeight();
		cameraFps                  = tiCamera_tiInterface.SDK_instanceVideocaptureGetFPS();
		cameraAndroidPixelFormat   = tiCamera_tiInterface.SDK_instanceVideocaptureGetAndroidPixelFormat();
		cameraWantUseFrontCamera   = tiCamera_tiInterface.SDK_instanceVideocaptureIsUsingFrontCamera();
		//
		Log.i("createCamera", "Requested parameters (by configuration file):");
		Log.i("createCamera", "    cameraWidth        = " + String.valueOf(cameraWidth));
		Log.i("createCamera", "    cameraHeight       = " + String.valueOf(cameraHeight));
		Log.i("createCamera", "    cameraFPS          = " + String.valueOf(cameraFps));
		Log.i("createCamera", "    AndroidPixelFormat = " + String.valueOf(cameraAndroidPixelFormat));
		Log.i("createCamera", "    wantUseFrontCamera = " + String.valueOf(cameraWantUseFrontCamera));
    }
    
    if (ret) {
        // -1 from any of these getters marks unusable settings; this check runs before forcing, so
        // forced values do not bypass it.
        if (cameraWidth == -1  || cameraHeight == -1 || cameraFps == -1 || cameraAndroidPixelFormat == -1) {
            Log.e("createCamera", "ERROR : parameters got via configuration file are not correct (the application is just at the point of being terminated?)");
            ret = false;
        }
    }
    
    if (ret) {
        // The forced set replaces the configured values as a whole, including the front/back
        // camera choice.
        if (_forcedRaw_isActive) {
            cameraWidth                = _forcedRaw_cameraWidth;
            cameraHeight               = _forcedRaw_cameraHeight;
            cameraFps                  = _forcedRaw_cameraFps;
            cameraRawROIx              = _forcedRaw_cameraRawROIx;
            cameraRawROIy              = _forcedRaw_cameraRawROIy;
            cameraRawROIwidth          = _forcedRaw_cameraRawROIwidth;
            cameraRawROIheight         = _forcedRaw_cameraRawROIheight;
    		cameraAndroidPixelFormat   = _forcedRaw_cameraAndroidPixelFormat;
    		cameraWantUseFrontCamera   = _forcedRaw_wantUseFrontCamera;
            //
            Log.i("createCamera", "Using forced raw camera parameters:");
            Log.i("createCamera", "    cameraWidth        = " + String.valueOf(cameraWidth));
            Log.i("createCamera", "    cameraHeight       = " + String.valueOf(cameraHeight));
            Log.i("createCamera", "    cameraFPS          = " + String.valueOf(cameraFps));
            Log.i("createCamera", "    cameraRawROIx      = " + String.valueOf(cameraRawROIx));
            Log.i("createCamera", "    cameraRawROIy      = " + String.valueOf(cameraRawROIy));
            Log.i("createCamera", "    cameraRawROIwidth  = " + String.valueOf(cameraRawROIwidth));
            Log.i("createCamera", "    cameraRawROIheight = " + String.valueOf(cameraRawROIheight));
            Log.i("createCamera", "    AndroidPixelFormat = " + String.valueOf(cameraAndroidPixelFormat));
            Log.i("createCamera", "    wantUseFrontCamera = " + String.valueOf(cameraWantUseFrontCamera));
        }
    }
    
    if (ret) {
    	camera_id  = tiCamera.chooseCorrectCameraId(cameraWantUseFrontCamera);
    	if (camera_id == -1) {
    		ret = false;
    	}
    }
    
    if (ret) {
    	// From API 9 the camera is opened by id through tiCrossAPIInvoke, which returns its result
    	// in a one-element array. Below API 9 the no-argument Camera.open() is used instead.
    	if (tiHwSwInfo.getEvaluatedValue_APIVersion() >= android.os.Build.VERSION_CODES.GINGERBREAD) {
    		//
    		// We are running on devices with android version above 2.2 which means
    		// that the camera has the method: public static Camera open(int index)
    		//
                Camera[] cam_list = new Camera[1];
                cam_list[0]       = null;
            // A false return leaves cam null, and the null check below then also fails the chain.
            ret = tiCrossAPIInvoke.invoke_method_Camera_open_with_id(cam_list,
            		                                                 camera_id);
            if (ret) {
            	cam = cam_list[0];
            }
    	} else {
    		cam = Camera.open();
    	}
    	if (cam == null) {
    		ret = false;
    	}
    }
    
    //
    // Both the picture size and the preview size start from the requested size and
    // are then adapted to what the device supports.
    //
    int[] cameraPictureWidth_andHeight_array = new int[2];
          // These arrays are in/out parameters: each getAdapted call starts from the requested
          // values and overwrites them in place with supported ones.
          cameraPictureWidth_andHeight_array[0] = cameraWidth;
          cameraPictureWidth_andHeight_array[1] = cameraHeight;
    int[] cameraPreviewWidth_andHeight_array = new int[2];
          cameraPreviewWidth_andHeight_array[0] = cameraWidth;
          cameraPreviewWidth_andHeight_array[1] = cameraHeight;
    // The requested FPS is also passed separately to getAdaptedCameraFPS; only this array receives
    // the adapted value.
    int[] cameraFps_array                    = new int[1];
          cameraFps_array[0]                 = cameraFps;
    
    if (ret) {
    	Log.i("createCamera", "Adapted parameters to the actual device possibilities:");
    }
    if (ret) {
    	ret = tiCamera.getAdaptedCameraPictureSize(cam,
    			                                   cameraPictureWidth_andHeight_array,
    			                                   camera_id);
    }
    if (ret) {
    	ret = tiCamera.getAdaptedCameraPreviewSize(cam,
    			                                   cameraPreviewWidth_andHeight_array,
    			                                   camera_id);
    }
    if (ret) {
    	ret = tiCamera.getAdaptedCameraFPS(cam,
    			                           cameraFps,
    			                           camera_id,
    			                           cameraFps_array);
    }
    if (ret) {
    	//
    	// Adapt the camera ROI, as well, for it to be compatible with the (possibly) adapted camera preview size.
    	//
    	float scale_x = (float)cameraPreviewWidth_andHeight_array[0] / cameraWidth;
    	float scale_y = (float)cameraPreviewWidth_andHeight_array[1] / cameraHeight;
    	//
    	cameraRawROIx      = (int)(scale_x * cameraRawROIx      + 0.5f);
    	cameraRawROIy      = (int)(scale_y * cameraRawROIy      + 0.5f);
    	cameraRawROIwidth  = (int)(scale_x * cameraRawROIwidth  + 0.5f);
    	cameraRawROIheight = (int)(scale_y * cameraRawROIheight + 0.5f);
		Log.i("createCamera", "    Adapted camera ROI x      : " + String.valueOf(cameraRawROIx));
		Log.i("createCamera", "    Adapted camera ROI y      : " + String.valueOf(cameraRawROIy));
		Log.i("createCamera", "    Adapted camera ROI width  : " + String.valueOf(cameraRawROIwidth));
		Log.i("createCamera", "    Adapted camera ROI height : " + String.valueOf(cameraRawROIheight));
    }
    if (ret) {
    	Log.i("createCamera", "    Adapted camera picture size : " + String.valueOf(cameraPictureWidth_andHeight_array[0]) + " "
    		                                                          + String.valueOf(cameraPictureWidth_andHeight_array[1]));
    	Log.i("createCamera", "    Adapted camera preview size : " + String.valueOf(cameraPreviewWidth_andHeight_array[0]) + " "
    		                                                          + String.valueOf(cameraPreviewWidth_andHeight_array[1]));
    	Log.i("createCamera", "    Adapted camera FPS : "          + String.valueOf(cameraFps_array[0])                    );
    }
    
    if (ret) {
    	_camera = new tiCamera();
    	if (_camera == null) {
    		ret = false;
    	}
    }
    
    if (ret) {
    	// The adapted sizes and FPS, not the requested ones, are what the camera is configured
    	// with. _forcedFocusContinuous is read here, so setCameraForcedFocusModeContinuous must be
    	// called beforehand.
    	ret = _camera.initialize(cam,
    			                 camera_id,
    			                 cameraPictureWidth_andHeight_array[0],
    			                 cameraPictureWidth_andHeight_array[1],
    			                 cameraPreviewWidth_andHeight_array[0],
    			                 cameraPreviewWidth_andHeight_array[1],
    			                 cameraFps_array[0],
                                 // image quality
                                 256,
                                 cameraAndroidPixelFormat,
                                 cameraWantUseFrontCamera,
                                 cameraRawROIx,
                                 cameraRawROIy,
                                 cameraRawROIwidth,
                                 cameraRawROIheight,
                                 _forcedFocusContinuous);
    }
    
    if (ret) {
		_camera.log_default_camera_parameters();
		_camera.log_actual_camera_parameters();
    }

	if (ret) {
		// Outside layered mode no view is created, and _frameLayout stays null.
		if (tiHwSwInfo.getSupportsLayeredMode()) {
			// A camera preview surface is required.
			Log.i(LOGTAG, "A camera preview surface is required");
    
			_frameLayout = layout;
			
        	// 1.  Create instance of the surface view
        	_cameraPreview = new tiCameraPreview(_ctx, _camera);
        
        	// 2.  Set id so we can find it later
        	_cameraPreview.setId(CAMERAVIEW_ID);
        	// 3.  Add to layout
        	_frameLayout.addView(_cameraPreview);
		}
	}

    // The preview view is only created after every step has succeeded, so on failure only the
    // camera needs releasing. If the wrapper was never built, the raw Camera is released directly;
    // otherwise the wrapper releases it.
    if (! ret) {
    	
    	if (_camera == null) {
    		if (cam != null) {
    			cam.release();
    		}
    	} else {
    		_camera.release();
    	}
    	
    	_camera = null;
    	Log.e(LOGTAG, "Camera could not be opened correctly, won't be available.");
    }

	return ret;
}

/**
 * The notificator is cleared first, while _camera is still set, because
 * setNotificatorForRenderRequest forwards only to an existing camera. The view is removed only if
 * it is still a child of the layout. The preview is released before the camera wrapper they share,
 * and _cameraPreview and _camera end up null either way.
 */
public void destroyCamera() {

	// Reset the related variables.
	setNotificatorForRenderRequest(null);

	if (_cameraPreview != null) {
		if (_frameLayout != null) {
    		if (_frameLayout.findViewById(_cameraPreview.getId()) != null) {
    			_frameLayout.removeView(_cameraPreview);
    		}
    	}
    	_cameraPreview.release();
	}
    _cameraPreview = null;
    
    if (_camera != null) {
    	_camera.release();
    }
    _camera = null;
    
    _frameLayout = null;
}

/**
 * This and the following size, ROI and format getters return 0 when no camera is open, which
 * callers cannot tell apart from a real zero.
 */
public int getCameraROIx() {
	if (_camera != null) {
		return _camera.getCameraROIx();
	} else {
		return 0;
	}
}

public int getCameraROIy() {
	if (_camera != null) {
		return _camera.getCameraROIy();
	} else {
		return 0;
	}
}

public int getCameraROIwidth() {
	if (_camera != null) {
		return _camera.getCameraROIwidth();
	} else {
		return 0;
	}
}

public int getCameraROIheight() {
	if (_camera != null) {
		return _camera.getCameraROIheight();
	} else {
		return 0;
	}
}

public int getCameraPreviewWidth() {
	if (_camera != null) {
		return _camera.getCameraPreviewWidth();
	} else {
		return 0;
	}
}

public int getCameraPreviewHeight() {
	if (_camera != null) {
		return _camera.getCameraPreviewHeight();
	} else {
		return 0;
	}
}

public int getCameraPreviewFormat() {
	if (_camera != null) {
		return _camera.getCameraPreviewFormat();
	} else {
		return 0;
	}
}

public void pushNewFrameToDFusion() {
	if (_camera != null) {
		_camera.pushNewFrameToDFusion();
	}
}

/**
 * Returns the stored flag whether or not a camera exists.
 */
public boolean getIsVideoInfullPushMode() {
	return _video_in_full_push_mode;
}

public void startCamera() {
	if (_camera != null) {
		_camera.startCameraPreview();
	}
}

public void stopCamera() {
	if (_camera != null) {
		_camera.stopCameraPreview();
	}
}

/**
 * Resume and pause map to setting up and tearing down the preview; startCamera and stopCamera
 * start and stop it separately.
 */
public void onResume() {
	if (_camera != null) {
		_camera.setupCameraPreview();
	}
}
public void onPause() {
	if (_camera != null) {
		_camera.unsetupCameraPreview();
	}
}

public void doCameraFocusNow() {
	if (_camera != null) {
		_camera.doAutoFocus();
	}
}

public void setNotificatorForRenderRequest(tiIntfNotificatorForRenderRequest notificator) {
	if (_camera != null) {
		_camera.setNotificatorForRenderRequest(notificator);
	}
}

/**
 * The flag is stored first so it is kept even when no camera is open to forward it to.
 */
public void setVideoInFullPushMode(boolean is_full_push) {
	_video_in_full_push_mode = is_full_push;
	
	if (_camera != null) {
		_camera.setVideoInFullPushMode(_video_in_full_push_mode);
	}
}

public boolean isUsingFrontCamera() {
	if (_camera != null) {
		return _camera.isUsingFrontCamera();
	} else {
		return false;
	}
}

/**
 * A forced orientation wins whenever one is active. Otherwise, from API 9 the orientation comes
 * from the camera info for the wrapper's id, and a negative id leaves -1. With neither forcing nor
 * a camera, -1 is returned.
 */
public int getCameraOrientation() {
	int ret = -1;
	
	if (_forcedOrientation_isActive) {
		
		ret = _forcedOrientation_value;
	} else {
		if (_camera != null) {
        	if (tiHwSwInfo.getEvaluatedValue_APIVersion() >= android.os.Build.VERSION_CODES.GINGERBREAD) {
        		//
        		// NOTE : remember,
        		//        the function invoke_method__Camera_getCameraInfo_orientation(...)
        		//        should not be called on a device with android version less than 2.3 !
        		//
            	int cameraID = _camera.getCameraIDforAPI9plus();
            	if (cameraID >= 0) {
                    ret = tiCrossAPIInvoke.invoke_method__Camera_getCameraInfo_orientation(cameraID);
            	}
        	} else {
        		// Below API 9 there is no camera info to query, so a fixed value is used: 0 for
        		// the front camera and 90 for the back.
        		ret = _camera.isUsingFrontCamera() ? 0 : 90;
        	}
		}
	}
	
	return ret;
}

/**
 * One-way: nothing in this class sets the flag back to false, and it only affects cameras created
 * after this call.
 */
public static void setCameraForcedFocusModeContinuous() {
	_forcedFocusContinuous = true;
}

}
