/*
 * Tests the media player handler that the engine shadow holds as its sound manager. Before each
 * test the app starts and the renderer's surface is created. ShadowMediaPlayer prepares a path
 * only if media info was registered for it, so addMedia gives each path a 10 s duration with no
 * preparation delay. Players and textures are read per slot from the handler's private arrays.
 * Most state changes complete only once the main looper is idled.
 */
package ti.dfusionmobile.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;

import com.torrizo.chronobombdu.AppHarness;
import com.torrizo.chronobombdu.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowEngine;
import ti.dfusionmobile.render.tiSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class tiMediaPlayerHandlerTest {

	private ActivityController<MainActivity> controller;
	private tiMediaPlayerHandler media;

	@Before
	public void startAppAndRenderer() throws Exception {
		ShadowEngine.reset();
		controller = AppHarness.start();
		tiSurfaceView renderer = AppHarness.renderer(controller.get().getWindow().getDecorView());
		renderer.onSurfaceCreated(null, null);
		media = (tiMediaPlayerHandler) ShadowEngine.soundManager;
	}

	private static void addMedia(String path) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	private MediaPlayer player(int slot) {
		// _mp holds one player per slot, and the first attached video takes slot 0.
		return ((MediaPlayer[]) ReflectionHelpers.getField(media, "_mp"))[slot];
	}

	/** Records which video textures latch a frame; the GPU isn't here. */
	@Implements(SurfaceTexture.class)
	public static class ShadowVideoTexture {
		/**
		 * Static, so texture updates stay visible after the render call returns.
		 */
		static final List<SurfaceTexture> updated = new ArrayList<>();
		@RealObject
		private SurfaceTexture texture;

		@Implementation
		protected void updateTexImage() {
			// Records the texture in place of latching a frame on the GPU.
			updated.add(texture);
		}
	}

	@Test
	public void aVideoAskedBeforeItIsPreparedPlaysThenPausesLoopsSeeksAndIsRemoved() {
		String clip = "/sdcard/clip.mp4";
		addMedia(clip);
		media.attachVideo(clip);
		MediaPlayer preparing = player(0);
		// Removing a video that is still preparing releases its player, which ends in END, and
		// empties the slot.
		media.removeVideo(clip);
		assertNull(player(0));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());

		media.attachVideo(clip);
		// Play is requested before preparation, so the video starts only once the looper runs the
		// prepared callback.
		media.playVideo(clip);
		MediaPlayer player = player(0);
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());

		media.pauseVideo(clip);
		assertFalse(player.isPlaying());
		media.loopVideo(clip, true);
		assertTrue(player.isLooping());
		// The seek completes on the looper.
		media.offsetVideo(clip, 500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, player.getCurrentPosition());
		// The player is already prepared, so playing again resumes at once.
		media.playVideo(clip);
		assertTrue(player.isPlaying());

		media.removeVideo(clip);
		assertNull(player(0));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	@Config(shadows = ShadowVideoTexture.class)
	public void aVideoInsideAZipIsExtractedAndTheStopCleansAll() throws Exception {
		File cache = controller.get().getCacheDir();
		File zip = new File(cache, "media.zip");
		// The zip holds one 3-byte entry under videos/.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("videos/clip.mp4"));
			out.write(new byte[] { 1, 2, 3 });
		}
		addMedia("/sdcard/other.mp4");
		// The extracted copy lands in the cache directory under the entry's file name, so its
		// media info is registered at that path.
		addMedia(cache + "/clip.mp4");
		media.attachVideo("/sdcard/other.mp4");
		// The path runs through the zip file to the entry inside it.
		media.attachVideo(zip.getPath() + "/videos/clip.mp4");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, new File(cache, "clip.mp4").length());
		media.playVideo(zip.getPath() + "/videos/clip.mp4");
		// Slot 1, because other.mp4 took slot 0.
		MediaPlayer player = player(1);
		assertTrue(player.isPlaying());
		media.playVideo("/sdcard/other.mp4");

		// A new frame of the second video is latched into its texture at the next render.
		SurfaceTexture texture = (SurfaceTexture) ((Object[]) ReflectionHelpers.getField(media, "_sft"))[1];
		// Calls SurfaceTexture's hidden static frame-available dispatch, as the native side would.
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
		shadowOf(Looper.getMainLooper()).idle();
		// Drawing a frame makes the handler update the texture that signalled a new frame.
		AppHarness.renderer(controller.get().getWindow().getDecorView()).onDrawFrame(null);
		assertEquals(texture, ShadowVideoTexture.updated.get(ShadowVideoTexture.updated.size() - 1));

		// A fifth video finds no free player and is left out.
		for (int i = 2; i < 5; i++) {
			addMedia("/sdcard/" + i + ".mp4");
			media.attachVideo("/sdcard/" + i + ".mp4");
		}
		// Slots 2 and 3 fill the remaining players, so 4.mp4 never enters _mediaNames.
		assertFalse(Arrays.asList((String[]) ReflectionHelpers.getField(media, "_mediaNames")).contains("/sdcard/4.mp4"));

		// Pausing and stopping the activity releases the players, ending them in END.
		controller.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
