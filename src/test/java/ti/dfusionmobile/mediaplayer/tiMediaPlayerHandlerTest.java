package ti.dfusionmobile.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.torrizo.chronobombdu.AppHarness;
import com.torrizo.chronobombdu.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		return ((MediaPlayer[]) ReflectionHelpers.getField(media, "_mp"))[slot];
	}

	@Test
	public void aVideoAskedBeforeItIsPreparedPlaysThenPausesLoopsSeeksAndIsRemoved() {
		String clip = "/sdcard/clip.mp4";
		addMedia(clip);
		media.attachVideo(clip);
		media.playVideo(clip);
		MediaPlayer player = player(0);
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());

		media.pauseVideo(clip);
		assertFalse(player.isPlaying());
		media.loopVideo(clip, true);
		assertTrue(player.isLooping());
		media.offsetVideo(clip, 500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, player.getCurrentPosition());
		media.playVideo(clip);
		assertTrue(player.isPlaying());

		media.removeVideo(clip);
		assertNull(player(0));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aVideoInsideAZipIsExtractedAndTheStopCleansAll() throws Exception {
		File cache = controller.get().getCacheDir();
		File zip = new File(cache, "media.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("videos/clip.mp4"));
			out.write(new byte[] { 1, 2, 3 });
		}
		addMedia("/sdcard/other.mp4");
		addMedia(cache + "/clip.mp4");
		media.attachVideo("/sdcard/other.mp4");
		media.attachVideo(zip.getPath() + "/videos/clip.mp4");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, new File(cache, "clip.mp4").length());
		media.playVideo(zip.getPath() + "/videos/clip.mp4");
		MediaPlayer player = player(1);
		assertTrue(player.isPlaying());

		controller.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
