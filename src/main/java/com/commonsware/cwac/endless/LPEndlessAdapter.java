package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a ListAdapter and shows one pending row after its items while more may come. Binding that
 * row (or asking for any position past the items) loads the next part: cacheInBackground() runs
 * off the main thread, then appendCachedData() on it, one load at a time. A false result or an
 * exception from cacheInBackground() ends appending until restartAppending().
 */
public abstract class LPEndlessAdapter extends BaseAdapter {
	private static final String TAG = "LPEndlessAdapter";

	private final Context context;
	private final ListAdapter wrapped;
	private final int pendingResource;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private View pendingView;
	private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	private final AtomicBoolean loading = new AtomicBoolean(false);
	private volatile boolean fromTop = false;

	public final AtomicBoolean fromPull = new AtomicBoolean(false);
	public final AtomicBoolean manualUpdate = new AtomicBoolean(false);
	/** True until the first append. */
	public final AtomicBoolean is1stCall = new AtomicBoolean(true);

	public LPEndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		super();
		this.context = context;
		this.wrapped = wrapped;
		this.pendingResource = pendingResource;
	}

	/** Loads the next part off the main thread; returns whether more may come. */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Adds what cacheInBackground() loaded; runs on the main thread. */
	protected abstract void appendCachedData();

	protected void prepareAppendTask() {
	}

	protected void cleanUpAppendTask() {
	}

	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(pendingResource, parent, false);
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public ListAdapter getAdapter() {
		return wrapped;
	}

	public void setFromTop(boolean fromTop) {
		this.fromTop = fromTop;
	}

	public boolean getFromTop() {
		return fromTop;
	}

	/** Turns appending on again and starts a load now unless one is running. */
	public void restartAppending() {
		keepOnAppending.set(true);
		startLoad(null);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending.get() ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position)
				: IGNORE_ITEM_VIEW_TYPE;
	}

	// The pending row is not selectable: a list out of touch mode would select it and page on its own.
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		wrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= wrapped.getCount() && keepOnAppending.get()) {
			startLoad(parent);
			return pendingView;
		}
		return wrapped.getView(position, convertView, parent);
	}

	private void startLoad(ViewGroup parent) {
		if (!loading.compareAndSet(false, true)) {
			return;
		}
		pendingView = getPendingView(parent);
		prepareAppendTask();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean more;
				boolean failed = false;
				try {
					more = cacheInBackground();
				} catch (Exception e) {
					Log.e(TAG, "cacheInBackground failed", e);
					more = false;
					failed = true;
				}
				final boolean keepOn = more;
				final boolean append = !failed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						keepOnAppending.set(keepOn);
						if (append) {
							appendCachedData();
						}
						cleanUpAppendTask();
						pendingView = null;
						loading.set(false);
						notifyDataSetChanged();
					}
				});
			}
		}, TAG).start();
	}
}
