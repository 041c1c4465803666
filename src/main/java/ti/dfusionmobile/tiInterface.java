/*
 * Wraps a native Android library behind a lazily created singleton whose public SDK_ methods each
 * forward to a private native method with instance id 0. Building the single object loads the
 * library if needed and probes every native entry point once, with instance id 1 and placeholder
 * arguments, to detect binding errors. It then points the native data directory at external
 * storage unless tiHwSwInfo asks otherwise, and runs global initialization. A static ReentrantLock
 * created by that constructor is held around each native call, and getLock exposes it to other
 * callers. Finalization closes the instance if it is opened and terminates the global layer.
 */
package ti.dfusionmobile;

import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ti.dfusionmobile.hwswinfo.tiHwSwInfo;

public class tiInterface {
	// default
	public static final int SCREEN_ORIENTATION_UNDEFINED = 0;
	/**
	 * Screen codes order the angles 90, 0, 270, 180 for values 1 to 4, unlike the camera codes
	 * below, so a screen value must not be passed where a camera value is expected; 0 means
	 * undefined in both sets.
	 */
	public static final int SCREEN_ORIENTATION_90_DEG = 1;
	public static final int SCREEN_ORIENTATION_0_DEG = 2;
	public static final int SCREEN_ORIENTATION_270_DEG = 3;
	public static final int SCREEN_ORIENTATION_180_DEG = 4;
	/**
	 * Camera codes run in plain angle order, from 1 for 0 degrees up to 4 for 270 degrees.
	 */
	public static final int CAMERA_ORIENTATION_UNDEFINED = 0;
	public static final int CAMERA_ORIENTATION_0_DEG = 1;
	public static final int CAMERA_ORIENTATION_90_DEG = 2;
	public static final int CAMERA_ORIENTATION_180_DEG = 3;
	public static final int CAMERA_ORIENTATION_270_DEG = 4;

	/**
	 * Set only after System.loadLibrary succeeds; finalize checks it before making any native
	 * call.
	 */
	private static boolean _libraryLoaded = false;

	private final static String LOGTAG = tiInterface.class.getName();

