package standin;

import android.media.MediaRecorder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * STAND-IN for the device's microphone: Robolectric's MediaRecorder shadow has no
 * getMaxAmplitude, so this one answers the levels the caller queued on that recorder, 0 when none
 * is queued. As on a device, levels are read only while recording, and start fails while the
 * microphone is busy.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

	/** Set by a test: another app holds the microphone. */
	public static volatile boolean busy;

	private final Queue<Integer> levels = new ConcurrentLinkedQueue<>();

	public void queueLevels(int... amplitudes) {
		for (int amplitude : amplitudes) {
			levels.add(amplitude);
		}
	}

	@Implementation
	@Override
	protected void start() {
		if (busy) {
			throw new RuntimeException("start failed: microphone busy");
		}
		super.start();
	}

	@Implementation
	protected int getMaxAmplitude() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("not recording");
		}
		// Levels come back exactly as queued, while a device measures them from the audio it
		// records.
		Integer level = levels.poll();
		return level == null ? 0 : level;
	}
}
