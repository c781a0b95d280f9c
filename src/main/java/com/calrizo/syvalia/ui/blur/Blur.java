package com.calrizo.syvalia.ui.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

/**
 * A soft background picture: the camera's snapshot when one camera is shown and it has one (as the
 * camera list decides), otherwise the default camera picture, scaled down and box blurred.
 */
public class Blur {

	private static final int SCALE = 8;
	private static final int RADIUS = 3;

	public static void blurImageBackground(final ImageView view, Context context, List<Device> devices) {
		String snapshotUrl = null;
		if (devices != null && devices.size() == 1) {
			snapshotUrl = devices.get(0).getProfile().getSnapshotUrl();
		}
		if (snapshotUrl != null && !snapshotUrl.isEmpty() && !snapshotUrl.contains("hubble.png")) {
			ImageLoader.getInstance().loadImage(snapshotUrl, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View loaded, Bitmap loadedImage) {
					view.setImageBitmap(blur(loadedImage));
				}
			});
		} else {
			view.setImageBitmap(blur(BitmapFactory.decodeResource(context.getResources(), R.drawable.scout5000default)));
		}
	}

	private static Bitmap blur(Bitmap source) {
		if (source == null) {
			return null;
		}
		int width = Math.max(1, source.getWidth() / SCALE);
		int height = Math.max(1, source.getHeight() / SCALE);
		int[] pixels = new int[width * height];
		int[] rows = new int[width * height];
		Bitmap.createScaledBitmap(source, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			blurLine(pixels, rows, y * width, 1, width);
		}
		for (int x = 0; x < width; x++) {
			blurLine(rows, pixels, x, width, height);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Each pixel of one row or column becomes the mean of the pixels up to RADIUS away along it. */
	private static void blurLine(int[] in, int[] out, int start, int step, int length) {
		for (int i = 0; i < length; i++) {
			int a = 0, r = 0, g = 0, b = 0, n = 0;
			for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
				int c = in[start + k * step];
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
				n++;
			}
			out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
		}
	}
}
