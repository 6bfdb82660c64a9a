package ralmetix.AndroidHelper;

import android.hardware.Camera;
import android.os.Bundle;
import android.widget.TextView;

/**
 * CameraPreview on the front-facing camera (the first camera when there is none), showing the
 * prompt given in the extra "gr.ralmetix.extra.CameraPrompt".
 */
@SuppressWarnings("deprecation")
public class FrontCameraPreview extends CameraPreview {

	public static final String EXTRA_PROMPT = "gr.ralmetix.extra.CameraPrompt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txtPhotoPrompt)).setText(getIntent().getStringExtra(EXTRA_PROMPT));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.front_camerapreview;
	}

	@Override
	protected Camera openCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return Camera.open(i);
			}
		}
		return Camera.open();
	}
}
