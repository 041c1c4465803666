/*
 * Tests the engine singleton against the engine shadow, which counts global initialisations and
 * records the user data directory. The second test checks only the static orientation labels and
 * the version string.
 */
package ti.dfusionmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowEngine;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;

@RunWith(RobolectricTestRunner.class)
public class tiInterfaceTest {

	@Before
	public void resetEngine() {
		ShadowEngine.reset();
	}

	@Test
	public void getInstanceInitialisesTheEngineOnceWithTheUserDataDirectory() throws Exception {
		tiInterface engine = tiInterface.getInstance();
		AtomicReference<tiInterface> fromAnotherThread = new AtomicReference<>();
		// A call from another thread must return the same instance without initialising the engine
		// again.
		Thread other = new Thread(() -> fromAnotherThread.set(tiInterface.getInstance()));
		other.start();
		other.join();

		assertSame(engine, fromAnotherThread.get());
		assertTrue(tiInterface.isReady());
		assertEquals(1, ShadowEngine.globalInitializations);
		// The user data directory is the external storage path followed by "/ti".
		assertEquals(tiHwSwInfo.CheckExternalStorage() + "/ti", ShadowEngine.userDataDirectory);
		// The integrity probe's calls for instance 1 left instance 0 alone.
		assertFalse(engine.SDK_instanceIsOpened());
		assertTrue(engine.SDK_instanceOpen(0));
		assertTrue(engine.SDK_instanceIsOpened());
		engine.SDK_instanceClose();
		assertFalse(engine.SDK_instanceIsOpened());
	}

	@Test
	public void orientationLabelsFollowTheirOwnNumberingAndTheVersionJoinsTheBuildIds() {
		// The labels are looked up by the constants, so the test does not rely on their numeric
		// values.
		assertEquals("90 DEG", tiInterface.getScreenOrientationAsString(tiInterface.SCREEN_ORIENTATION_90_DEG));
		assertEquals("0 DEG", tiInterface.getCameraOrientationAsString(tiInterface.CAMERA_ORIENTATION_0_DEG));
		assertEquals("270 DEG", tiInterface.getCameraOrientationAsString(tiInterface.CAMERA_ORIENTATION_270_DEG));
		assertEquals("UNDEFINED", tiInterface.getScreenOrientationAsString(tiInterface.SCREEN_ORIENTATION_UNDEFINED));
		// 5 matches no camera orientation constant and is labelled UNDEFINED.
		assertEquals("UNDEFINED", tiInterface.getCameraOrientationAsString(5));
		assertEquals("4.00.26787.Release.Regular", tiVersion.getVersion());
	}
}