	// Singleton
	private static tiInterface _instance = null;
	/**
	 * Private so that getInstance is the only way to build the object; failures during the checks
	 * below are logged rather than thrown, so an instance is still created when the library or a
	 * symbol is missing.
	 */
	private tiInterface() {
		// Load library
		if(!_libraryLoaded) {
			// A load failure is only logged inside loadLibrary, so the integrity check below is
			// where a LinkageError then surfaces.
			loadLibrary();
		}
		// The lock is static but assigned here, so it exists only once the first instance has been
		// constructed.
		_lock = new ReentrantLock();

		// Verify if JNI interface is correct
		Log.i(LOGTAG, "Checking interface integrity");
		boolean passed = true;
		try {
			_lock.lock();
			// Calls every native method once with instance id 1 and dummy arguments; a method with
			// no bound native implementation throws UnsatisfiedLinkError, a LinkageError caught
			// below. Return values are discarded, and only the absence of a throw is checked.
			JNIglobalInitialize(1);
			JNIglobalTerminate(1);
			JNIglobalSetCustomUserAppDataDirectory(1, "");
			JNIinstanceGetVersion(1);
			JNIinstanceOpen(1, 0);
			JNIinstanceClose(1);
			JNIinstanceIsOpened(1);
			JNIinstanceSetCustom(1, "");
			JNIinstanceUnload(1);
			JNIinstanceLoad(1, "null", "null");
			JNIinstanceRenderingResize(1, 0, 0, 0, 0);
			JNIinstanceRenderingRender(1);
			JNIinstanceNotifyScreenOrientation(1, 0);
			JNIinstanceNotifyCameraOrientation(1, 0);
			JNIinstanceVideocaptureGetFrameROIx(1);
			JNIinstanceVideocaptureGetFrameROIy(1);
			JNIinstanceVideocaptureGetFrameROIwidth(1);
			JNIinstanceVideocaptureGetFrameROIheight(1);
			JNIinstanceVideocaptureGetWidth(1);
			JNIinstanceVideocaptureGetHeight(1);
			JNIinstanceVideocaptureGetFPS(1);
			JNIinstanceVideocaptureGetAndroidPixelFormat(1);
			JNIinstanceVideocaptureIsUsingFrontCamera(1);
			JNIinstanceVideocapturePushNewFrame(1, null, 0,0,0,0,0,0,0);
			JNIinstanceRegisterSoundManager(1, null, "");
			JNIinstanceRegisterLicenseNotification(1, null,"","");
			JNIinstanceRegisterInputManager(1, null, "null");
			JNIinstanceInputKeyboardAddEvent(1, 1, 1);
			JNIinstanceInputTouchAddEvent(1, 0, 0, 0, 0);
			JNIinstanceInputLocationAddEvent(1, 0, 0, 0, 0, 0, 0, 0, 0);
			JNIinstanceInputAccelAddEvent(1, 1, 0, 0);
			JNIinstanceInputCompassAddEvent(1, 1, 0, 0);
			JNIinstanceInputGyroscopeAddEvent(1, 1, 0, 0);
			JNIinstanceInputMotionAddEvent(1, 0,0,0, 0,0,0, 0,0,0);
			JNIinstanceEnqueueCommand(1, "null", null);
			JNIinstanceRegisterAppFunction(1, "null", null, "null");
			JNIinstanceRegisterSystemInfo(1, "null", "null");
			JNIinstanceRegisterDownloadManager(1, null, "null");
			JNIinstanceSendDataToDownloadManager(1, 0, null, 0);
			JNIinstanceNotifyStartedDownload(1, 0, 0);
			JNIinstanceNotifyProgressDownload(1, 0, 0);
			JNIinstanceNotifyFailedDownload(1, 0, 0);
			JNIinstanceNotifyFinishedDownload(1, 0, 0);
			JNIinstanceNotifyCanceledDownload(1, 0, 0);
			JNIinstanceNotifyHardwareIDs(1, "null", "null");
			JNIinstanceNotifyCachedFileContent(1, "null");
		} catch (Exception | LinkageError e) {
			// The first failing call skips the rest, so one broken symbol marks the whole
			// interface as broken, yet construction still continues to global initialization.
			passed = false;
			Log.e(LOGTAG, "ERROR: AndroidAR2 SDK JNI tiInterface is broken.");
		} finally {
			_lock.unlock();
		}
		if(passed) {
			Log.i(LOGTAG, "Checking interface integrity: success");
		}

		// Initialize SDK
		Log.i(LOGTAG, "Global Initialization");
		boolean okForInit = true;
		try {
			_lock.lock();
			// Unless back compatibility for external storage is wanted, the data directory is set
			// to the external storage path plus /ti. This happens before global initialization,
			// under the same lock hold.
			if(!tiHwSwInfo.getIsWantedBackCompatibilityForExternalStorage())
				JNIglobalSetCustomUserAppDataDirectory(0, tiHwSwInfo.CheckExternalStorage() + "/ti");
			// The boolean result is ignored, so okForInit reflects only whether an Exception was
			// thrown.
			JNIglobalInitialize(0);
		} catch (Exception e) {
			// Only Exception is caught here, so a LinkageError from this block is not caught and
			// leaves the constructor and getInstance.
			okForInit = false;
			Log.e(LOGTAG, "WARNING: Exception");
		} finally {
			_lock.unlock();
		}
		if(okForInit)
			Log.i(LOGTAG, "Global Initialization: success");
	}

    /**
     * On Android, System.loadLibrary with this name looks up libtiAndroidAR2.so; an
     * UnsatisfiedLinkError is logged and leaves _libraryLoaded false instead of propagating.
     */
    private static void loadLibrary() {
        boolean loaded = true;
        try {
            Log.i("tiInterface", "Trying to load libtiAndroidAR2.so");
            System.loadLibrary("tiAndroidAR2");
            _libraryLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            loaded = false;
            Log.e("tiInterface", "WARNING: Could not load libtiAndroidAR2.so: " + ule);
        }
        if (loaded) {
            Log.i("tiInterface", "Loaded : libtiAndroidAR2.so");
        }
    }

