/*
 * Tests the input manager through Robolectric's location and sensor shadows. Starting the app
 * hands the manager to the engine shadow. Fixes and sensor events are pushed in through the
 * shadows, and the main looper is idled so queued callbacks run. The forwarded values are then
 * read from the events the engine shadow recorded.
 */
package ti.dfusionmobile.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torrizo.chronobombdu.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowEngine;

@RunWith(RobolectricTestRunner.class)
public class tiInputManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	private final ShadowLocationManager locations = shadowOf(locationManager);
	private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

	@Before
	public void resetEngine() {
		ShadowEngine.reset();
	}

	private static tiInputManager startApp() throws Exception {
		AppHarness.start();
		return (tiInputManager) ShadowEngine.inputManager;
	}

	/**
	 * These values reach the engine in this order: time, latitude, longitude, altitude, accuracy,
	 * speed and bearing, followed by another 5.
	 */
	private static Location fix(String provider, long time) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setLatitude(48.5);
		location.setLongitude(2.25);
		location.setAltitude(35);
		location.setAccuracy(5);
		location.setSpeed(3);
		location.setBearing(90);
		return location;
	}

	private void simulate(String provider, long time) {
		// Each live fix lies kilometres from the last, past the 1 m the app asks for.
		Location location = fix(provider, time);
		// A time of 5000 ms adds 0.5 degree of latitude. Elapsed realtime is the same time in
		// nanoseconds.
		location.setLatitude(48.5 + time * 1e-4);
		location.setElapsedRealtimeNanos(time * 1000000L);
		locations.simulateLocation(location);
		// Runs the location callbacks the shadow posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		sensors.addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	@Test
	public void gpsForwardsTheLastKnownFixThenThrottledLiveFixesUntilReleased() throws Exception {
		// Empty criteria accept whatever provider the shadow offers, and false includes disabled
		// ones.
		String provider = locationManager.getBestProvider(new Criteria(), false);
		locations.setLastKnownLocation(provider, fix(provider, 1000));
		tiInputManager input = startApp();
		input.setUpdateIntervalGps(1000);

		assertTrue(input.acquireGps(true));
		// Acquiring forwards the last known fix at once, before any live fix.
		assertArrayEquals(new double[] { 1000, 48.5, 2.25, 35, 5, 3, 90, 5 }, ShadowEngine.events("location").get(0), 1e-6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, locations.getGpsStatusListeners().size());
		simulate(provider, 5000);
		simulate(provider, 5800);
		// 5800 comes 800 ms after 5000, under the 1000 ms interval, so it is dropped. 6500 comes
		// 1500 ms after and passes, which makes three events counting the last known fix.
		simulate(provider, 6500);
		assertEquals(3, ShadowEngine.events("location").size());
		assertEquals(6500, ShadowEngine.events("location").get(2)[0], 0.0);

		// Releasing removes the status listener, so the fix at 9000 is not forwarded.
		assertTrue(input.acquireGps(false));
		assertTrue(locations.getGpsStatusListeners().isEmpty());
		simulate(provider, 9000);
		assertEquals(3, ShadowEngine.events("location").size());
		// The device still counts as native after release.
		assertTrue(input.isNativeGps());
	}

	@Test
	public void aDisabledProviderIsToldAndStillReleased() throws Exception {
		String provider = locationManager.getBestProvider(new Criteria(), false);
		tiInputManager input = startApp();
		input.acquireGps(true);
		shadowOf(Looper.getMainLooper()).idle();

		// Each change of the provider's state is shown as a toast.
		locations.setProviderEnabled(provider, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gps Disabled", ShadowToast.getTextOfLatestToast());
		locations.setProviderEnabled(provider, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gps Enabled", ShadowToast.getTextOfLatestToast());
		locations.setProviderEnabled(provider, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Release removes both listeners even while the provider is disabled.
		assertTrue(input.acquireGps(false));
		assertTrue(locations.getGpsStatusListeners().isEmpty());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aRefusedRequestLeavesTheGpsFreeToAcquireAgain() throws Exception {
		String provider = locationManager.getBestProvider(new Criteria(), false);
		tiInputManager input = startApp();
		input.acquireGps(true);
		// Removing the provider refuses the request, and the manager drops its status listener.
		// That lets the next acquire succeed.
		locations.removeProvider(provider);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locations.getGpsStatusListeners().isEmpty());

		assertTrue(input.acquireGps(true));
		shadowOf(Looper.getMainLooper()).idle();
		simulate(locationManager.getBestProvider(new Criteria(), false), 5000);
		// No last known fix was set, so the single event is the live one.
		assertEquals(1, ShadowEngine.events("location").size());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void eachSensorIsAcquiredForwardedAndReleased() throws Exception {
		// The sensors are registered before the app starts, and the manager then reports each as
		// native.
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor compass = addSensor(Sensor.TYPE_ORIENTATION);
		Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
		Sensor motion = addSensor(Sensor.TYPE_ROTATION_VECTOR);
		tiInputManager input = startApp();

		assertTrue(input.isNativeAccelerometer() && input.isNativeCompass() && input.isNativeGyroscope() && input.isNativeMotion());
		assertTrue(input.acquireAccelerometer(true));
		// Acquiring a sensor already held returns false.
		assertFalse(input.acquireAccelerometer(true));
		assertTrue(input.acquireCompass(true));
		assertTrue(input.acquireGyroscope(true));
		assertTrue(input.acquireMotion(true));

		send(accelerometer, 1, 2, 3);
		send(compass, 10, 20, 30);
		send(gyroscope, 0.5f, 0.25f, 0.125f);
		// A quarter turn around z.
		send(motion, 0, 0, (float) Math.sin(Math.PI / 4));
		assertArrayEquals(new double[] { 1, 2, 3 }, ShadowEngine.events("accel").get(0), 1e-6);
		assertArrayEquals(new double[] { 10, 20, 30 }, ShadowEngine.events("compass").get(0), 1e-6);
		assertArrayEquals(new double[] { 0.5, 0.25, 0.125 }, ShadowEngine.events("gyroscope").get(0), 1e-6);
		// The motion event joins the accelerometer and gyroscope values, followed by three angles
		// whose first is -π/2 for this turn.
		assertArrayEquals(new double[] { 1, 2, 3, 0.5, 0.25, 0.125, -Math.PI / 2, 0, 0 }, ShadowEngine.events("motion").get(0), 1e-3);

		input.unacquireAllDevices();
		assertTrue(sensors.getListeners().isEmpty());
		send(accelerometer, 4, 5, 6);
		// After unacquireAllDevices no listener is left, so the second reading is dropped.
		assertEquals(1, ShadowEngine.events("accel").size());
	}

	@Test
	public void aMissingSensorIsNeitherNativeNorAcquired() throws Exception {
		tiInputManager input = startApp();

		// No gyroscope was added, so it is neither native nor acquirable.
		assertFalse(input.isNativeGyroscope());
		assertFalse(input.acquireGyroscope(true));
	}
}
