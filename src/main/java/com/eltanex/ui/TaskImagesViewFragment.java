/*
 * Shows a task's attached images full screen in a pager, with a caption giving the current
 * position, the total and the photo's description. The caller sets the task and then the start
 * index with setStartPos, which clamps the index to the image list. onCreateView hands the images
 * to PhotoViewPagerAdapter, jumps to the start index without animation and refreshes the caption
 * on each page change. The task and start index are saved to the instance state, and they are
 * restored only when no task was set beforehand.
 */
package com.eltanex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltanex.adapter.PhotoViewPagerAdapter;
import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.task.Task;
import com.eltanex.view.LPViewPager;

public class TaskImagesViewFragment extends BaseFragment {

	private Activity mContext;

	private TextView taskImageDescription;

	private float x = Integer.MIN_VALUE;
	private float y = Integer.MIN_VALUE;

	private boolean busyNow;

	private Task task;

	private LPViewPager mPager;
	private PhotoViewPagerAdapter mPhotoAdapter;

	/**
	 * Index of the first page shown; page swipes do not change it, so the saved value is the index
	 * the fragment opened at.
	 */
	private int startPos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.root = inflater.inflate(R.layout.fragment_task_images_fullscreen,
				null);

		this.mContext = getActivity();
		this.busyNow = false;

		UserHomeActivity.currentInflatedRoot = this.root;

		if (savedInstanceState != null
				&& savedInstanceState.containsKey("task")) {
			// A task already supplied through setTask wins over the saved one, and in that case
			// the saved start index is ignored as well.
			if (this.task == null) {
				this.task = (Task) savedInstanceState.getSerializable("task");
				this.startPos = savedInstanceState.getInt("startPos");
			}
		}

		root.findViewById(R.id.photo_before_loading_stub)
				.setVisibility(View.GONE);

		View upPanel = this.root
				.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel);
		// Moved to the top of its parent's drawing order so it is drawn over its siblings.
		upPanel.bringToFront();

		((ImageView) this.root.findViewById(R.id.stub))
				.setImageResource(LPApplication.getInstance()
						.getDefaultBigPhotoStubResId());

		mPager = (LPViewPager) this.root
				.findViewById(R.id.user_photoalbum_pag_view_image);

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateNumPhotoText();
			}

			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mPhotoAdapter = new PhotoViewPagerAdapter(getActivity(), this.root,
				this, mPager, LPApplication.getInstance()
						.getDefaultBigPhotoStubResId());

		mPager.setAdapter(mPhotoAdapter);

		taskImageDescription = (TextView) root
				.findViewById(R.id.task_image_description);

		// The task must be set by this point; its image list goes to the adapter before the pager
		// jumps to startPos.
		mPhotoAdapter.setPhotos(this.task.attachImagesList);
		mPhotoAdapter.notifyDataSetChanged();

		// false skips the scroll animation, so the pager opens directly on the chosen image.
		mPager.setCurrentItem(startPos, false);
		
		updateNumPhotoText();
		return this.root;
	}

	
	private void updateNumPhotoText() {
		if (getActivity() != null) {
			// update gui and photo description
			int position = mPager.getCurrentItem() + 1;
			int count = mPhotoAdapter.getCount();

			// An empty adapter shows the no-photo text instead of reading a photo that does not
			// exist.
			if (count != 0) {
				String description = mPhotoAdapter
						.getItem(mPager.getCurrentItem()).getPhoto().description;
				taskImageDescription.setText(position
						+ " "
						+ getResources().getText(
								R.string.str_from)
						+ " "
						+ count
						+ " (" + description + ")");
			} else {
				taskImageDescription
						.setText(R.string.str_cant_photo);
			}
		}
	}

	@Override
	public String getActionBarTitle() {
		return getActivity() != null ? (task != null ? task.title
				: getString(R.string.str_task_title)) : null;
	}

	public View getRoot() {
		return this.root;
	}

	@Override
	public void cleanUp() {
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public int getStartPos() {
		return this.startPos;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (task != null) {
			outState.putSerializable("task", task);
		}
		outState.putInt("startPos", this.startPos);		
	}

	
	public void setStartPos(int startPos) {
		// Needs the task set first. Clamps only from above: 7 with five images becomes 4, any
		// value with no images becomes 0, and negative values pass through unchanged.
		if (startPos >= task.attachImagesList.size()) {
			if (task.attachImagesList.size() != 0) {
				startPos = task.attachImagesList.size() - 1;
			} else {
				startPos = 0;
			}
		}
		this.startPos = startPos;
	}
}