	/**
	 * Synchronized on the class so that two threads racing on the first call cannot both run the
	 * constructor and its native initialization.
	 */
	public static synchronized tiInterface getInstance() {
		if(_instance == null)
		{
			_instance = new tiInterface();
		}
		return _instance;
	}
	/**
	 * _instance is assigned only after the constructor returns, so this reports true once
	 * construction has finished, whether or not the integrity check or initialization succeeded.
	 */
	public static boolean isReady() {
		if(_instance == null){
			return false;
		}
		return true;
	}
	
	/**
	 * Runs only if the library was loaded, since otherwise every native call would fail;
	 * super.finalize is likewise reached only in that case.
	 */
	@Override 
	protected void finalize() throws Throwable {
		
		if(_libraryLoaded) {
			boolean okForFinalize = true;
			try {
				Log.i(LOGTAG, "AndroidAR2 tiInterface finalization");
				// The instance is closed before the global layer is terminated, the reverse of the
				// constructor, where global initialization comes before any instance use.
				if(JNIinstanceIsOpened(0)) {
					JNIinstanceClose(0);
				}
				Log.i(LOGTAG, "Call global terminate");
				JNIglobalTerminate(0);
			} catch (Exception e) {
				okForFinalize = false;
				Log.e(LOGTAG, "WARNING: Exception");
			}
			if(okForFinalize)
				Log.i(LOGTAG, "AndroidAR2 tiInterface finalization: success");
			// Clearing the static lock makes getLock return null from here on.
			_lock = null;
			super.finalize();
		}
	}

	
	// JNI Global Layer
	private native boolean JNIglobalInitialize(int instanceId);
	/**
	 * At runtime the global layer is called with instance id 0; id 1 appears only in the
	 * constructor's probe.
	 */
	private native void JNIglobalTerminate(int instanceId);
	private native void JNIglobalSetCustomUserAppDataDirectory(int instanceId, String path);

	// JNI Instance Layer
	private native boolean JNIinstanceOpen(int instanceId, int mode);
	private native void JNIinstanceClose(int instanceId);
	private native boolean JNIinstanceIsOpened(int instanceId);
	private native void JNIinstanceSetCustom(int instanceId, String key);
	private native boolean JNIinstanceUnload(int instanceId);
	private native boolean JNIinstanceLoad(int instanceId, String src, String dat);
	private native void JNIinstanceRenderingResize(int instanceId, int left, int right, int width, int height);
	private native void JNIinstanceRenderingRender(int instanceId);
	private native void JNIinstanceNotifyScreenOrientation(int instanceId, int screenOrientation);
	private native void JNIinstanceNotifyCameraOrientation(int instanceId, int cameraOrientation);

