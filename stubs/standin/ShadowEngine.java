/*
 * Shadows the native methods of tiInterface under Robolectric, so the engine renders nothing and
 * only counts render calls. For instance 0, it keeps in public static fields what the app hands
 * it, for tests and the launcher to read: the open flag, the loaded scenario path, the registered
 * managers and app functions, commands as text, input events as double arrays grouped by kind,
 * copies of pushed frames and download bytes by id. Calls for any other instance id return false
 * or 0, or do nothing. The capture getters return the configured settings only once a scenario is
 * loaded, and -1 before that. These fields are static, so their values carry over between tests
 * until reset runs. Reset also sets the capture settings back to 640 by 480 at 30 fps.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ti.dfusionmobile.tiInterface;

/**
 * STAND-IN for the native AR engine and renderer (libtiAndroidAR2), which can't be had here. It is
 * a Robolectric shadow of tiInterface's native methods: it renders and tracks nothing. For
 * instance 0 it keeps what the app hands it, so that a test or the launcher can read it, and it
 * calls a registered app function as the engine does when a scenario's script calls one. Calls for
 * any other instance (the integrity probe uses 1) get the defaults.
 */
@Implements(value = tiInterface.class, isInAndroidSdk = false)
public class ShadowEngine {

	private static final int MAIN = 0;
	private static final int NV21 = 17;

	// Global: set once by tiInterface's global init, which the singleton does once per process.
	public static volatile String userDataDirectory;
	public static volatile int globalInitializations;

	// Instance 0.
	public static volatile boolean opened;
	public static volatile String scenario;
	public static final Map<String, Object[]> appFunctions = new ConcurrentHashMap<>();
	public static volatile Object inputManager;
	public static volatile Object downloadManager;
	public static volatile Object soundManager;
	/** Each enqueued command as its name followed by its arguments, space separated. */
	public static final List<String> commands = new CopyOnWriteArrayList<>();
	public static volatile int renders;
	public static volatile int[] lastResize;
	public static volatile int screenOrientation;
	public static volatile int cameraOrientation;
	/** Event values by kind: touch, location, accel, compass, gyroscope, motion, frame, download.*. */
	public static final Map<String, List<double[]>> events = new ConcurrentHashMap<>();
	public static final List<byte[]> frames = new CopyOnWriteArrayList<>();
	public static final Map<Integer, ByteArrayOutputStream> downloadData = new HashMap<>();

	// The capture settings a loaded scenario asks for.
	public static int captureWidth, captureHeight, captureFps, capturePixelFormat;
	public static boolean captureFrontCamera;

	static {
		reset();
	}

	/** Forgets instance 0's state; tests call it first, as Robolectric runs no resetter of a custom shadow. */
	public static void reset() {
		opened = false;
		scenario = null;
		appFunctions.clear();
		inputManager = downloadManager = soundManager = null;
		commands.clear();
		renders = 0;
		lastResize = null;
		screenOrientation = cameraOrientation = 0;
		events.clear();
		frames.clear();
		synchronized (downloadData) {
			downloadData.clear();
		}
		setCapture(640, 480, 30, NV21, false);
	}

	public static void setCapture(int width, int height, int fps, int pixelFormat, boolean frontCamera) {
		captureWidth = width;
		captureHeight = height;
		captureFps = fps;
		capturePixelFormat = pixelFormat;
		captureFrontCamera = frontCamera;
	}

	/** Calls the app function registered under name, as a scenario's script does. */
	public static void callAppFunction(String name, String... args) throws Exception {
		Object[] function = appFunctions.get(name);
		function[0].getClass().getMethod((String) function[1], String[].class).invoke(function[0], (Object) args);
	}

	public static List<double[]> events(String kind) {
		return events.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
	}

	public static byte[] downloaded(int downloadId) {
		synchronized (downloadData) {
			ByteArrayOutputStream data = downloadData.get(downloadId);
			return data == null ? null : data.toByteArray();
		}
	}

	private static void record(int instanceId, String kind, double... values) {
		if (instanceId == MAIN) {
			events(kind).add(values);
		}
	}

