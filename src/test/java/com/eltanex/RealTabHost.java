package com.eltanex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's legacy ShadowTabHost and its TabSpec shadow (fakes whose getTabWidget()
 * is null until the view is attached to an activity and which never show tab contents), so the
 * framework's own TabHost runs. Named in robolectric.properties, so every test runs with it.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