	// JNI Instance VideoCapture Layer
	private native int JNIinstanceVideocaptureGetFrameROIx(int instanceId);
	private native int JNIinstanceVideocaptureGetFrameROIy(int instanceId);
	private native int JNIinstanceVideocaptureGetFrameROIwidth(int instanceId);
	private native int JNIinstanceVideocaptureGetFrameROIheight(int instanceId);
	private native int JNIinstanceVideocaptureGetWidth(int instanceId);
	private native int JNIinstanceVideocaptureGetHeight(int instanceId);
	private native int JNIinstanceVideocaptureGetFPS(int instanceId);
	private native int JNIinstanceVideocaptureGetAndroidPixelFormat(int instanceId);
	private native boolean JNIinstanceVideocaptureIsUsingFrontCamera(int instanceId);
	/**
	 * The frame buffer is passed with its full width and height, a region of interest given as x,
	 * y, width and height inside it, and a pixel format code.
	 */
	private native void JNIinstanceVideocapturePushNewFrame(int instanceId, byte[] pNewFrame, int iFrameWidth, int iFrameHeight, int iFrameROIx, int iFrameROIy, int iFrameROIwidth, int iFrameROIheight, int pixelFormat);
	private native void JNIinstanceRegisterSoundManager(int instanceId, Object soundManager, String licenceKey);
	private native boolean JNIinstanceRegisterLicenseNotification(int instanceId, Object licensingManager, String licenseKey, String token);
	private native void JNIinstanceRegisterInputManager(int instanceId, Object androidInput, String licenseKey);
	private native void JNIinstanceInputKeyboardAddEvent(int instanceId, int keyCode, int keyAction);
	private native void JNIinstanceInputTouchAddEvent(int instanceId, int action, int pointerId, float x, float y);
	private native void JNIinstanceInputLocationAddEvent(int instanceId, double timestamp, float latitude, float longitude, float altitude, float accuracy, float speed, float bearing, float altitudeAccuracy);
	private native void JNIinstanceInputAccelAddEvent(int instanceId, float xorientaccel, float yorientaccel, float zorientaccel);
	private native void JNIinstanceInputCompassAddEvent(int instanceId, float headingCompass, float a, float b);
	private native void JNIinstanceInputGyroscopeAddEvent(int instanceId, float headingCompass, float a, float b);
	private native void JNIinstanceInputMotionAddEvent(int instanceId, 
		float xorientaccel, float yorientaccel, float aotherThanZAccel, 
		float xorientrot, float yorientrot, float zorientrot, 
		float xorientrad, float yorientrad, float zorientrad);

	/**
	 * Declared with Object[] so the String[] from SDK_instanceEnqueueCommand can be passed
	 * straight through by array covariance.
	 */
	private native boolean JNIinstanceEnqueueCommand(int instanceId, String name, Object[] args);
	private native boolean JNIinstanceRegisterAppFunction(int instanceId, String name, Object scriptManager, String scriptName);
	private native boolean JNIinstanceRegisterSystemInfo(int instanceId, String name, String value);

	private native void JNIinstanceRegisterDownloadManager(int instanceId, Object downloadManager, String licenseKey);
	private native void JNIinstanceSendDataToDownloadManager(int instanceId, int downloadId, byte[] arrayData, int iSize);
	private native void JNIinstanceNotifyStartedDownload(int instanceId, int downloadId, int length);
	private native void JNIinstanceNotifyProgressDownload(int instanceId, int downloadId, int bytes);
	private native void JNIinstanceNotifyFailedDownload(int instanceId, int downloadId, int errorCode);
	private native void JNIinstanceNotifyFinishedDownload(int instanceId, int downloadId, int errorCode);
	private native void JNIinstanceNotifyCanceledDownload(int instanceId, int downloadId, int errorCode);
	private native void JNIinstanceNotifyHardwareIDs(int instanceId, String legacyInfo, String binaryInfo);

	private native void JNIinstanceNotifyCachedFileContent(int instanceId, String content);

	// Technical
	private static Lock _lock = null;
	/**
	 * Returns null before the first getInstance call has run the constructor, and again after
	 * finalize; callers that lock it gain mutual exclusion with every SDK_ wrapper.
	 */
	public static Lock getLock() {
		return _lock;
	}

