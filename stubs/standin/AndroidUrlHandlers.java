package standin;

import java.net.URL;

/**
 * STAND-IN for the device's URL handlers: on a device, java.net.URL hands http and https to
 * Android's own HTTP stack, while under Robolectric it uses the JVM's. This installs Android's
 * handlers (from the android-all jar) for those two protocols and leaves any other to the JVM.
 */
public class AndroidUrlHandlers {

	public static void install() {
		try {
			URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
					: "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
		} catch (Error alreadySet) {
			// URL takes a factory once per JVM; an earlier sandbox has installed it.
		}
	}
}
