package ti.dfusionmobile.hwswinfo;

import android.os.Build;
import android.os.Environment;

/**
 * What the engine's Java layer needs to know of the device and platform it runs on.
 */
public class tiHwSwInfo {

	public static int getEvaluatedValue_APIVersion() {
		// The API level of the running platform, compared against Build.VERSION_CODES values.
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The camera delivers preview frames only while its preview is shown on a surface, so the
	 * preview view is always layered under the renderer.
	 */
	public static boolean getSupportsLayeredMode() {
		return true;
	}

	/**
	 * Nothing asks for the old location of the user data, so the engine gets its custom directory.
	 */
	public static boolean getIsWantedBackCompatibilityForExternalStorage() {
		return false;
	}

	/**
	 * The external storage folder when it is mounted, else the data folder.
	 */
	public static String CheckExternalStorage() {
		// Only MEDIA_MOUNTED counts; storage mounted read-only falls back to the data folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		return Environment.getDataDirectory().getAbsolutePath();
	}
}
