// Stand-in for the camera demo's com.example.camerademo.CameraActivity (only what this app calls): takes
// one picture with the camera, without a screen, and writes the JPEG to the MediaStore.EXTRA_OUTPUT file.
package com.example.camerademo;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;

public class CameraActivity extends Activity implements Camera.PictureCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		try {
			Camera camera = Camera.open();
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		camera.release();
		Uri out = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			FileOutputStream fos = new FileOutputStream(out.getPath());
			fos.write(data);
			fos.close();
			setResult(RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
