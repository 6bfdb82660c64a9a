/*
 * Opens the camera in onResume and releases it in onPause, while the surface callbacks keep the
 * current holder. Whichever of camera and holder becomes available second starts the preview, so
 * the two may arrive in either order. A tap on the frame asks for one JPEG, and onPictureTaken
 * writes it and finishes with the result. Subclasses change the layout and the camera through
 * getLayoutId and openCamera.
 */
package ralmetix.AndroidHelper;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Takes one picture, at the supported size nearest to the requested width and height, into
 * <external storage>/<Application_Folder>/ and returns its file name (IMG_<epoch millis>.jpg)
 * under the extra "fileName". Tapping the preview takes the picture. Result 13 means the camera
 * could not be opened.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback, View.OnClickListener {

	public static final String EXTRA_WIDTH = "gr.ralmetix.extra.CameraPreview.width";
	public static final String EXTRA_HEIGHT = "gr.ralmetix.extra.CameraPreview.height";
	public static final String EXTRA_FOLDER = "gr.ralmetix.extra.Application_Folder";
	/**
	 * Set when anything in onResume throws, such as opening the camera failing.
	 */
	public static final int RESULT_CAMERA_UNAVAILABLE = 13;

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set on the first tap and never cleared, so later taps are ignored until the activity
	 * finishes after the capture.
	 */
	private boolean taking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		FrameLayout preview = (FrameLayout) findViewById(R.id.camerapreview);
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		preview.addView(surface);
		preview.setOnClickListener(this);
	}

	protected int getLayoutId() {
		return R.layout.camerapreview;
	}

	/**
	 * Camera.open() gives the first back-facing camera, or null when there is none; null then
	 * fails at getParameters and ends in result 13.
	 */
	protected Camera openCamera() {
		return Camera.open();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = openCamera();
			Camera.Parameters parameters = camera.getParameters();
			// Missing extras read as 0, giving area 0, so the smallest supported size wins. For
			// 1280x720 (921600) against 1920x1080 (distance 1152000) and 640x480 (distance
			// 614400), 640x480 is chosen; ties keep the earlier size.
			int area = getIntent().getIntExtra(EXTRA_WIDTH, 0) * getIntent().getIntExtra(EXTRA_HEIGHT, 0);
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			Camera.Size best = null;
			if (sizes != null) {
				for (Camera.Size size : sizes) {
					if (best == null || Math.abs(size.width * size.height - area) < Math.abs(best.width * best.height - area)) {
						best = size;
					}
				}
			}
			// A null or empty size list leaves the camera's default picture size.
			if (best != null) {
				parameters.setPictureSize(best.width, best.height);
				camera.setParameters(parameters);
			}
			if (holder != null) {
				startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CAMERA_UNAVAILABLE);
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
	}

	@Override
	public void onClick(View v) {
		if (camera != null && !taking) {
			taking = true;
			camera.takePicture(null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File folder = new File(Environment.getExternalStorageDirectory(), getIntent().getStringExtra(EXTRA_FOLDER));
		String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
		try {
			// The mkdirs result is ignored; an unusable folder shows up as an IOException from the
			// stream and a RESULT_CANCELED.
			folder.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(folder, fileName));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// Only the bare file name is returned; the caller rebuilds the path from the folder it
			// passed.
			setResult(RESULT_OK, new Intent().putExtra("fileName", fileName));
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