	/**
	 * Maps a screen code to text: 1 gives "90 DEG" and 2 gives "0 DEG", while 0 or any value
	 * outside 1 to 4 falls to "UNDEFINED".
	 */
	public static String getScreenOrientationAsString(int screenOrientation) {
		String value = "";
		switch (screenOrientation) {
		case SCREEN_ORIENTATION_0_DEG:
			value = "0 DEG";
			break;
		case SCREEN_ORIENTATION_90_DEG:
			value = "90 DEG";
			break;
		case SCREEN_ORIENTATION_180_DEG:
			value = "180 DEG";
			break;
		case SCREEN_ORIENTATION_270_DEG:
			value = "270 DEG";
			break;
		default:
			value = "UNDEFINED";
			break;
		}
		return value;
	}
	/**
	 * Same as the screen mapping but with the camera numbering: 1 gives "0 DEG" and 2 gives "90
	 * DEG", and unknown values give "UNDEFINED".
	 */
	public static String getCameraOrientationAsString(int cameraOrientation) {
		String value = "";
		switch (cameraOrientation) {
		case CAMERA_ORIENTATION_0_DEG:
			value = "0 DEG";
			break;
		case CAMERA_ORIENTATION_90_DEG:
			value = "90 DEG";
			break;
		case CAMERA_ORIENTATION_180_DEG:
			value = "180 DEG";
			break;
		case CAMERA_ORIENTATION_270_DEG:
			value = "270 DEG";
			break;
		default:
			value = "UNDEFINED";
			break;
		}
		return value;
	}

