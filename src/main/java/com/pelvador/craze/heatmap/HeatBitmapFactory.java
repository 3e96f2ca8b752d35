/*
 * Renders heat-map overlay bitmaps for a Google Map. createBitmap copies a shared blank template
 * and covers it with a faint black wash. It then draws each point inside the visible region as a
 * black radial gradient at its screen position, with the point's intensity as the centre alpha, so
 * overlapping dots add up alpha. colorizeOverlay then recolours every pixel by its summed alpha,
 * from blue for weak to red for strong. setKillProcess can end a run early, and the partly drawn
 * bitmap is still returned.
 */
package com.pelvador.craze.heatmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;

public class HeatBitmapFactory {
	private final static String TAG = "HeatBitmapFactory";
	private final static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	/**
	 * Shared by all instances and made again by any constructor call with another initialWidth
	 * or initialHeight, so it always has the size of the latest factory.
	 */
	private static Bitmap templateBitmap = null;
	private int width;
	private int height;
	private float dotRadius;
	private Paint dotShader;
	private Paint paint;
	/**
	 * Rebound to each new bitmap in createBitmap; addPoint draws on it, so dots can only be added
	 * after that call.
	 */
	private Canvas canvas;
	/**
	 * Cleared at the start of each createBitmap; set true mid-run, it stops the point loop and the
	 * colour pass.
	 */
	private boolean killProcess;

	public HeatBitmapFactory(int initialWidth, int initialHeight, float dotRadius) {
		if (templateBitmap == null || templateBitmap.getWidth() != initialWidth
				|| templateBitmap.getHeight() != initialHeight) {
			templateBitmap = Bitmap.createBitmap(initialWidth, initialHeight, bitmapConfig);
		}
		this.width = initialWidth;
		this.height = initialHeight;
		this.dotRadius = dotRadius;
		dotShader = new Paint();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		// ARGB
		paint.setColor(0x11000000);
		canvas = new Canvas();
	}

	public Bitmap createBitmap(LatLng mapCenter, float zoom, Projection mapProjection, List<HeatPoint> geoPoints) {
		killProcess = false;
		Log.d(TAG, "width: " + width + "  height: " + height);
		// The copy is mutable so the canvas can draw into it; the template itself is never drawn
		// on.
		Bitmap bitmap = templateBitmap.copy(bitmapConfig, true);
		canvas = new Canvas(bitmap);
		canvas.drawRect(0, 0, width, height, paint);
		if (geoPoints != null && !killProcess) {
			Log.d(TAG, " geoPoints size: " + geoPoints.size());
			addGeoPoints(bitmap, geoPoints, mapProjection);
		}
		return bitmap;
	}

	/**
	 * Accepts a point whose latitude lies between the near-right and far-right corners' latitudes,
	 * and whose longitude lies between the near-left and near-right corners' longitudes, each
	 * range widened by one degree so that a dot centred just off screen can still reach into the
	 * bitmap.
	 */
	private boolean isVisible(VisibleRegion region, LatLng geoPoint) {
		boolean flag = false;

		if (geoPoint.latitude >= region.nearRight.latitude - 1 && geoPoint.latitude <= region.farRight.latitude + 1
				&& geoPoint.longitude >= region.nearLeft.longitude - 1
				&& geoPoint.longitude <= region.nearRight.longitude + 1) {
			flag = true;
		} else {
			flag = false;
		}

		return flag;
	}

	private void addGeoPoints(Bitmap bitmap, List<HeatPoint> geoPoints, Projection mapProjection) {
		VisibleRegion visibleRegion = mapProjection.getVisibleRegion();
		for (HeatPoint geoPoint : geoPoints) {
			if (!isVisible(visibleRegion, geoPoint.geoPoint)) {
				continue;
			}
			if (killProcess) {
				break;
			}
			// Screen pixel coordinates are used directly as bitmap coordinates.
			Point point = mapProjection.toScreenLocation(geoPoint.geoPoint);
			addPoint(point.x, point.y, (int) geoPoint.intensity);
		}
		// The colour pass runs once after all dots, since it reads their summed alpha.
		if (!killProcess) {
			colorizeOverlay(bitmap);
		}
	}

	private void addPoint(float x, float y, int occurences) {

		// Source-over blending accumulates alpha: one dot of alpha 128 over another gives about
		// 128 + 128 * (255 - 128) / 255 ≈ 192 where their centres meet.
		int alpha = occurences;
		int red = 0;
		int green = 0;
		int blue = 0;

		RadialGradient dotGradient = new RadialGradient(x, y, dotRadius, Color.argb(alpha, red, green, blue), 0x00000000,
				Shader.TileMode.CLAMP);
		dotShader.setShader(dotGradient);
		dotShader.setFlags(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(x, y, dotRadius, dotShader);
	}

	private void colorizeOverlay(Bitmap bitmap) {
		// Maps accumulated alpha to a color:
		//  alpha [255, 235] red towards orange
		//  alpha [234, 200] from yellow to green
		//  alpha [199, 150] from green to cyan
		//  alpha [149, 100] from cyan to blue
		//  below 100 blue
		int[] row = new int[width * height];
		// One int per pixel, filled row by row from the top-left with stride width.
		bitmap.getPixels(row, 0, width, 0, 0, width, height);
		for (int i = 0; i < row.length && !killProcess; i++) {
			// The unsigned shift yields alpha as 0 to 255 without sign extension.
			int alpha = row[i] >>> 24;
			int red = 0;
			int green = 0;
			int blue = 0;

			if (alpha == 0) {
				continue;
			}
			// For example, alpha 240 gives red 240 and green 15 * 12 = 180; alpha 220 gives red
			// 255 - 14 * 8 = 143 with full green; alpha 160 gives blue 39 * 5 = 195; alpha 120
			// gives green 255 - 29 * 5 = 110 with full blue.
			if (alpha <= 255 && alpha >= 235) {
				red = 255 - (255 - alpha);
				green = (255 - alpha) * 12;
				blue = 0;
			} else if (alpha <= 234 && alpha >= 200) {
				red = Math.max(0, 255 - (234 - alpha) * 8);
				green = 255;
				blue = 0;
			} else if (alpha <= 199 && alpha >= 150) {
				red = 0;
				green = 255;
				blue = (199 - alpha) * 5;
			} else if (alpha <= 149 && alpha >= 100) {
				red = 0;
				green = 255 - (149 - alpha) * 5;
				blue = 255;
			} else {
				red = 0;
				green = 0;
				blue = 255;
			}
			// Alpha is kept, so strength shows as opacity as well as hue.
			row[i] = Color.argb(alpha, red, green, blue);
		}
		bitmap.setPixels(row, 0, width, 0, 0, width, height);
	}

	/**
	 * Checked between points and between pixels; the next createBitmap clears it again.
	 */
	public void setKillProcess(boolean kill) {
		killProcess = kill;
	}

}
