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
 * is queued.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

	private final Queue<Integer> levels = new ConcurrentLinkedQueue<>();

	public void queueLevels(int... amplitudes) {
		for (int amplitude : amplitudes) {
			levels.add(amplitude);
		}
	}

	@Implementation
	protected int getMaxAmplitude() {
		Integer level = levels.poll();
		return level == null ? 0 : level;
	}
}
