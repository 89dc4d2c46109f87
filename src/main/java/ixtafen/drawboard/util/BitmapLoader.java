/*
 * Loads an image file into a Bitmap in two decode passes. The first pass reads only the dimensions
 * and picks a power-of-two sample size against the canvas size in BoardGlobals. The second pass
 * decodes the pixels at that size. The EXIF orientation tag is then read, and the bitmap is
 * rotated by 90, 180 or 270 degrees when it is set. Failures along the way are printed and leave
 * the result null.
 */
package ixtafen.drawboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import ixtafen.drawboard.BoardGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoader{



	/**
	 * 从指定的地址加载图片到bitmap类型
	 * 
	 * @param path 文件的路径(/mnt/sdcard/****.png)
	 * @return 如果加载失败则返回null
	 */
	public static Bitmap loadBitmap(String path) {
		File file = new File(path);
		Bitmap bitmap = null;
		BitmapFactory.Options options = null;
		FileInputStream in = null;
		options = new BitmapFactory.Options();
		// Bounds-only pass: decodeStream fills outWidth and outHeight without allocating any
		// pixels.
		options.inJustDecodeBounds = true;
		if (fileExists(path)) {
			bitmap = null;
			in = null;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			BitmapFactory.decodeStream(in, null, options);
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			int scale = 1;
			if (options.outHeight > BoardGlobals.canvasHeight || options.outWidth > BoardGlobals.canvasWidth) {
				int longWhichOne = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
				// Scale is 2 raised to the rounded log base one half of canvas height over the
				// longer side. For example, a canvas height of 800 and a 3200-pixel side give 2,
				// so scale 4, while a 1200-pixel side gives 0.585, rounded to 1, so scale 2.
				double powInTwoSample = (Math.log(1.0 * BoardGlobals.canvasHeight / longWhichOne) / Math.log(0.5));
				powInTwoSample = Math.round(powInTwoSample);
				scale = (int) Math.pow(2, (int) powInTwoSample);
			}
			// Fresh options so the second pass decodes real pixels with the computed inSampleSize.
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPurgeable = true;
			options.inTempStorage = new byte[12 * 1024];
			options.inSampleSize = scale;
			file = new File(path);
			in = null;
			try {
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (in != null) {
				try {
					bitmap = null;
					 bitmap = BitmapFactory.decodeFileDescriptor(in.getFD(),null,options);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			ExifInterface exif = null;
			
			try {
				exif = new ExifInterface(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			int angle = 0;
			if (exif != null) {
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = 270;
					break;
				default:
					break;
				}
			}
			if (angle != 0 && bitmap != null) {
				Matrix m = new Matrix();
				m.postRotate(angle);
				Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), m, true);
				// The unrotated source is recycled once the rotated copy exists, so only the
				// returned bitmap remains usable.
				bitmap.recycle();
				bitmap = rotatedBmp;
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns false also when building the File or checking it throws, for example on a null path.
	 */
	public static boolean fileExists(String path) {
		boolean exist = false;
		try {
			File file = new File(path);
			exist = file.exists();
		} catch (Exception e) {}
		return exist;
	}
}