	private static int capture(int instanceId, int value) {
		return instanceId == MAIN ? (scenario == null ? -1 : value) : 0;
	}

	@Implementation
	protected boolean JNIglobalInitialize(int instanceId) {
		if (instanceId == MAIN) {
			globalInitializations++;
		}
		return instanceId == MAIN;
	}

	@Implementation
	protected void JNIglobalSetCustomUserAppDataDirectory(int instanceId, String path) {
		if (instanceId == MAIN) {
			userDataDirectory = path;
		}
	}

	@Implementation
	protected boolean JNIinstanceOpen(int instanceId, int mode) {
		if (instanceId == MAIN) {
			opened = true;
		}
		return instanceId == MAIN;
	}

	@Implementation
	protected void JNIinstanceClose(int instanceId) {
		if (instanceId == MAIN) {
			opened = false;
		}
	}

	@Implementation
	protected boolean JNIinstanceIsOpened(int instanceId) {
		return instanceId == MAIN && opened;
	}

	@Implementation
	protected boolean JNIinstanceLoad(int instanceId, String src, String dat) {
		if (instanceId != MAIN || !new File(src).isFile()) {
			return false;
		}
		scenario = src;
		return true;
	}

	@Implementation
	protected boolean JNIinstanceUnload(int instanceId) {
		if (instanceId != MAIN || scenario == null) {
			return false;
		}
		scenario = null;
		return true;
	}

	@Implementation
	protected void JNIinstanceRenderingResize(int instanceId, int left, int right, int width, int height) {
		if (instanceId == MAIN) {
			lastResize = new int[] { left, right, width, height };
		}
	}

	@Implementation
	protected void JNIinstanceRenderingRender(int instanceId) {
		if (instanceId == MAIN) {
			renders++;
		}
	}

	@Implementation
	protected void JNIinstanceNotifyScreenOrientation(int instanceId, int orientation) {
		if (instanceId == MAIN) {
			screenOrientation = orientation;
		}
	}

