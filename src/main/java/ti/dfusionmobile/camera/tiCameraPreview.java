package ti.dfusionmobile.camera;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view that shows the camera preview; the surface callbacks drive the camera preview
 * lifecycle.
 */
public class tiCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private tiCamera _tiCameraInstance;
	private SurfaceHolder _holder;
	private static final String LOGTAG = tiCameraPreview.class.getName();
	
	// Constructor that obtains context and camera
	@SuppressWarnings("deprecation")
	public tiCameraPreview(Context context, tiCamera ti_cam) {
		super(context);

		this._tiCameraInstance = ti_cam;

		this._holder = this.getHolder();
		this._holder.addCallback(this);
		// Required by older Android versions for a camera preview surface; later versions set it
		// automatically.
		this._holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOGTAG, "Surface created");

		// The Surface has been created, now tell the camera where to draw the
		// preview.
		if (this._tiCameraInstance == null) {
			Log.e(LOGTAG, "Called for camera preview, but there is no camera instance. There will be no camera dispaly.");
		} else {
			this._tiCameraInstance.setPreviewDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface is going away: release the camera if its preview is still running.
		Log.i(LOGTAG, "Surface destroyed.");

		if (this._tiCameraInstance != null) {
			if (this._tiCameraInstance.isStarted()) {
				// Stopping the preview before the surface goes away ensures the camera never draws
				// to a dead surface; this also drops the camera reference for good.
				release();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Stop and tear down the preview, then set it up and start it again.
		Log.i(LOGTAG, "Surface changed, (re)staring preview.");

		if (_tiCameraInstance != null) {
			// The preview must be fully stopped and torn down before setup, so that the new
			// surface size and format take effect.
			_tiCameraInstance.stopCameraPreview(); 
			_tiCameraInstance.unsetupCameraPreview();
			
			_tiCameraInstance.setupCameraPreview();
			_tiCameraInstance.startCameraPreview();
		}
	}

	/**
	 * After this the view holds no camera; later surface callbacks do nothing.
	 */
	public void release()
	{
		if (_tiCameraInstance != null) {
			_tiCameraInstance.stopCameraPreview();
			_tiCameraInstance.unsetupCameraPreview();
			_tiCameraInstance.finalize();
			_tiCameraInstance = null;
		}
	}
}
