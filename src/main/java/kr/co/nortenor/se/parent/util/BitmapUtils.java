/*
 * Decodes, rotates and shrinks image files with the platform bitmap classes. compressImage first
 * reads only the size, then decodes at a power-of-two reduction, scales the rest of the way
 * exactly and writes a JPEG at quality 90.
 */
package kr.co.nortenor.se.parent.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A rotation of 90 or 270 degrees swaps width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 원본 이미지를 비율을 유지한 채 maxWidth x maxHeight 안에 들어가도록 줄여 JPEG 로 저장합니다.
	 * 이미 작은 이미지는 크기를 유지합니다.
	 */
	public static void compressImage(String srcPath, String dstPath, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("cannot decode " + srcPath);
		}

		// 목표 크기 이상을 유지하는 범위에서 2의 배수로 줄여 읽는다
		int sampleSize = 1;
		// For example, a 4000 x 3000 source with a 1000 x 1000 limit doubles once to 2. Halving
		// again would bring the height to 750, which is below the limit.
		while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		// New options are needed because the first set only reads bounds and would return no
		// pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + srcPath);
		}

		// For the 2000 x 1500 decode above, the scale is min(1, 0.5, 0.67) = 0.5, giving 1000 x
		// 750. The cap at 1 leaves smaller images at their size, and max(1, ...) keeps each side
		// at least one pixel.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
				Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);

		FileOutputStream outputStream = new FileOutputStream(dstPath);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
		} finally {
			StreamCloser.getInstance().closeStream(outputStream);
		}
	}
}
