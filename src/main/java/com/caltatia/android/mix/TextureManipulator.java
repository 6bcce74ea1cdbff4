/*
 * Helpers for mapping photos onto square GL textures and for editing their pixels. prepareTexture
 * letterboxes an image into a centred square. calcTextureCoordinates gives coordinates covering
 * only that image area for the same ratio. The float buffers hold such arrays in the direct,
 * native-order form GL reads.
 */
package com.caltatia.android.mix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureManipulator {

	/**
	 * prepares square texture image of given size from given one. The image is
	 * always centered.
	 * 
	 * @param texture
	 *            Original bitmap!
	 * @return new Bitmap
	 */
	public static Bitmap prepareTexture(Bitmap texture, int size) {
		Bitmap ret = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		float r = (float) texture.getWidth() / (float) texture.getHeight();
		int left, right, top, bottom;
		// Padding outside the image stays transparent; 400x200 into 256 gives r 2 and rows 64 to
		// 192.
		if (r >= 1) {
			left = 0;
			right = size;
			int height = (int) (size / r);
			top = (size - height) / 2;
			bottom = top + height;
		} else {
			top = 0;
			bottom = size;
			int width = (int) (size * r);
			left = (size - width) / 2;
			right = left + width;
		}
		Rect src = new Rect(0, 0, texture.getWidth(), texture.getHeight());
		Rect dst = new Rect(left, top, right, bottom);
		canvas.drawBitmap(texture, src, dst, null);
		return ret;
	}

	public static float[] calcTextureCoordinates(float ratio) {
		float[] ret = new float[] { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,
				0.0f };
		float u, v;
		// Values come in (u, v) pairs for four vertices. Ratio 0.5 narrows u to 0.25..0.75 and
		// ratio 2 narrows v to 0.25..0.75, matching prepareTexture's padding.
		if (ratio <= 1.0f) {
			u = (1.0f - ratio) / 2.0f;
			// begin, end
			ret[0] = ret[2] = u;
			ret[4] = ret[6] = 1.0f - u;
		} else {
			v = (1.0f - 1.0f / ratio) / 2.0f;
			// begin, end
			ret[1] = ret[5] = 1.0f - v;
			ret[3] = ret[7] = v;
		}
		return ret;
	}

	public static FloatBuffer createFloatBuffer(int length) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		return byteBuffer.asFloatBuffer();
	}

	public static FloatBuffer createFloatBuffer(float[] contents) {
		FloatBuffer buff = createFloatBuffer(contents.length);
		// Position is reset to 0 after filling so reads start at the first value.
		buff.put(contents);
		((Buffer) buff).position(0);
		return buff;
	}

	public static void colorShift(Bitmap bitmap, int fromColor, int toColor) {
		// The same per-channel offset is added to every pixel and clamped, and alpha is forced
		// opaque. Shifting from (100,100,100) to (120,90,100) turns pixel (250,5,7) into
		// (255,0,7). The bitmap must be mutable for setPixels.
		int difRed = Color.red(toColor) - Color.red(fromColor);
		int difGreen = Color.green(toColor) - Color.green(fromColor);
		int difBlue = Color.blue(toColor) - Color.blue(fromColor);
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int rows = height, columns = width;
		int[] rowArray = new int[columns];
		// take line by line to avoid memory shortage
		for (int j = 0; j < rows; j++) {
			bitmap.getPixels(rowArray, 0, columns, 0, j, columns, 1);
			// process line!
			for (int i = 0; i < columns; i++) {
				int pixel = rowArray[i];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = (pixel) & 0xff;
				r += difRed;
				g += difGreen;
				b += difBlue;
				r = Math.min(Math.max(r, 0), 255);
				g = Math.min(Math.max(g, 0), 255);
				b = Math.min(Math.max(b, 0), 255);
				rowArray[i] = 0xff << 24 | r << 16 | g << 8 | b;
			}
			bitmap.setPixels(rowArray, 0, columns, 0, j, columns, 1);
		}
	}

}
