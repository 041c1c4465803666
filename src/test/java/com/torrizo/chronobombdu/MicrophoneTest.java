/*
 * Robolectric tests that drive the app's microphone thread through shadows. queueLevels feeds
 * amplitude samples to the shadowed recorder that the activity's microphone manager owns. The
 * engine shadow's "setInputInfo" call with "BrushFinished" starts a measurement, and blown polls
 * the commands the engine shadow recorded until "Blow" shows up. ShadowEngine keeps its state in
 * static fields, so each test clears it first. The last test checks the amplitude margins that the
 * Build brand and model select.
 */
package com.torrizo.chronobombdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowEngine;
import standin.ShadowMicrophone;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {

	@Before
	public void resetEngine() {
		ShadowEngine.reset();
	}

	// Amplitude 10 reads 40 dB, 100000 reads 120 dB.
	private static final int QUIET = 10;
	private static final int LOUD = 100000;

	private static void queueLevels(MainActivity activity, int... amplitudes) {
		// Two private fields are read by reflection: the activity's microphone manager, then that
		// manager's recorder, whose shadow holds the sample queue.
		Object recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "m_microphoneManager"), "m_audio_recorder");
		((ShadowMicrophone) Shadow.extract(recorder)).queueLevels(amplitudes);
	}

	private static boolean blown(long waitMillis) throws InterruptedException {
		// Polls every 50 ms until "Blow" appears or the wait is used up, so 800 ms allows at most
		// 16 sleeps. The final check also counts a command that arrived during the last sleep.
		for (long waited = 0; waited < waitMillis && !ShadowEngine.commands.contains("Blow"); waited += 50) {
			Thread.sleep(50);
		}
		return ShadowEngine.commands.contains("Blow");
	}

	@Test
	public void fivePeakSamplesAfterTheBrushSendBlowAndPutTheMicrophoneToSleep() throws Exception {
		MainActivity activity = AppHarness.start().get();
		// Five quiet samples come before five loud ones, which form the peak the test name
		// requires.
		queueLevels(activity, QUIET, QUIET, QUIET, QUIET, QUIET, LOUD, LOUD, LOUD, LOUD, LOUD);

		// The samples are already queued, but without the brush signal no Blow may arrive.
		assertFalse("asleep until the brush is finished", blown(800));

		ShadowEngine.callAppFunction("setInputInfo", "BrushFinished");
		assertTrue(blown(5000));
		Thread microphone = ReflectionHelpers.getField(activity, "m_microphoneManager");
		// The manager is itself a Thread. This waits up to 40 × 50 ms = 2 s for it to park again.
		for (int i = 0; i < 40 && microphone.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(50);
		}
		assertEquals(Thread.State.WAITING, microphone.getState());
		// The commands hold only the single Blow, with no repeat.
		assertEquals(1, ShadowEngine.commands.size());
	}

	@Test
	public void aBusyMicrophoneKeepsTheThreadAsleepUntilTheNextBrush() throws Exception {
		MainActivity activity = AppHarness.start().get();
		Thread microphone = ReflectionHelpers.getField(activity, "m_microphoneManager");
		queueLevels(activity, QUIET, QUIET, QUIET, QUIET, QUIET, LOUD, LOUD, LOUD, LOUD, LOUD);

		// busy is static, so the finally block resets it even if the call throws. That keeps it
		// from leaking into later tests.
		ShadowMicrophone.busy = true;
		try {
			ShadowEngine.callAppFunction("setInputInfo", "BrushFinished");
		} finally {
			ShadowMicrophone.busy = false;
		}
		// The 300 ms pause gives the thread time to react before its state is checked.
		Thread.sleep(300);
		assertEquals(Thread.State.WAITING, microphone.getState());

		// With the microphone free again, a second brush signal consumes the samples still queued
		// and sends Blow.
		ShadowEngine.callAppFunction("setInputInfo", "BrushFinished");
		assertTrue(blown(5000));
	}

	@Test
	public void theTab3CapsRisingLevelsSoTheyStillCountAsOnePeak() throws Exception {
		// This brand and model make the activity build the Tab3 subclass, which the next assertion
		// confirms.
		ShadowBuild.setBrand("samsung");
		ShadowBuild.setModel("gt-p5210");
		MainActivity activity = AppHarness.start().get();
		assertTrue(ReflectionHelpers.getField(activity, "m_microphoneManager") instanceof MicrophoneManagerTab3);
		// 120 to 144 dB: each sample beats the last, which restarts the count without the cap.
		queueLevels(activity, QUIET, QUIET, QUIET, QUIET, QUIET, 100000, 200000, 400000, 800000, 1600000);

		ShadowEngine.callAppFunction("setInputInfo", "BrushFinished");
		assertTrue(blown(5000));
	}

	@Test
	public void risingLevelsSendNoBlowWithoutTheCap() throws Exception {
		MainActivity activity = AppHarness.start().get();
		queueLevels(activity, QUIET, QUIET, QUIET, QUIET, QUIET, 100000, 200000, 400000, 800000, 1600000);

		ShadowEngine.callAppFunction("setInputInfo", "BrushFinished");
		// Each sample here exceeds the previous one, so without the cap no Blow comes within 1800
		// ms.
		assertFalse(blown(1800));
		// Ends the peak so the shared averages start afresh for the next test.
		queueLevels(activity, 1600000, 1600000, 1600000, 1600000);
		// Four more samples equal to the last one do not beat it, so together with it they
		// complete the run and Blow follows.
		assertTrue(blown(2000));
	}

	@Test
	public void wikoAndTheListedSamsungTabletsGetTheirMargins() {
		ShadowBuild.setBrand("wiko");
		MicrophoneManager wiko = new MicrophoneManager(null);
		// Wiko gets 10 for both margins.
		assertEquals(10.0, wiko.m_audio_amplitude_margin_max, 0.0);
		assertEquals(10.0, wiko.m_audio_amplitude_margin_min, 0.0);

		ShadowBuild.setBrand("samsung");
		ShadowBuild.setModel("gt-p5110");
		MicrophoneManager tablet = new MicrophoneManager(null);
		// A listed Samsung tablet such as gt-p5110 gets 4 and 5 from the base class.
		assertEquals(4.0, tablet.m_audio_amplitude_margin_max, 0.0);
		assertEquals(5.0, tablet.m_audio_amplitude_margin_min, 0.0);

		ShadowBuild.setModel("gt-p5210");
		MicrophoneManager tab3 = new MicrophoneManagerTab3(null);
		// For gt-p5210 the Tab3 subclass sets both margins to 1.
		assertEquals(1.0, tab3.m_audio_amplitude_margin_max, 0.0);
		assertEquals(1.0, tab3.m_audio_amplitude_margin_min, 0.0);
	}
}