	@Implementation
	protected void JNIinstanceNotifyCameraOrientation(int instanceId, int orientation) {
		if (instanceId == MAIN) {
			cameraOrientation = orientation;
		}
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetWidth(int instanceId) {
		return capture(instanceId, captureWidth);
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetHeight(int instanceId) {
		return capture(instanceId, captureHeight);
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetFPS(int instanceId) {
		return capture(instanceId, captureFps);
	}

	@Implementation
	protected int JNIinstanceVideocaptureGetAndroidPixelFormat(int instanceId) {
		return capture(instanceId, capturePixelFormat);
	}

	@Implementation
	protected boolean JNIinstanceVideocaptureIsUsingFrontCamera(int instanceId) {
		return instanceId == MAIN && captureFrontCamera;
	}

	@Implementation
	protected void JNIinstanceVideocapturePushNewFrame(int instanceId, byte[] frame, int width, int height, int roiX, int roiY, int roiWidth, int roiHeight, int pixelFormat) {
		if (instanceId == MAIN) {
			frames.add(frame.clone());
			record(instanceId, "frame", width, height, roiX, roiY, roiWidth, roiHeight, pixelFormat);
		}
	}

	@Implementation
	protected void JNIinstanceRegisterSoundManager(int instanceId, Object manager, String classPath) {
		if (instanceId == MAIN) {
			soundManager = manager;
		}
	}

	@Implementation
	protected void JNIinstanceRegisterInputManager(int instanceId, Object manager, String classPath) {
		if (instanceId == MAIN) {
			inputManager = manager;
		}
	}

	@Implementation
	protected void JNIinstanceRegisterDownloadManager(int instanceId, Object manager, String classPath) {
		if (instanceId == MAIN) {
			downloadManager = manager;
		}
	}

	@Implementation
	protected boolean JNIinstanceRegisterAppFunction(int instanceId, String name, Object target, String method) {
		if (instanceId != MAIN) {
			return false;
		}
		appFunctions.put(name, new Object[] { target, method });
		return true;
	}

	@Implementation
	protected boolean JNIinstanceEnqueueCommand(int instanceId, String name, Object[] args) {
		if (instanceId != MAIN) {
			return false;
		}
		StringBuilder command = new StringBuilder(name);
		for (Object arg : args) {
			command.append(' ').append(arg);
		}
		commands.add(command.toString());
		return true;
	}

	@Implementation
	protected void JNIinstanceInputTouchAddEvent(int instanceId, int action, int pointerId, float x, float y) {
		record(instanceId, "touch", action, pointerId, x, y);
	}

	@Implementation
	protected void JNIinstanceInputLocationAddEvent(int instanceId, double timestamp, float latitude, float longitude, float altitude, float accuracy, float speed, float bearing, float altitudeAccuracy) {
		record(instanceId, "location", timestamp, latitude, longitude, altitude, accuracy, speed, bearing, altitudeAccuracy);
	}

	@Implementation
	protected void JNIinstanceInputAccelAddEvent(int instanceId, float x, float y, float z) {
		record(instanceId, "accel", x, y, z);
	}

	@Implementation
	protected void JNIinstanceInputCompassAddEvent(int instanceId, float heading, float pitch, float roll) {
		record(instanceId, "compass", heading, pitch, roll);
	}

	@Implementation
	protected void JNIinstanceInputGyroscopeAddEvent(int instanceId, float x, float y, float z) {
		record(instanceId, "gyroscope", x, y, z);
	}

	@Implementation
	protected void JNIinstanceInputMotionAddEvent(int instanceId, float ax, float ay, float az, float rx, float ry, float rz, float ox, float oy, float oz) {
		record(instanceId, "motion", ax, ay, az, rx, ry, rz, ox, oy, oz);
	}

	@Implementation
	protected void JNIinstanceSendDataToDownloadManager(int instanceId, int downloadId, byte[] data, int size) {
		if (instanceId == MAIN) {
			synchronized (downloadData) {
				downloadData.computeIfAbsent(downloadId, k -> new ByteArrayOutputStream()).write(data, 0, size);
			}
		}
	}

	@Implementation
	protected void JNIinstanceNotifyStartedDownload(int instanceId, int downloadId, int length) {
		record(instanceId, "download.started", downloadId, length);
	}

	@Implementation
	protected void JNIinstanceNotifyFailedDownload(int instanceId, int downloadId, int bytes) {
		record(instanceId, "download.failed", downloadId, bytes);
	}

	@Implementation
	protected void JNIinstanceNotifyFinishedDownload(int instanceId, int downloadId, int bytes) {
		record(instanceId, "download.finished", downloadId, bytes);
	}

	/** What the engine holds, one line a part, for the launcher. */
	public static String describe() {
		StringBuilder text = new StringBuilder();
		text.append("user data directory: ").append(userDataDirectory).append('\n');
		text.append("global initializations: ").append(globalInitializations).append('\n');
		text.append("instance opened: ").append(opened).append('\n');
		text.append("scenario loaded: ").append(scenario).append('\n');
		text.append("app functions: ").append(appFunctions.keySet()).append('\n');
		text.append("input manager: ").append(inputManager).append('\n');
		text.append("download manager: ").append(downloadManager).append('\n');
		text.append("sound manager: ").append(soundManager).append('\n');
		text.append("commands: ").append(commands).append('\n');
		text.append("renders: ").append(renders).append(", last resize: ").append(Arrays.toString(lastResize)).append('\n');
		text.append("screen orientation: ").append(tiInterface.getScreenOrientationAsString(screenOrientation));
		text.append(", camera orientation: ").append(tiInterface.getCameraOrientationAsString(cameraOrientation)).append('\n');
		text.append("frames pushed: ").append(frames.size()).append('\n');
		List<String> kinds = new ArrayList<>();
		for (Map.Entry<String, List<double[]>> kind : events.entrySet()) {
			kinds.add(kind.getKey() + "=" + kind.getValue().size());
		}
		text.append("events: ").append(kinds).append('\n');
		return text.toString();
	}
}
