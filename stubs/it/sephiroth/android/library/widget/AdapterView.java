/*
 * Stand-in for HListView's AdapterView (it.sephiroth.android.library.widget.AdapterView), which no
 * registry serves: the base type ImageLoaderHelper.loadFittedImage takes. HListView is the only
 * subclass.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
