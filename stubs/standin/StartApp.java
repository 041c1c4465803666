package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.torrizo.chronobombdu.AppHarness;
import com.torrizo.chronobombdu.R;
import com.torrizo.chronobombdu.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ti.dfusionmobile.render.tiSurfaceView;

/**
 * LAUNCHER: starts MainActivity in Robolectric, the host that stands in for a device here, with the
 * engine, microphone and location stand-ins. It waits for the loading thread, drives the renderer
 * as the GL thread would, prints what the screen shows and what the engine received, and writes
 * the screen to target/screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The device's back camera, through Robolectric's Camera shadow.
		AppHarness.addBackCamera();
		MainActivity activity = AppHarness.start().get();

		View decor = activity.getWindow().getDecorView();
		tiSurfaceView renderer = AppHarness.renderer(decor);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, decor.getWidth(), decor.getHeight());
		renderer.onDrawFrame(null);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("=== Screen ===");
		System.out.println("loading screen: " + (activity.findViewById(R.id.loadingScreen).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none"));
		if (dialog != null && dialog.isShowing()) {
			System.out.println("buttons: [" + buttonText(dialog, AlertDialog.BUTTON_POSITIVE) + "] [" + buttonText(dialog, AlertDialog.BUTTON_NEGATIVE) + "]");
		}
		System.out.println("=== Engine ===");
		System.out.print(ShadowEngine.describe());

		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View dialogDecor = dialog.getWindow().getDecorView();
			canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
		}
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
	}

	private static String buttonText(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		return button == null ? "" : button.getText().toString();
	}
}
