package com.pelvador.craze.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Round profile pictures and blurred cover images, loaded through the shared ImageLoader.
 */
public class ImageUtils {

	private static final int DEFAULT_BLUR_RADIUS = 12;
	// Picked images are decoded at most this many pixels on the longer side
	private static final int MAX_DECODED_SIZE = 1024;

	/**
	 * The original picture is cached as usual; the rounding runs on the loader's thread.
	 */
	private static final BitmapProcessor ROUNDING_PROCESSOR = new BitmapProcessor() {
		@Override
		public Bitmap process(Bitmap bitmap) {
			return getRoundedCornerBitmap(bitmap);
		}
	};

	public static void loadRoundedPictureImage(String imageUrl, ImageView imageView) {
		InitUtils.initializeImageLoader(imageView.getContext());
		ImageLoader.getInstance().displayImage(imageUrl, imageView, createOptions().postProcessor(ROUNDING_PROCESSOR).build());
	}

	/**
	 * The placeholder shows while loading, for a missing URL and when loading fails.
	 */
	public static void loadRoundedPictureImage(String imageUrl, ImageView imageView, int placeholderResId) {
		InitUtils.initializeImageLoader(imageView.getContext());
		DisplayImageOptions options = createOptions()
				.showImageOnLoading(placeholderResId)
				.showImageForEmptyUri(placeholderResId)
				.showImageOnFail(placeholderResId)
				.postProcessor(ROUNDING_PROCESSOR)
				.build();
		ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
	}

	/**
	 * Shows a blurred copy of the image. The blurred copy is kept in the memory cache under the URL
	 * plus the caller's suffix, so each screen blurs a picture once.
	 */
	public static void loadBlurredImage(final Context context, String imageUrl, String suffix, ImageView imageView) {
		InitUtils.initializeImageLoader(context);
		final MemoryCacheAware<String, Bitmap> memoryCache = ImageLoader.getInstance().getMemoryCache();
		final String blurredKey = imageUrl + suffix;
		Bitmap blurred = memoryCache.get(blurredKey);
		if (blurred != null) {
			// A load still running for a recycled view must not replace this image
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setImageBitmap(blurred);
			return;
		}
		DisplayImageOptions options = createOptions().postProcessor(new BitmapProcessor() {
			@Override
			public Bitmap process(Bitmap bitmap) {
				Bitmap blurredBitmap = getBlurredBitmap(context, bitmap);
				memoryCache.put(blurredKey, blurredBitmap);
				return blurredBitmap;
			}
		}).build();
		ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
	}

	private static DisplayImageOptions.Builder createOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
	}

	public static Bitmap getBlurredBitmap(Context context, Bitmap bitmap) {
		return getBlurredBitmap(context, bitmap, DEFAULT_BLUR_RADIUS);
	}

	/**
	 * A box blur, run across and then down, over a copy; the given bitmap is left as it is.
	 */
	public static Bitmap getBlurredBitmap(Context context, Bitmap bitmap, int radius) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		int[] blurred = new int[width * height];
		boxBlur(pixels, blurred, width, height, radius, 1, width);
		boxBlur(blurred, pixels, height, width, radius, width, 1);

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Averages each pixel with the radius pixels on both sides along one direction: lineCount lines
	 * of lineLength pixels, step apart within a line, lines starting lineStep apart. The window is
	 * cut at the edges.
	 */
	private static void boxBlur(int[] in, int[] out, int lineLength, int lineCount, int radius, int step, int lineStep) {
		for (int line = 0; line < lineCount; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0, count = 0;
			for (int i = 0; i <= Math.min(radius, lineLength - 1); i++) {
				int c = in[start + i * step];
				a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
				count++;
			}
			for (int i = 0; i < lineLength; i++) {
				out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
				int leaving = i - radius;
				if (leaving >= 0) {
					int c = in[start + leaving * step];
					a -= c >>> 24; r -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
					count--;
				}
				int entering = i + radius + 1;
				if (entering < lineLength) {
					int c = in[start + entering * step];
					a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
					count++;
				}
			}
		}
	}

	/**
	 * A copy with corners rounded by half the shorter side, so a square picture becomes a circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		float cornerRadius = Math.min(width, height) / 2f;
		canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Decodes a picked image, halving its size until the longer side is at most MAX_DECODED_SIZE.
	 * Throws when the image cannot be opened.
	 */
	public static Bitmap decodeUri(Uri imageUri, ContentResolver contentResolver) throws FileNotFoundException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decodeStream(contentResolver.openInputStream(imageUri), bounds);

		int sampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_DECODED_SIZE) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decodeStream(contentResolver.openInputStream(imageUri), options);
		if (bitmap == null) {
			throw new FileNotFoundException("Not an image: " + imageUri);
		}
		return bitmap;
	}

	private static Bitmap decodeStream(InputStream stream, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(stream, null, options);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
