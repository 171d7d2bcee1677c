/*
 * Feeds a ViewPager of zoomable photos, inflating each page on demand. A page is filled from the
 * image loader's disk cache when the file is there, and otherwise loaded through ImageLoaderHelper
 * with a listener that toggles the progress view and retries some failures. Decoded bitmaps are
 * remembered per Photo, so instantiateItem can recycle the ones two pages away from the pager's
 * current page and recycleBitmaps can free them all. Each page's View is also the object returned
 * to the pager, and getItemPosition makes every page rebuild on each data change.
 */
package com.eltanex.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltanex.app.R;
import com.eltanex.backend.image.ImageLoaderHelper;
import com.eltanex.data.Photo;
import com.eltanex.ui.LPImageViewTouch;
import com.eltanex.view.LPViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class PhotoViewPagerAdapter extends PagerAdapter {
	private final LayoutInflater mInflater;
	private List<Photo> mPhotos;
	private Activity mContext;
	private View root;
	private WeakReference<Fragment> parentFragment;
	private WeakReference<LPViewPager> parentPager;
	/**
	 * Bitmaps decoded or loaded for each Photo, kept so they can be recycled later. Keys are held
	 * weakly, so an entry also vanishes once its Photo is no longer referenced. The map becomes
	 * null after recycleBitmaps, and every writer checks for that.
	 */
	private WeakHashMap<Photo, Bitmap> bitmaps;
	/**
	 * Counts recycles since the last System.gc call and is reset to 0 on reaching 10.
	 */
	private int recycledBitmapCount;
	/**
	 * Placeholder resource passed to the loader, set through setPhotoStubResId.
	 */
	private int photoStubResId;

	public PhotoViewPagerAdapter (Activity c, View root, Fragment parent, LPViewPager parentPager, int photoStubResId) {
		this.mPhotos = new ArrayList<Photo>();
		this.bitmaps = new WeakHashMap<Photo, Bitmap>();
		mInflater =  c.getLayoutInflater();
		mContext = c;
		this.root = root;
		this.parentFragment = new WeakReference<Fragment>(parent);
		this.parentPager = new WeakReference<LPViewPager>(parentPager);
		this.recycledBitmapCount = 0;
	}

	@Override
	public int getCount() {
		return mPhotos != null ? mPhotos.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by their own root View, because instantiateItem returns the view it
		// adds.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Copies into the adapter's own list rather than keeping the caller's. Neither this method nor
	 * addPhotos notifies the pager.
	 */
	public void setPhotos (List<Photo> photos) {
		this.mPhotos.clear();
		this.mPhotos.addAll(photos);
	}

	public void clearPhotos() {
		if(this.mPhotos != null)
			this.mPhotos.clear();
	}

	public void addPhotos (List<Photo> photos) {
		this.mPhotos.addAll(photos);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and recreate every page on each
		// notifyDataSetChanged, so pages do not keep old photos after setPhotos.
		return POSITION_NONE;
	}

	/**
	 * A position at or past the end gives null.
	 */
	public Photo getItem(int pos) {
		if(pos >= getCount()) return null;
		return this.mPhotos.get(pos);
	}

	private void turnOffLoadingMessage(View view) {
		if(view != null) {
            View progress = view.findViewById(R.id.image_loader_progress);
			if(progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View instantiateItem(ViewGroup container, final int position) {
		View view = null;
		Bitmap bm = null;

		// A position past the end of the list, for example after clearPhotos, yields no page.
		if(mPhotos == null || position >= mPhotos.size()) {
			return null;
		}
		
		// try to release the memory
		// recycle the current position +/- 2 position
		
		// GC is only called after 10 recycles
		if(this.parentPager != null && this.parentPager.get() != null && this.mPhotos != null && bitmaps != null) {
			// we need to recycle the bitmap at position -/+ 2
			int currentPageIndex = this.parentPager.get().getCurrentItem();
			// Recycling runs only when both neighbours two steps away exist. With 10 photos,
			// current pages 2 to 7 qualify: at current page 5 the bitmaps of photos 3 and 7 are
			// recycled, while current pages 0, 1, 8 and 9 recycle nothing. It uses the pager's
			// current page, not the position being built.
			if(currentPageIndex > 1 && currentPageIndex < this.mPhotos.size() - 2) {
				if(this.bitmaps.containsKey(this.mPhotos.get(currentPageIndex - 2))) {
					bm = this.bitmaps.get(this.mPhotos.get(currentPageIndex - 2));
					if(bm != null) {
						bm.recycle();
						recycledBitmapCount++;
						this.bitmaps.remove(this.mPhotos.get(currentPageIndex - 2));
					}
				}

				if(this.bitmaps.containsKey(this.mPhotos.get(currentPageIndex + 2))) {
					bm = this.bitmaps.get(this.mPhotos.get(currentPageIndex + 2));
					if(bm != null) {
						bm.recycle();
						recycledBitmapCount++;
						this.bitmaps.remove(this.mPhotos.get(currentPageIndex + 2));
					}
				}

				// The count carries across calls, so a collection is requested at most once per 10
				// recycled bitmaps.
				if(this.recycledBitmapCount >= 10) {
					System.gc();
					this.recycledBitmapCount = 0;
				}
			}
		}

		final Photo photo = this.mPhotos.get(position);
		view = mInflater.inflate(R.layout.view_task_image, null);

        final View view1 = view;

		final LPImageViewTouch photoView = (LPImageViewTouch) view1.findViewById(R.id.view_user_photo_img_view_touch_photo);
		// Double tap and fit-to-screen stay off until a bitmap is shown, either from disk below or
		// when the loader completes.
		photoView.setMinScale(1f);
		photoView.setMaxScale(12f);
		photoView.setDoubleTapEnabled(false);
		photoView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);		
		photoView.setViews(root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel));

        boolean cachedImage = false;

        try {
             // Blocks on disk access
            File file = DiskCacheUtils.findInCache(photo.getImageUrl(), ImageLoader.getInstance().getDiskCache());
            if(file != null) {
                // RGB_565 stores 2 bytes per pixel instead of 4, halving the memory a cached photo
                // takes but dropping alpha.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);   
                photoView.setImageBitmap(bm);    
                photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                photoView.setDoubleTapEnabled(true);

                // remember the bitmap created to recycle it later
                if(this.bitmaps != null && position < this.mPhotos.size()) {
                    this.bitmaps.put(this.mPhotos.get(position), bm);
                }
                // A file that does not decode leaves the loader below to fetch the photo.
                cachedImage = bm != null;
            }
        } catch (OutOfMemoryError e) {
            // A decode that runs out of memory requests a collection and falls back to the loader
            // below.
            cachedImage = false;
            System.gc();
        }

        if(!cachedImage) {
            // load the image to show
            ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
                // Shared by every retry of this page, since the listener passes itself back to the
                // loader. Starting at 3 allows up to three extra attempts.
                private int retries = 3;
            
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    photoView.setDoubleTapEnabled(false);
                    view1.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    PhotoViewPagerAdapter.this.turnOffLoadingMessage(view1);
                    
                    if(failReason instanceof FailReason)  {
                        if(failReason.getType() == FailReason.FailType.IO_ERROR || failReason.getType() == FailReason.FailType.NETWORK_DENIED) {
                            // IO and network-denied failures retry with this same listener, at
                            // most three times, while the fragment is still attached. A missing
                            // file or a departed fragment stops the retries. The helper gets no
                            // parent, so it adds no endless retries of its own.
                            if(!(failReason.getCause() instanceof FileNotFoundException) && PhotoViewPagerAdapter.this.parentFragment != null && PhotoViewPagerAdapter.this.parentFragment.get() != null && !PhotoViewPagerAdapter.this.parentFragment.get().isRemoving()) {
                                // retries-- compares before it decrements: values 3, 2 and 1 retry
                                // and 0 stops.
                                if(retries-- > 0)
                                    ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImageUrl(), photoView, PhotoViewPagerAdapter.this.photoStubResId, false, this, null, null, null);
                            } else {
                                // Clearing the shared weak reference makes every later failure, on
                                // any page, skip retries, since parentFragment.get() now returns
                                // null.
                                if(PhotoViewPagerAdapter.this.parentFragment != null)
                                    PhotoViewPagerAdapter.this.parentFragment.clear();
                            }
                        } else if(failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                            // An out-of-memory failure only requests a collection and does not
                            // retry.
                            System.gc();
                        }
                    } 
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    PhotoViewPagerAdapter.this.turnOffLoadingMessage(view1);
                    photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);                   
                    photoView.setDoubleTapEnabled(true);
                    // remember the bitmap created to recycle it later                    
                    if(PhotoViewPagerAdapter.this.bitmaps != null && position < PhotoViewPagerAdapter.this.mPhotos.size()) {
                        // Records the loaded bitmap under the page's Photo, so it is recycled once
                        // the pager moves two pages away.
                        PhotoViewPagerAdapter.this.bitmaps.put(PhotoViewPagerAdapter.this.mPhotos.get(position), bitmap);
                    }
                }
                
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    PhotoViewPagerAdapter.this.turnOffLoadingMessage(view1);
                }
            };        

            ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImageUrl(), photoView, this.photoStubResId, false, imageLoadingListener, null, null, null);
        }
		container.addView(view);

		return view;
	}

	/**
	 * Recycles every remembered bitmap and drops the map, after which no new bitmaps are recorded
	 * and neighbour recycling stops for this adapter. Drawing a recycled bitmap throws, so call
	 * this only once the pages are no longer shown.
	 */
	public synchronized void recycleBitmaps() {
		if(this.bitmaps != null) {
			for(Bitmap bm : this.bitmaps.values()) {
				if(bm != null)
					bm.recycle();
			}
			this.bitmaps.clear();
			this.bitmaps = null;
		}
	}

	public void setTouchListener(View.OnTouchListener touch) {
	}

	public void setSelected(int position) {
	}

	public void setPhotoStubResId(int photoStubResId) {
		this.photoStubResId = photoStubResId;
	}

	public boolean isGesture() {
		return false;
	}
}
