package standin;

import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * STAND-IN for the device's location service where Robolectric's differs from Android: its shadow
 * refuses GpsStatus listeners on every API level above 30, while Android keeps them working for
 * apps that target 30 or lower. This one accepts and removes them for such apps, and refuses
 * updates from a provider it doesn't have, as Android does.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsListeners = new CopyOnWriteArrayList<>();

	private static boolean isGpsStatusAllowed() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R;
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (!isGpsStatusAllowed()) {
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		}
		return gpsListeners.add(listener);
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (!isGpsStatusAllowed()) {
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
		}
		gpsListeners.remove(listener);
	}

	@Implementation
	@Override
	protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		if (!hasProvider(provider)) {
			throw new IllegalArgumentException("provider doesn't exist: " + provider);
		}
		super.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return gpsListeners;
	}
}
