package com.eltanex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the full-screen task photo viewer (fragment_task_images_fullscreen).
 */
public class LPViewPager extends ViewPager {

	public LPViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
