/*
 * Stand-in for HListView (it.sephiroth.android.library.widget.HListView), which no registry
 * serves: the photo strip of fragment_task. It makes a view for every adapter item (a task's
 * images are few), lays them out left to right, scrolls them horizontally by touch or
 * scrollBy, and rebuilds when the adapter's data change. Only the members the app calls.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * Shows every adapter item as one child in a left-to-right row that the user scrolls by dragging.
 * Any adapter change calls rebuild, onLayout records the row's width, and scrollTo clamps the
 * scroll to that width.
 */
public class HListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private boolean scrollingCacheEnabled = true;
	private int contentWidth;
	private final int touchSlop;
	private float lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	/** While enabled, the children draw from their drawing cache during a drag. */
	public void setScrollingCacheEnabled(boolean enabled) {
		this.scrollingCacheEnabled = enabled;
	}

	private void rebuild() {
		removeAllViewsInLayout();
		int count = adapter != null ? adapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			// Makes a new view for every item, with no convert view, unlike HListView, which
			// recycles views and creates only the visible ones.
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int width = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = child.getLayoutParams();
			int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height));
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x + getPaddingRight();
		scrollTo(getScrollX(), 0);
	}

	/** Keeps the scroll within the row of children. */
	@Override
	public void scrollTo(int x, int y) {
		int max = Math.max(0, contentWidth - getWidth());
		super.scrollTo(Math.max(0, Math.min(x, max)), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - lastX) > touchSlop) {
				startDrag(ev.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - lastX) > touchSlop) {
				startDrag(ev.getX());
			}
			if (dragging) {
				scrollBy((int) (lastX - ev.getX()), 0);
				lastX = ev.getX();
			}
			break;
		// A drag stops where the finger lifts, since this stub has no fling, unlike HListView.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	private void startDrag(float x) {
		dragging = true;
		lastX = x;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (scrollingCacheEnabled) {
			setChildrenDrawingCacheEnabled(true);
		}
	}

	private void endDrag() {
		if (dragging && scrollingCacheEnabled) {
			setChildrenDrawingCacheEnabled(false);
		}
		dragging = false;
	}
}
