/*
 * Supplies the horizontal strip of a task's photos. Each position keeps its own row view through a
 * weak reference, loads a fitted image into it, and opens a full-screen TaskImagesViewFragment on
 * click. The adapter holds the caller's own ArrayList, so addData and clearData change that list
 * in place. Clicks go through only while the parent BaseFragment allows item clicks, and opening
 * the viewer switches that off.
 */
package com.eltanex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.backend.image.ImageLoaderHelper;
import com.eltanex.data.Photo;
import com.eltanex.data.task.Task;
import com.eltanex.ui.BaseFragment;
import com.eltanex.ui.TaskImagesViewFragment;
import com.eltanex.ui.UserHomeActivity;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class TaskImagesHorizontalAdapter extends BaseAdapter implements IAddData<Photo> {
	private static final String TAG = TaskImagesHorizontalAdapter.class.getSimpleName();

	private ArrayList<Photo> list;
	private final Context mContext;
	private final LayoutInflater mInflater;
	
	private HListView viewList;
	private WeakReference<Fragment> parentFragment;
	private Task task;

	/**
	 * Row views indexed by position and held weakly, so they can be freed by the garbage
	 * collector. Null slots pad the list up to the highest position requested so far.
	 */
	private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();

	public TaskImagesHorizontalAdapter(Context context, ArrayList<Photo> list, HListView viewList, Task task, Fragment parent) {
		this.list = list;
		this.mContext = context;
		this.viewList = viewList;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.parentFragment = new WeakReference<Fragment>(parent);
		this.task = task;
		views.ensureCapacity(list.size());
	}

	public ArrayList<Photo> getItems() {
		return this.list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Photo getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		Photo data = null;
		if(position >= this.list.size()) {
			return null;
		}
		try {
			data = list.get(position);
		} catch (IndexOutOfBoundsException e) {
			// an invalid position yields null
		}

		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder h = null;
        
        final Photo data = this.getItem(position);
        // Pads the cache with null slots so that get(position) is in range. For example, asking
        // for position 4 with 2 entries adds slots 2, 3 and 4.
        while(this.views.size() <= position) {
            this.views.add(null);
        }
        WeakReference<View> wr = this.views.get(position);
       
        // reuse the cached row view if it is still alive
        if(wr != null && wr.get() != null) {
            convertView = wr.get();
            h = (Holder)convertView.getTag();
        } else {
            // otherwise inflate a new one
            convertView = mInflater.inflate(R.layout.view_row_photo_list_horiz, parent, false);
            h = new Holder();
            h.img = (ImageView)convertView.findViewById(R.id.search_result_horiz_item_btn_image);
            convertView.setTag(h);
        }
        
        // The image is loaded again on every call, fitted to the task_image_horizontal_list_height
        // dimension, with viewList passed along to the loader.
        ImageLoaderHelper.getInstance().loadFittedImage(data.getImageUrl(), h.img, R.drawable.stub_default_photo, true, 0, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.task_image_horizontal_list_height), this.viewList);
  
        // A fresh listener is set on each call, and the captured position lets the click read the
        // item again at click time.
        h.img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // open the image viewer only while the parent fragment allows item clicks
                if(TaskImagesHorizontalAdapter.this.parentFragment.get() != null && ((BaseFragment)TaskImagesHorizontalAdapter.this.parentFragment.get()).isAllowItemClick() && TaskImagesHorizontalAdapter.this.getItem(position) != null) {
                    TaskImagesViewFragment viewAlbum = new TaskImagesViewFragment();
                    viewAlbum.setTask(TaskImagesHorizontalAdapter.this.task);
                    // startPos is the index in task.attachImagesList of the very same Photo
                    // object, compared by reference. If that Photo is the third entry, startPos is
                    // 2.
                    int startPos = 0;
                    for(Photo curPhoto : TaskImagesHorizontalAdapter.this.task.attachImagesList) {
                        if(curPhoto == TaskImagesHorizontalAdapter.this.getItem(position))
                            break;
                        startPos++;
                    }
                    viewAlbum.setStartPos(startPos);
                    UserHomeActivity.addFragment(viewAlbum, "com.eltanex.ui.TaskImagesViewFragment", false);
                    ((BaseFragment)TaskImagesHorizontalAdapter.this.parentFragment.get())
                            .setAllowItemClick(false);
                }
            }
        });

		return convertView;
	}

	@Override
	public void addData(Collection<? extends Photo> data) {
		// Null data leaves everything as it is. Otherwise the list is replaced by data and the
		// view cache is dropped, so rows are rebuilt for the new items.
		if(data != null) {
			this.clearData();
			this.list.addAll(data);
			
			this.views.clear();
			this.views.ensureCapacity(list.size());
		}
	}

	public void clearData() {
		this.list.clear();
	}

	private class Holder {
		ImageView img;
	}
	
}
