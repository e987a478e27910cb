package com.lanveria;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Screen size and bitmap helpers shared by the keyboard and the menus.
 */
public class GfxUtils {

	public static int screenWidth;//px
	public static int screenHeight;//px
	public static float density;
	public static boolean isOrientationChanged = false;

	/**
	 * Must run before any keyboard view is built, since KeyboardView reads screenHeight and
	 * density; until then all three are 0.
	 */
	public static void init(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
	}

	/** The largest text size, below the box height, at which the text fits the box. */
	public static int findMaxFontSizeToFit(String text, int width, int height, Paint paint) {
		// Grows from 1 until the next size no longer fits. The result is at least 1 even when
		// nothing fits, and at most height - 1. For example, height 3 tries only size 2.
		int size = 1;
		while (size + 1 < height) {
			paint.setTextSize(size + 1);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// The paint keeps the last size tried, which is one above the result when the loop
			// breaks.
			if (paint.measureText(text) > width || fm.descent - fm.ascent > height) {
				break;
			}
			size++;
		}
		return size;
	}

	/**
	 * A bitmap of the given size: the left and right pieces scaled to its height, the middle piece
	 * stretched between them.
	 */
	public static Bitmap mergeRowBitmaps(Resources res, int width, int height, int leftRes, int middleRes, int rightRes) {
		Bitmap left = BitmapFactory.decodeResource(res, leftRes);
		Bitmap middle = BitmapFactory.decodeResource(res, middleRes);
		Bitmap right = BitmapFactory.decodeResource(res, rightRes);
		// Keeps the piece's aspect ratio, truncated. For example, a 20x40 piece at height 80 is 40
		// wide.
		int leftWidth = left.getWidth() * height / left.getHeight();
		int rightWidth = right.getWidth() * height / right.getHeight();

		Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(merged);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(left, null, new Rect(0, 0, leftWidth, height), paint);
		canvas.drawBitmap(middle, null, new Rect(leftWidth, 0, width - rightWidth, height), paint);
		canvas.drawBitmap(right, null, new Rect(width - rightWidth, 0, width, height), paint);
		return merged;
	}

	/** The image with the mask drawn over it, stretched to its size, in the given mode. */
	public static Bitmap getMaskedBitmap(Resources res, int imageRes, int maskRes, PorterDuff.Mode mode) {
		Bitmap image = BitmapFactory.decodeResource(res, imageRes);
		Bitmap mask = BitmapFactory.decodeResource(res, maskRes);

		// The result has the image's size, and the mask is stretched to it.
		Bitmap masked = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(masked);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(image, 0, 0, paint);
		// Set after the image is drawn, so only the mask's draw is combined in this mode.
		paint.setXfermode(new PorterDuffXfermode(mode));
		canvas.drawBitmap(mask, null, new Rect(0, 0, image.getWidth(), image.getHeight()), paint);
		return masked;
	}
}
