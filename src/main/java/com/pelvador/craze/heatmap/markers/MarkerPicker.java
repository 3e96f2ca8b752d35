/*
 * Builds map pin images and wraps them as BitmapDescriptors. The pin drawable is faded by the
 * number of whole days left before the event and can carry a category photo on top. The result
 * goes into the Universal Image Loader memory cache under a key built from category id and
 * opacity, so a later call with the same pair reuses the bitmap instead of redrawing it.
 * getCachedMapPin reads from that same cache by key.
 */
package com.pelvador.craze.heatmap.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.pelvador.craze.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MarkerPicker {

	/**
	 * Maximum alpha; modifyOpacity scales it down by a percentage.
	 */
	public final static double FULL_OPACITY = 255.d;

	/**
	 * Overwritten with the current time on every determineOpacity call.
	 */
	private static Calendar sNow;
	/**
	 * Milliseconds per day (86,400,000), the divisor that turns a time difference into days.
	 */
	private static final int DAYS_DIVIDER = 1000 * 60 * 60 * 24;

	public static BitmapDescriptor getMarkerDescriptor(Context context,
	                                                   long categoryId, Date eventStartDate) {
		Bitmap bitmapIcon = getMarkerBitmap(context, categoryId, eventStartDate);
		BitmapDescriptor cachedDescriptor = BitmapDescriptorFactory
				.fromBitmap(bitmapIcon);

		return cachedDescriptor;
	}

	public static BitmapDescriptor getMarkerDescriptor(Context context,
	                                                   long categoryId, Bitmap categoryPhoto) {
		// Passing the current time as the start date makes the day difference 0, so this pin is
		// always drawn at full opacity.
		Bitmap bitmapIcon = getMarkerBitmap(context, categoryId,
				categoryPhoto, Calendar.getInstance().getTime());
		BitmapDescriptor cachedDescriptor = BitmapDescriptorFactory
				.fromBitmap(bitmapIcon);

		return cachedDescriptor;
	}

	public static BitmapDescriptor getClusterMarkerDescriptor(Context context,
	                                                          long categoryId) {

		Bitmap bitmapIcon = getClusterMarkerBitmap(context, categoryId);
		BitmapDescriptor cachedDescriptor = BitmapDescriptorFactory
				.fromBitmap(bitmapIcon);

		return cachedDescriptor;
	}

    public static BitmapDescriptor getClusterDescriptor(Context context,
                                                        ArrayList<Long> categoryIds, int countOfElements) {

    return null;

    }
	
	private static Bitmap getClusterMarkerBitmap(Context context, long categoryId) {
		
		Drawable categoryDrawable = getCategoryDrawable(context, categoryId);
		Bitmap bitmap = drawableToBitmap(categoryDrawable, null, 255);
		
		return bitmap;
	}

	private static Bitmap getMarkerBitmap(Context context, long categoryId,
	                                      Date startDate) {
		return getMarkerBitmap(context, categoryId, null, startDate);
	}

	private static Bitmap getMarkerBitmap(Context context, long categoryId,
	                                      Bitmap categoryPhoto, Date startDate) {
		Drawable markerDrawable = context.getResources().getDrawable(
				R.drawable.map_pin);
		// Opacity is worked out before the cache lookup because it is part of the cache key.
		int opacity = determineOpacity(startDate);

		String hashTag = getCacheString(categoryId, opacity);
		MemoryCacheAware<String, Bitmap> memoryCache = ImageLoader
				.getInstance().getMemoryCache();

		Bitmap markerBitmap = memoryCache.get(hashTag);
		if (markerBitmap == null) {
			// Alpha is applied only on a cache miss; a hit returns the bitmap already drawn at
			// this opacity.
			markerDrawable.setAlpha(opacity);
			markerBitmap = drawableToBitmap(markerDrawable, categoryPhoto,
					opacity);
			memoryCache.put(hashTag, markerBitmap);
		}

		return markerBitmap;
	}

	public static String getCacheString(long categoryId, long opacity) {
		// For category 7 and opacity 153 the key is "7_153".
		String str = new String(categoryId + "_" + opacity);
		return str;
	}

	/**
	 * Returns null when nothing is cached under the key; keys are built by getCacheString.
	 */
	public static Bitmap getCachedMapPin(String hashTag) {
		MemoryCacheAware<String, Bitmap> memoryCache = ImageLoader
				.getInstance().getMemoryCache();
		Bitmap bm = memoryCache.get(hashTag);

		return bm;
	}

	private static Drawable getCategoryDrawable(Context context, long categoryId) {
		return null;
	}

	/**
	 * Whole days until the start choose the alpha: over 14 gives 51, 8 to 14 gives 102, 4 to 7
	 * gives 153, 2 or 3 gives 191, and 1 or fewer, including events already started, stays at 255.
	 */
	private static int determineOpacity(Date eventStartDate) {
		sNow = Calendar.getInstance();
		long daysToStart = calculateDayDifference(sNow.getTime(), eventStartDate);

		int opacity = 255;
		if (daysToStart > 14) {
			opacity = modifyOpacity(80);
		} else if (daysToStart > 7) {
			opacity = modifyOpacity(60);
		} else if (daysToStart > 3) {
			opacity = modifyOpacity(40);
		} else if (daysToStart > 1) {
			opacity = modifyOpacity(25);
		}

		return opacity;
	}

	/**
	 * The percent is how much to fade: 80 gives (20 × 255) / 100 = 51, and the cast drops any
	 * fraction, so 25 gives 191.25, which becomes 191.
	 */
	private static int modifyOpacity(int percent) {
		double result = ((100 - percent) * FULL_OPACITY) / 100;
		return (int) result;
	}

	private static long calculateDayDifference(Date now, Date eventStartDate) {
		// Long division truncates toward zero, so 1.9 days ahead counts as 1 and 1.9 days past
		// counts as -1.
		return (eventStartDate.getTime() - now.getTime()) / DAYS_DIVIDER;
	}

	/**
	 * @param drawable
	 * @param opacity
	 * @return bitmap converted from drawable
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, Bitmap imageToAdd,
	                                      int opacity) {
		// The output takes the drawable's intrinsic size, and the drawable is then stretched to
		// fill that ARGB_8888 canvas exactly.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		if (imageToAdd != null) {
			// The overlay is scaled to a square half the pin's width and drawn 32.3% of the width
			// from the left and 24.1% of the height from the top; on a 100×120 pin that is 50×50
			// at (32, 28).
			int addImageSize = (int) (bitmap.getWidth() * 0.5f);
			imageToAdd = Bitmap.createScaledBitmap(imageToAdd, addImageSize,
					addImageSize, true);
			int margin = (int) (bitmap.getWidth() * 0.323);

			int marginTop = (int) (bitmap.getHeight() * 0.241);
			canvas.drawBitmap(imageToAdd, margin, marginTop, null);
			imageToAdd.recycle();
		}

		return bitmap;
	}
}
