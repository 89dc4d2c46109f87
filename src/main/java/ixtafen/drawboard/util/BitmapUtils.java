/*
 * Small drawing helpers for point distance and direction, for redrawing a bitmap at a scaled size
 * with a given alpha, and for the scale that fits an image inside a board while keeping its aspect
 * ratio.
 */
package ixtafen.drawboard.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;

public class BitmapUtils {
	public static float distance(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return hypot(x, y);
	}

	static float hypot(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}
	public static float angleBetween(float x1, float y1, float x2, float y2){
		float hypot = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
		float cosv = (x2 - x1) / hypot;
		float acosr = (float) Math.acos(cosv);
		float direction = y2 - y1;
		// Converts the arccos result from radians to degrees, and the sign of dy then picks the
		// half-plane. For example, (0,0) to (0,1) gives 90, returned as 0, while (0,0) to (1,0)
		// gives 0, returned as -90.
		float angle = (float) (180 / (Math.PI / acosr));
		if(direction < 0){
			angle = -angle;
		} else if(direction == 0 ) {
			if((x2 - x1) < 0){
				angle = 180;
			}
		}
		return angle - 90;
	}
	/**
	 * Draws the source through a scale matrix onto a new ARGB_8888 bitmap with antialiasing,
	 * bitmap filtering and the given alpha, then recycles the source, so callers must drop their
	 * reference to it.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap,float scaleFactor,int alpha){
		int width = (int) (bitmap.getWidth() * scaleFactor);
		int height = (int) (bitmap.getHeight() * scaleFactor);
		Bitmap tempBmp = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBmp);
		PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(pfd);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(alpha);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);
		canvas.drawBitmap(bitmap, matrix, paint);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			canvas.setBitmap(null);
		}
		bitmap.recycle();
		return tempBmp;
	};
	/**
	 * Same as scaleBitmap, but the source is recycled only when recycle is true.
	 */
	public static Bitmap scaleBitmapRecycle(Bitmap bitmap,float scaleFactor,int alpha,boolean recycle){
		int width = (int) (bitmap.getWidth() * scaleFactor);
		int height = (int) (bitmap.getHeight() * scaleFactor);
		Bitmap tempBmp = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBmp);
		PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.setDrawFilter(pfd);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(alpha);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleFactor, scaleFactor);
		canvas.drawBitmap(bitmap, matrix, paint);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			canvas.setBitmap(null);
		}
		if(recycle){
			bitmap.recycle();
		}
		return tempBmp;
	}
	public static float fitScale(float width,float height,float boardWidth,float boardHeight){
		float scale = 1.0f;
		// The longer side is fitted first, and the scale shrinks if the other side would overflow.
		// For example, 400x200 into 800x300 gives 2, but 2x200 exceeds 300, so the result is 1.5.
		if(width >= height){
			scale = boardWidth / width;
			if(scale * height > boardHeight){
				scale = boardHeight / height;
			}
		} else {
			scale = boardHeight / height;
			if(scale * width > boardWidth){
				scale = boardWidth / width;
			}
		}
		return scale;
	}
}
