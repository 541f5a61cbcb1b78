// Stand-in for the simple-crop-image library's eu.janmuller.android.simplecropimage.CropImage (only what
// this app calls): crops the picture at "image-path" to its centre of aspect aspectX:aspectY, without a
// screen, writes it back there and returns "image-path".
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("image-path");
		Bitmap src = path == null ? null : BitmapFactory.decodeFile(path);
		setResult(RESULT_CANCELED);
		if (src != null) {
			int ax = getIntent().getIntExtra("aspectX", 0);
			int ay = getIntent().getIntExtra("aspectY", 0);
			int w = src.getWidth(), h = src.getHeight();
			if (ax > 0 && ay > 0) {
				if (w * ay > h * ax) {
					w = h * ax / ay;
				} else {
					h = w * ay / ax;
				}
			}
			Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
			try {
				FileOutputStream fos = new FileOutputStream(path);
				out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
				setResult(RESULT_OK, new Intent().putExtra("image-path", path));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
