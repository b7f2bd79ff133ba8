package com.renvetra.uihelper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * View capture, blur and unit helpers.
 */
public class CLUIHelper {

	/**
	 * Draws the view into a new bitmap of its size. Returns null while the view has no size yet.
	 */
	public Bitmap getViewCapture(View view) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap capture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(capture));
		return capture;
	}

	/**
	 * Returns a blurred copy of the bitmap; the source is left as it is. Two box-blur passes
	 * (rows, then columns) average each pixel with its neighbours up to radius away, per channel.
	 */
	public static Bitmap blur(Context context, Bitmap source, int radius) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		int[] transposed = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);

		blurRowsAndTranspose(pixels, transposed, width, height, radius);
		blurRowsAndTranspose(transposed, pixels, height, width, radius);

		Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		return blurred;
	}

	/**
	 * Blurs each row of in (width x height) with a running sum and writes the result transposed
	 * (height x width) to out, so that a second call blurs the columns and turns it back.
	 */
	private static void blurRowsAndTranspose(int[] in, int[] out, int width, int height, int radius) {
		int window = radius * 2 + 1;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), width - 1)];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < width; x++) {
				out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int add = in[row + Math.min(x + radius + 1, width - 1)];
				int sub = in[row + Math.max(x - radius, 0)];
				a += (add >>> 24) - (sub >>> 24);
				r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				b += (add & 0xff) - (sub & 0xff);
			}
		}
	}

	/**
	 * Converts density-independent pixels to pixels for the display's density.
	 */
	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
