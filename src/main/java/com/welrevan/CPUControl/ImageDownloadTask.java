package com.welrevan.CPUControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the URL given to execute and shows it in the view. With scale set, the
 * image is shown as a 48 dp square. A failed download leaves the view as it is.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

	private final Context context;
	private final ImageView imageView;
	private final boolean scale;

	public ImageDownloadTask(Context context, ImageView imageView, boolean scale) {
		this.context = context;
		this.imageView = imageView;
		this.scale = scale;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			// Only the first URL passed to execute is used. An IOException while opening or
			// decoding yields null, which onPostExecute ignores.
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (scale) {
			// Converts 48 dp to pixels and truncates any fraction: at density 2.0 the square is 96
			// px, and at 1.5 it is 72 px.
			int size = (int) (48 * context.getResources().getDisplayMetrics().density);
			bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
		}
		imageView.setImageBitmap(bitmap);
	}
}