	/**
	 * Each wrapper below takes the shared lock, calls the matching native method with instance id
	 * 0 and releases the lock; a result is kept in a local so the lock is released before
	 * returning.
	 */
	public void SDK_globalSetCustomUserAppDataDirectory(String path) { _lock.lock(); JNIglobalSetCustomUserAppDataDirectory(0, path); _lock.unlock(); }
	public String SDK_instanceGetVersion() { _lock.lock(); String value = JNIinstanceGetVersion(0); _lock.unlock(); return value; }
	// Enterplorer
	public synchronized boolean SDK_instanceOpen(int mode) { _lock.lock(); boolean value = JNIinstanceOpen(0, mode); _lock.unlock(); return value; }
	/**
	 * Open, close and is-opened are also synchronized on the instance, on top of the shared lock
	 * that the other wrappers use.
	 */
	public synchronized void SDK_instanceClose() { _lock.lock(); JNIinstanceClose(0); _lock.unlock(); }
	public synchronized boolean SDK_instanceIsOpened() { _lock.lock(); boolean value = JNIinstanceIsOpened(0); _lock.unlock(); return value; }
	public void SDK_instanceSetCustom(String key) { _lock.lock(); JNIinstanceSetCustom(0, key); _lock.unlock(); }
	public boolean SDK_instanceUnload() { _lock.lock(); boolean value = JNIinstanceUnload(0); _lock.unlock(); return value; }
	public boolean SDK_instanceLoad(String src, String dat) { _lock.lock(); boolean value = JNIinstanceLoad(0, src, dat); _lock.unlock(); return value; }
	public void SDK_instanceRenderingResize(int left, int right, int width, int height) { _lock.lock(); JNIinstanceRenderingResize(0, left, right, width, height); _lock.unlock(); }
	public void SDK_instanceRenderingRender() { _lock.lock(); JNIinstanceRenderingRender(0); _lock.unlock(); }
	public void SDK_instanceNotifyScreenOrientation(int ScreenOrientation) { _lock.lock(); JNIinstanceNotifyScreenOrientation(0, ScreenOrientation); _lock.unlock(); }
	public void SDK_instanceNotifyCameraOrientation(int CameraOrientation) { _lock.lock(); JNIinstanceNotifyCameraOrientation(0, CameraOrientation); _lock.unlock(); }
	// Enterplorer's Video Capture 
	public int SDK_instanceVideocaptureGetFrameROIx() { _lock.lock(); int value = JNIinstanceVideocaptureGetFrameROIx(0); _lock.unlock(); return value; }
	public int SDK_instanceVideocaptureGetFrameROIy() { _lock.lock();  int value = JNIinstanceVideocaptureGetFrameROIy(0); _lock.unlock(); return value; }
	public int SDK_instanceVideocaptureGetFrameROIwidth() { _lock.lock(); int value = JNIinstanceVideocaptureGetFrameROIwidth(0); _lock.unlock(); return value; }
	public int SDK_instanceVideocaptureGetFrameROIheight() { _lock.lock(); int value = JNIinstanceVideocaptureGetFrameROIheight(0); _lock.unlock(); return value; }
	public int SDK_instanceVideocaptureGetWidth() { _lock.lock();  int value = JNIinstanceVideocaptureGetWidth(0); _lock.unlock(); return value; }
	public int SDK_instanceVideocaptureGetHeight() { _lock.lock(); int value = JNIinstanceVideocaptureGetHeight(0); _lock.unlock(); return value; }
	public int SDK_instanceVideocaptureGetFPS() { _lock.lock();  int value = JNIinstanceVideocaptureGetFPS(0); _lock.unlock(); return value; }
	public int SDK_instanceVideocaptureGetAndroidPixelFormat() { _lock.lock(); int value = JNIinstanceVideocaptureGetAndroidPixelFormat(0); _lock.unlock(); return value; }
	public boolean SDK_instanceVideocaptureIsUsingFrontCamera() { _lock.lock(); boolean value = JNIinstanceVideocaptureIsUsingFrontCamera(0); _lock.unlock(); return value; }
	/**
	 * All arguments pass through unchanged; the region and format are not checked on the Java
	 * side.
	 */
	public void SDK_instanceVideocapturePushNewFrame(byte[] pNewFrame, int iFrameWidth, int iFrameHeight, int iFrameROIx, int iFrameROIy, int iFrameROIwidth, int iFrameROIheight, int pixelFormat) { _lock.lock(); JNIinstanceVideocapturePushNewFrame(0, pNewFrame, iFrameWidth, iFrameHeight, iFrameROIx, iFrameROIy, iFrameROIwidth, iFrameROIheight, pixelFormat); _lock.unlock(); }
	// Enterplorer's Sound Manager Registration
	public void SDK_instanceRegisterSoundManager(Object soundManager, String licenceKey) { _lock.lock(); JNIinstanceRegisterSoundManager(0, soundManager, licenceKey); _lock.unlock(); }
	// Enterplorer's License Notification 
	public boolean SDK_instanceRegisterLicenseNotification(Object licensingManager, String licenseKey, String token) { _lock.lock(); boolean value = JNIinstanceRegisterLicenseNotification(0, licensingManager, licenseKey, token); _lock.unlock(); return value; }
	// Enterplorer's Input Events
	public void SDK_instanceRegisterInputManager(Object androidInput, String licenseKey) { _lock.lock(); JNIinstanceRegisterInputManager(0, androidInput, licenseKey); _lock.unlock(); }
	public void SDK_instanceInputKeyboardAddEvent(int keyCode, int keyAction) { _lock.lock(); JNIinstanceInputKeyboardAddEvent(0, keyCode, keyAction); _lock.unlock(); }
	/**
	 * Touch events also synchronize on the instance, so they serialize with the other synchronized
	 * wrappers before even waiting for the lock.
	 */
	synchronized public void SDK_instanceInputTouchAddEvent(int action, int pointerId, float x, float y) { _lock.lock(); JNIinstanceInputTouchAddEvent(0, action, pointerId, x, y); _lock.unlock(); }
	public void SDK_instanceInputLocationAddEvent(double timestamp, float latitude, float longitude, float altitude, float accuracy, float speed, float bearing, float altitudeAccuracy) { _lock.lock(); JNIinstanceInputLocationAddEvent(0, timestamp, latitude, longitude, altitude, accuracy, speed, bearing, altitudeAccuracy); _lock.unlock(); }
	public void SDK_instanceInputAccellAddEvent(float xorientaccel, float yorientaccel, float zorientaccel) { _lock.lock(); JNIinstanceInputAccelAddEvent(0, xorientaccel, yorientaccel, zorientaccel); _lock.unlock(); }
	/**
	 * The three floats are passed in order to the native compass method, whose parameters are
	 * named differently; only position matters.
	 */
	public void SDK_instanceInputCompassAddEvent(float xorientrot, float yorientrot, float zorientrot) { _lock.lock(); JNIinstanceInputCompassAddEvent(0, xorientrot, yorientrot, zorientrot); _lock.unlock(); }
	public void SDK_instanceInputGyroscopeAddEvent(float xorientrot, float yorientrot, float zorientrot) { _lock.lock(); JNIinstanceInputGyroscopeAddEvent(0, xorientrot, yorientrot, zorientrot); _lock.unlock(); }
	public void SDK_instanceInputMotionAddEvent(
		float xorientaccel, float yorientaccel, float zorientaccel, 
		float xorientrot,   float yorientrot,   float zorientrot, 
		float xorientrad,   float yorientrad,   float zorientrad) { _lock.lock(); JNIinstanceInputMotionAddEvent(0, xorientaccel, yorientaccel, zorientaccel, xorientrot, yorientrot, zorientrot, xorientrad, yorientrad, zorientrad); _lock.unlock(); }
	/**
	 * The String[] is handed to the Object[] parameter of the native method, and the returned
	 * boolean is read before the lock is released.
	 */
	public boolean SDK_instanceEnqueueCommand(String name, String[] args) { _lock.lock(); boolean value = JNIinstanceEnqueueCommand(0, name, args);_lock.unlock(); return value; }
	// Enterplorer's Script Callback
	public boolean SDK_instanceRegisterAppFunction(String name, Object scriptManager, String scriptName) { _lock.lock(); boolean value = JNIinstanceRegisterAppFunction(0, name, scriptManager, scriptName);_lock.unlock(); return value; }
	// Enterplorer's System Info
	public boolean SDK_instanceRegisterSystemInfo(String name, String value) { _lock.lock(); boolean registered = JNIinstanceRegisterSystemInfo(0, name, value); _lock.unlock(); return registered; }
	// Enterplorer's Download
	public void SDK_instanceRegisterDownloadManager(Object downloadManager, String licenseKey) { _lock.lock(); JNIinstanceRegisterDownloadManager(0, downloadManager, licenseKey); _lock.unlock(); }
	/**
	 * Data chunks and progress notifications are synchronized as well as locked; iSize is passed
	 * alongside the array rather than taken from its length.
	 */
	public synchronized void SDK_instanceSendDataToDownloadManager(int downloadId, byte[] arrayData, int iSize) { _lock.lock(); JNIinstanceSendDataToDownloadManager(0, downloadId, arrayData, iSize); _lock.unlock(); }
	public void SDK_instanceNotifyStartedDownload(int downloadId, int length) { _lock.lock(); JNIinstanceNotifyStartedDownload(0, downloadId, length); _lock.unlock(); }
	public synchronized void SDK_instanceNotifyProgressDownload(int downloadId, int bytes) { _lock.lock();  JNIinstanceNotifyProgressDownload(0, downloadId, bytes); _lock.unlock();}
	public void SDK_instanceNotifyFailedDownload(int downloadId, int errorCode) { _lock.lock(); JNIinstanceNotifyFailedDownload(0, downloadId, errorCode); _lock.unlock(); }
	public void SDK_instanceNotifyFinishedDownload(int  downloadId, int errorCode) { _lock.lock(); JNIinstanceNotifyFinishedDownload(0, downloadId, errorCode); _lock.unlock(); }
	public void SDK_instanceNotifyCanceledDownload(int downloadId, int errorCode) { _lock.lock(); JNIinstanceNotifyCanceledDownload(0, downloadId, errorCode); _lock.unlock(); }
	// HWSW
	public void SDK_instanceNotifyHardwareIDs(String legacyInfo, String binaryInfo){ _lock.lock(); JNIinstanceNotifyHardwareIDs(0, legacyInfo, binaryInfo); _lock.unlock(); }
	/**
	 * Forwards the cached file content string to the native instance under the shared lock.
	 */
	public void SDK_instanceNotifyCachedFileContent(String dsccContent){ _lock.lock(); JNIinstanceNotifyCachedFileContent(0, dsccContent); _lock.unlock(); }

	/**
	 * Declared last, but used by SDK_instanceGetVersion and by the constructor's integrity check
	 * like every other native method.
	 */
	private native String JNIinstanceGetVersion(int instanceId);
}
