package com.eltanex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import it.sephiroth.android.library.widget.AdapterView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

/*****************************************************
 * 
 * Helper class using the facade design pattern managing interactions with the imageloader library
 * 
 ******************************************************/
public class ImageLoaderHelper {

	// debugging
	private static final String TAG = "ImageLoader";

	public static final int DEFAULT_RES_PHOTO = R.drawable.stub_default_photo;

	public static final int AVATAR_STAR_COLOR = R.color.orange;
	/**
	 * This holds the resolved color value, not the resource id. It stays 0 until getInstance has
	 * run once.
	 */
	public static int avatarStarColor;

	public Bitmap defaultPhotoStubBitmap;
	private Drawable defaultPhotoStubDrawable;

	private ImageLoaderConfiguration config;

	private static ImageLoaderHelper mSingleton = null;

	/*****************************************************
	 * 
	 * Returns the singleton, constructing it on the first call.
	 ******************************************************/
	// ////////////////////////////////////////////////////
	// //////// GetInstance ////////////////
	// ////////////////////////////////////////////////

	synchronized public static ImageLoaderHelper getInstance() {
		// The constructor also initializes the global ImageLoader, so synchronization keeps that
		// to one call.
		if (mSingleton == null) {
			// Construct and populate the singleton
			mSingleton = new ImageLoaderHelper(LPApplication.getInstance());
		}

		// Return the reference to the singleton.
		return mSingleton;
	}

	private ImageLoaderHelper(Context context) {
		// memory cache: 1/8 of the max heap, at most 4 MB
		int memoryCacheSize = 0;

		Runtime runtime = Runtime.getRuntime();
		long maxHeapSize = runtime.maxMemory();
		// For example, a 256 MB heap gives 32 MB, which is then capped to 4 MB.
		memoryCacheSize = (int) maxHeapSize / 8;
		if (memoryCacheSize > 4 * 1024 * 1024)
			memoryCacheSize = 4 * 1024 * 1024;

		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "UniversalImageLoader/Cache");

		LruDiskCache diskCache = null;
		try {
			// The disk cache holds up to 100 MB. If it cannot be created, diskCache stays null and
			// is passed to the builder as is.
			diskCache = new LruDiskCache(cacheDir, DefaultConfigurationFactory.createFileNameGenerator(), 100 * 1024 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Five loader threads run at priority 3 (MIN_PRIORITY 1 plus 2). Requests time out after 2
		// s to connect and 5 s to read. Memory-cached bitmaps are decoded at most 600x600. The
		// default options pass resource 0 so getOptions never reads defaultPhotoStubDrawable,
		// which is only assigned below; keep that order or keep the 0.
		config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(5).threadPriority(Thread.MIN_PRIORITY + 2)
				.memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize)).memoryCacheExtraOptions(600, 600)
				.diskCache(diskCache).imageDownloader(new BaseImageDownloader(context, 2000, 5000))
				.defaultDisplayImageOptions(getOptions(0, false, null, null)).build();

		ImageLoader.getInstance().init(config);

		defaultPhotoStubBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_PHOTO);
		defaultPhotoStubDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultPhotoStubBitmap);

		avatarStarColor = context.getResources().getColor(AVATAR_STAR_COLOR);

		L.writeLogs(false);
	}

	// ////////////////////////////////////////////
	// //////// load & display image ////////////////
	// ////////////////////////////////////////////

	/*****************************************************
	 * 
	 * Main image loader function, download & display an image once provided its uri (link)
	 * 
	 * @param url the uri of the image to download
	 * @param imageView the imageview to set the image to, erase current content; if null the image is only loaded
	 * @param defaultRes the default res used for imageview showOnFail/showOnLoading/showEmptyUrl..
	 * @param cacheInMemory cache the image bitmap in memory
	 * @param preProcessor preprocessor used before the image gets loaded into memory as a bitmap
	 * @param postProcessor passed along on retries, not applied to the display options
	 * @param loadingListener callback notified of the loading events <br>
	 * @param parentView while still referenced, failed io/network loads are retried
	 ******************************************************/
	public void loadAndDisplayImage(final String url, final ImageView imageView, final int defaultRes, final boolean cacheInMemory,
			final ImageLoadingListener loadingListener, final BitmapProcessor preProcessor, final BitmapProcessor postProcessor,
			final WeakReference<? extends Object> parentView) {

		ImageLoadingListener loadCallback = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (loadingListener != null)
					loadingListener.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(final String imageUri, View view, final FailReason failReason) {
				// Only IO_ERROR and NETWORK_DENIED are forwarded to the caller and retried.
				// DECODING_ERROR and UNKNOWN reach neither, and OUT_OF_MEMORY only triggers a gc.
				// A FileNotFoundException cause is never retried because the same request would
				// fail again. Each other failure starts a new request with the same arguments,
				// with no delay or count, for as long as parentView still holds its referent.
				if (failReason.getType() == FailReason.FailType.IO_ERROR || failReason.getType() == FailReason.FailType.NETWORK_DENIED) {
					if (loadingListener != null)
						loadingListener.onLoadingFailed(imageUri, view, failReason);
					if (!(failReason.getCause() instanceof FileNotFoundException) && parentView != null
							&& parentView.get() != null) {
						// The retry displays into the view the loader reported. A null view sends
						// the retry down the loadImage branch again.
						loadAndDisplayImage(imageUri, (ImageView) view, defaultRes, cacheInMemory, loadingListener, preProcessor, postProcessor,
								parentView);
					} else if (parentView != null) {
						// Clearing the reference stops any later failure of the same chain from
						// retrying.
						parentView.clear();
					}
				} else if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
					System.gc();
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadingListener != null)
					loadingListener.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (loadingListener != null)
					loadingListener.onLoadingCancelled(imageUri, view);
			}
		};

		try {
			// With no view, the bitmap is only delivered to the listeners.
			if (imageView == null)
				ImageLoader.getInstance().loadImage(url, getOptions(defaultRes, cacheInMemory, preProcessor, null), loadCallback);
			else
				ImageLoader.getInstance().displayImage(url, imageView, getOptions(defaultRes, cacheInMemory, preProcessor, null), loadCallback);
		} catch (OutOfMemoryError e) {
			System.gc();
			// new Handler() binds to the calling thread's Looper and throws on a thread without
			// one, so this method must be called from a Looper thread such as the main thread.
			// Every OutOfMemoryError schedules another attempt 200 ms later.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					loadAndDisplayImage(url, imageView, defaultRes, cacheInMemory, loadingListener, preProcessor, postProcessor, parentView);
				}
			}, 200);
		}

	}

	/*****************************************************
	 * 
	 * Get the imageloader options for processing an image from an uri
	 * 
	 ******************************************************/
	private DisplayImageOptions getOptions(int defaultRes, boolean cacheInMemory, BitmapProcessor preProcessor, BitmapProcessor postProcessor) {

		DisplayImageOptions.Builder optionBuilder = new DisplayImageOptions.Builder();
		// RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888 but has no alpha. EXACTLY scales
		// the decode to the target size.
		optionBuilder.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY);

		// Resource 0 shows no placeholder and leaves the view's previous image while loading. The
		// stub photo uses the single shared drawable instead of decoding the resource per request.
		// Any other id is handed to the library as a resource id.
		if (defaultRes == 0) {
			optionBuilder.resetViewBeforeLoading(false);
			optionBuilder.showImageOnLoading(null);
		} else if (defaultRes == DEFAULT_RES_PHOTO) {
			Drawable defaultDrawable = getDefaultResDrawable(defaultRes);

			optionBuilder.showImageForEmptyUri(defaultDrawable).showImageOnFail(defaultDrawable).showImageOnLoading(defaultDrawable);
		} else {
			optionBuilder.showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes).showImageOnLoading(defaultRes);
		}

		if (preProcessor != null)
			optionBuilder.preProcessor(preProcessor);
		if (postProcessor != null)
			optionBuilder.postProcessor(postProcessor);

		// Memory caching stays off unless requested.
		if (cacheInMemory)
			optionBuilder.cacheInMemory(true);

		return optionBuilder.build();
	}

	// ////////////////////////////////////////////////////
	// //////// image processing functions //////////////
	// ////////////////////////////////////////////////////

	/*****************************************************
	 * 
	 * Load and display circle image once the bitmap has be been loaded, the presence of the resizing parameters depends on your app & target images <br>
	 * dimensions, and is destined to prevent oome and performance drops when dealing with large bitmaps.
	 * 
	 * @param url the uri of the image
	 * @param imageView the imageview to set the image to, erase current content
	 * @param borderWidth the border width you want to display around your image
	 * @param borderColor the border color you want to display around your image
	 * @param cacheInMemory cache the image bitmap in memory
	 * @param desiredWidth resize your image width before scaling it into a circle bitmap
	 * @param desiredHeight resize your image height before scaling it into a circle bitmap
	 * @param overlayBitmap the overlay drawn over the image before it is cut into a circle
	 * @param parentFragment while still referenced and not being removed, failed io/network loads are retried
	 *************************************************/
	public void loadCircleImage(final String url, final ImageView imageView, final int borderWidth, final Integer borderColor, final boolean cacheInMemory,
			final int desiredWidth, final int desiredHeight, final Bitmap overlayBitmap, final WeakReference<Fragment> parentFragment) {
		// Resource 0 means no placeholder. The raw image is displayed first and then replaced by
		// the circle in onLoadingComplete.
		ImageLoader.getInstance().displayImage(url, imageView, getOptions(0, cacheInMemory, null, null), new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// The same retry rule as loadAndDisplayImage applies, with the extra condition
				// that the fragment is not being removed.
				if (failReason.getType() == FailReason.FailType.IO_ERROR || failReason.getType() == FailReason.FailType.NETWORK_DENIED) {
					if (!(failReason.getCause() instanceof FileNotFoundException) && parentFragment != null && parentFragment.get() != null
							&& !parentFragment.get().isRemoving())
						loadCircleImage(url, imageView, borderWidth, borderColor, cacheInMemory, desiredWidth, desiredHeight, overlayBitmap,
								parentFragment);
					else if (parentFragment != null) {
						parentFragment.clear();
					}
				} else if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
					System.gc();
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				if (url != null) {

					Bitmap bitmap = makeCircleBitmap(loadedImage, borderWidth, borderColor, desiredWidth, desiredHeight, overlayBitmap);
					if (bitmap != null)
						imageView.setImageBitmap(bitmap);

				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/*****************************************************
	 * 
	 * Load a bitmap and convert it "in place" to a circle, to the target provided bitmap, the presence of the resizing parameters depends on your app &
	 * target images <br>
	 * dimensions, and is destined to prevent oome and performance drops when dealing with large bitmaps.
	 * 
	 * @param url the uri of the image
	 * @param bitmapIcon the target bitmap
	 * @param borderWidth the border width you want to display around your image
	 * @param borderColor the border color you want to display around your image
	 * @param desiredWidth resize your image width before scaling it into a circle bitmap
	 * @param desiredHeight resize your image height before scaling it into a circle bitmap
	 * @param overlayBitmap the overlay drawn over the image before it is cut into a circle
	 * 
	 *************************************************/
	public void loadCircleBitmap(final String url, final int borderWidth, final Integer borderColor, final Bitmap bitmapIcon, final int desiredWidth,
			final int desiredHeight, final Bitmap overlayBitmap) {

		// Without options, the configuration defaults apply: no memory cache and no placeholder.
		// Failures leave bitmapIcon untouched.
		ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				// A null url draws the stub photo, decoded afresh here rather than taken from
				// defaultPhotoStubBitmap.
				if (url == null)
					bitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_PHOTO);

				bitmap = makeCircleBitmap(bitmap, borderWidth, borderColor, desiredWidth, desiredHeight, overlayBitmap);

				if (bitmap != null && bitmapIcon != null) {
					// The circle is stretched to the icon size on each axis independently. For
					// example, 200x200 into a 64x64 icon scales by 0.32.
					int newWidth = bitmap.getWidth();
					int newHeight = bitmap.getHeight();

					// scale to the size of the target bitmap
					float scaleWidth = ((float) bitmapIcon.getWidth()) / (float) newWidth;
					float scaleHeight = ((float) bitmapIcon.getHeight()) / (float) newHeight;

					// create a matrix for the manipulation
					Matrix matrix = new Matrix();
					// resize the bit map
					matrix.postScale(scaleWidth, scaleHeight);

					// recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, false);

					// Canvas requires a mutable bitmap, so bitmapIcon must be mutable. The circle
					// is painted over its existing pixels at 0,0.
					Canvas c = new Canvas(bitmapIcon);
					c.drawBitmap(resizedBitmap, 0, 0, null);

				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});

	}

	/*****************************************************
	 * 
	 * Load and display a rounded-corner image
	 * 
	 * @param url the uri of the image to download
	 * @param imageView the imageview to set the image to, erase current content
	 * @param cornersRadius the radius the corners of the rounded bitmap
	 * @param borderWidth the border width you want to display around your image
	 * @param borderColor the border color you want to display around your image
	 * @param cacheInMemory cache the image bitmap in memory
	 *************************************************/
	public void loadSquaredImage(final String url, final ImageView imageView, final int cornersRadius, final int borderWidth, final int borderColor,
			final boolean cacheInMemory) {

		// The download goes into a throwaway ImageView, so the raw image never appears in the
		// caller's view. Only the rounded result is set on it in onLoadingComplete.
		loadAndDisplayImage(url, new ImageView(LPApplication.getInstance()), 0, cacheInMemory, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (url != null) {

					Bitmap bitmap = makeSquaredBitmap(loadedImage, cornersRadius, borderWidth, borderColor);
					if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
						imageView.setImageBitmap(bitmap);

				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		}, null, null, null);

	}

	/*****************************************************
	 * 
	 * Load and display masked image once <br>
	 * 
	 * @param url the uri of the image to download
	 * @param imageView the imageview to set the image to, erase current content
	 * @param desiredWidth resize your image width before scaling it
	 * @param desiredHeight resize your image height before scaling it
	 * @param customMaskBitmap your custom mask for processing your image
	 *************************************************/
	public void loadCustomMaskedImage(final String url, final ImageView imageView, final int defaultRes, final boolean cacheInMemory, final int desiredWidth,
			final int desiredHeight, final Bitmap customMaskBitmap) {
		loadAndDisplayImage(url, imageView, defaultRes, cacheInMemory, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (url != null) {

					// Up to 10 further attempts are made if building the mask runs out of memory.
					Bitmap bitmap = makeCustomMaskedBitmap(loadedImage, desiredWidth, desiredHeight, customMaskBitmap, 10);
					if (bitmap != null)
						imageView.setImageBitmap(bitmap);

				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		}, null, null, null);
	}

	/*****************************************************
	 * 
	 * Build a custom mask for editing your bitmap
	 * 
	 * @param bitmap your original bitmap
	 * @param standardWidth resize your image width before scaling it into a masked bitmap
	 * @param standardHeight resize your image height before scaling it into a masked bitmap
	 * @param customMaskBitmap your custom mask for processing your bitmap
	 * @param retryTimes the number of retries to perform if an oome has occured <br>
	 *************************************************/
	public Bitmap makeCustomMaskedBitmap(Bitmap bitmap, int standardWidth, int standardHeight, Bitmap customMaskBitmap, int retryTimes) {
		try {
			if (bitmap == null || bitmap.isRecycled()) {
				Log.e("TEST", "makeCircleBitmap: bitmap is null");
				return null;
			} else {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				if (standardWidth > 0 && standardHeight > 0 && (standardWidth > width || standardHeight > height)) {

					// upscale when the target is larger than the original bitmap
					float gain;
					// The shorter side is matched to its target. For example, 100x200 with a
					// 150x150 target uses 150/100 = 1.5 and becomes 150x300. The multiply and
					// divide by 100 leave the plain ratio.
					if (height > width) {
						gain = 100.0F * standardWidth / width / 100.0F;
					} else {
						gain = 100.0F * standardHeight / height / 100.0F;
					}

					bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * gain), (int) (bitmap.getHeight() * gain), true);
				}

				// Both standard dimensions must be positive here, since Bitmap.createBitmap throws
				// IllegalArgumentException for a zero or negative size.
				Bitmap output = Bitmap.createBitmap(standardWidth, standardHeight, Bitmap.Config.ARGB_8888);
				Canvas mCanvas = new Canvas(output);

				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				// The image is centered, so oversized sides get negative offsets. For example, the
				// 150x300 case draws at y = (150 - 300) / 2 = -75.
				mCanvas.drawBitmap(bitmap, (standardWidth - bitmap.getWidth()) / 2, (standardHeight - bitmap.getHeight()) / 2, null);
				// DST_IN keeps image pixels only where the mask has alpha. The mask is drawn
				// unscaled at 0,0, so it should already be standardWidth x standardHeight. A null
				// mask yields just the centered image.
				if (customMaskBitmap != null)
					mCanvas.drawBitmap(customMaskBitmap, 0, 0, paint);

				paint.setXfermode(null);

				return output;
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			// A retry reuses the bitmap as it is now, which may already be the upscaled copy and
			// then skips upscaling. Once retries run out, the unmasked input is returned instead
			// of null.
			if (retryTimes > 0) {
				return makeCustomMaskedBitmap(bitmap, standardWidth, standardHeight, customMaskBitmap, retryTimes - 1);
			} else {
				return bitmap;
			}
		}
	}

	/*****************************************************
	 * 
	 * Load and display a bitmap fitted to the desired width or height
	 * 
	 * @param url the uri of the image to download
	 * @param imageView the imageview to set the image to, erase current content
	 * @param desiredWidth the width the image is fitted to
	 * @param desiredHeight the height the image is fitted to when no width is given
	 * @param adapter hidden while the image is set, then shown again
	 *************************************************/
	public void loadFittedImage(final String url, final ImageView imageView, final int defaultRes, final boolean cacheInMemory, final int desiredWidth,
			final int desiredHeight, final AdapterView<?> adapter) {

		loadAndDisplayImage(url, imageView, defaultRes, cacheInMemory, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (url != null) {
					Bitmap bitmap = makeFittedBitmap(loadedImage, desiredWidth, desiredHeight);
					if (bitmap != null) {
						if (adapter != null) {
							// The adapter view is hidden and its drawing cache dropped while the
							// image changes, so a stale cached drawing is not shown.
							adapter.destroyDrawingCache();
							adapter.setVisibility(View.INVISIBLE);
						}
						imageView.setImageBitmap(bitmap);
						if (adapter != null)
							adapter.setVisibility(View.VISIBLE);
					}
				}

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		}, null, null, null);
	}

	/*****************************************************
	 * 
	 * Build a bitmap that has been resized/associated to fit a certain width but not a
	 * pre-defined height as to not break its aspect ratio, if no standardwidth or standarheight has been provided for one they simply get ignored
	 * 
	 * @param bitmap your original bitmap
	 * @param standardWidth the desired width of the result fitted bitmap
	 * @param standardHeight the desired height of the result fitted bitmap <br>
	 *************************************************/
	public Bitmap makeFittedBitmap(Bitmap bitmap, int standardWidth, int standardHeight) {
		if (bitmap == null) {
			Log.e("TEST", "makeFittedBitmap: bitmap is null");
			return null;
		} else {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			float gain = 1;
			// Width takes precedence, and height is used only when width is not positive. With
			// neither, gain stays 1 and a same-size copy is made. For example, 800x600 with width
			// 400 gives 400x300. The sizes are truncated by the int cast.
			if (standardWidth > 0)
				gain = standardWidth * 100.0F / width / 100.0F;
			else if (standardHeight > 0)
				gain = standardHeight * 100.0F / height / 100.0F;

			return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * gain), (int) (bitmap.getHeight() * gain), true);
		}

	}

	/*****************************************************
	 * 
	 * Stop all the threads of the ImageLoader instance <br>
	 *************************************************/
	public void stopThread() {
		ImageLoader.getInstance().stop();
	}

	/*****************************************************
	 * 
	 * Build a masked circle from any bitmap
	 * 
	 * @param bitmap your original bitmap
	 * @param borderWidth the border width you want to display around your image
	 * @param borderColor the border color you want to display around your image
	 * @param standardWidth the width of the bitmap that will be returned if provided
	 * @param standardHeight the height of the bitmap that will be returned if provided
	 * @param overlayBitmap the overlay bitmap that has to be drawn over the bitmap before processing it
	 ******************************************************/
	public Bitmap makeCircleBitmap(Bitmap bitmap, int borderWidth, Integer borderColor, int standardWidth, int standardHeight, Bitmap overlayBitmap) {
		if (bitmap == null) {
			Log.e("TEST", "makeCircleBitmap: bitmap is null");
			return null;
		} else {

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			// Scaling uses the width ratio only, and the output takes standardHeight regardless of
			// the scaled height. For example, 300x400 with a 150x150 target gives gain 0.5, so
			// 150x200 is scaled and a 150x150 output is made. The CLAMP shader samples from the
			// top-left, so the top 150 rows are used. The radius comes from width alone.
			if (standardWidth > 0 && standardHeight > 0) {
				// scale the bitmap to the target width
				float gain = 100.0F * standardWidth / width / 100.0F;

				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * gain), (int) (bitmap.getHeight() * gain), true);
				width = standardWidth;
				height = standardHeight;
			}

			if (overlayBitmap != null) {
				Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				Canvas canvas = new Canvas(bmOverlay);

				// The overlay is scaled to standardWidth. It needs a positive standardWidth,
				// because a zero width gives gain 0 and createScaledBitmap rejects a zero size. It
				// is drawn at 0,0 over the image before the circle cut.
				float overlayGain = 100.0F * standardWidth / overlayBitmap.getWidth() / 100.0F;

				overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, (int) (overlayBitmap.getWidth() * overlayGain), (int) (overlayBitmap.getHeight() * overlayGain), true);
				canvas.drawBitmap(bitmap, new Matrix(), null);
				canvas.drawBitmap(overlayBitmap, new Matrix(), null);
				bitmap = bmOverlay;
			}

			Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Paint paintStroke = new Paint();

			if (borderWidth > 0)
				paintStroke.setStrokeWidth(borderWidth);
			if (borderColor != null)
				paintStroke.setColor(borderColor);

			paintStroke.setAntiAlias(true);

			Canvas canvas = new Canvas(output);
			if ((borderWidth > 0 && borderColor != null)) {
				canvas.drawCircle(width / 2, height / 2, width / 2, paintStroke);
			}

			BitmapShader s = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Paint fill = new Paint();
			fill.setAntiAlias(true);
			fill.setShader(s);
			// The image circle is inset by borderWidth inside the colored disc, leaving a ring.
			// For example, width 100 and border 4 give a ring from radius 46 to 50. With a width
			// but a null color, the ring stays transparent.
			canvas.drawCircle(width / 2, height / 2, width / 2 - borderWidth, fill);

			return output;
		}

	}

	/*****************************************************
	 * 
	 * Build a squared bitmap (rounded corners) from any bitmap
	 * 
	 * @param bitmap your original bitmap
	 * @param cornersRadius the radius the corners of the rounded bitmap
	 * @param borderWidth the border width you want to display around your image
	 * @param borderColor the border color you want to display around your image
	 ******************************************************/
	public Bitmap makeSquaredBitmap(Bitmap bitmap, int cornersRadius, int borderWidth, Integer borderColor) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap output2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// The canvas must start fully transparent so that SRC_IN keeps only what lies under the
		// rounded rect.
		canvas.drawARGB(0, 0, 0, 0);
		float roundPx = cornersRadius;

		// PORTER DUFF XFER
		final Paint paintStroke = new Paint();
		final Rect rectStroke = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectFStroke = new RectF(rectStroke);

		paintStroke.setAntiAlias(true);
		paintStroke.setColor(borderColor);

		final Paint paint = new Paint();
		final Rect rect = new Rect(borderWidth, borderWidth, bitmap.getWidth() - borderWidth, bitmap.getHeight() - borderWidth);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		// First pass: an opaque rounded rect inset by borderWidth. SRC_IN then keeps bitmap pixels
		// only inside it, cropped from the same rect, not scaled. For example, 200x200 with border
		// 5 keeps the region 5..195.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		// Second pass: a full-size rounded rect in borderColor, with the first-pass image drawn
		// over it, so the border shows around the inset. borderColor is unboxed by setColor and
		// must not be null, and bitmap must not be null either.
		paintStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		Canvas canvas2 = new Canvas(output2);
		canvas2.drawRoundRect(rectFStroke, roundPx, roundPx, paintStroke);
		canvas2.drawBitmap(output, rect, rect, null);

		return output2;
	}

	/*****************************************************
	 * 
	 *  Get the default resource bitmap for imageloading purposes
	 * 
	 * @param defaultRes ignored, the default photo stub is always returned <br>
	 *************************************************/
	public Bitmap getDefaultResBitmap(int defaultRes) {
		// This bitmap backs the shared placeholder drawable, so recycling it affects every view
		// that shows the stub.
		return defaultPhotoStubBitmap;
	}

	/*****************************************************
	 * 
	 *  Get the default resource drawable for imageloading purposes
	 * 
	 * @param defaultRes ignored, the default photo stub is always returned <br>
	 *************************************************/
	public Drawable getDefaultResDrawable(int defaultRes) {

		return defaultPhotoStubDrawable;
	}

	/*****************************************************
	 * 
	 *  Clear memory cache
	 *************************************************/
	public void clearMemory() {
		// this clears cache
		ImageLoader.getInstance().clearMemoryCache();
	}

}
