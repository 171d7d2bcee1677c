/*
 * Stand-in for android-viewbadger's BadgeView (com.readystatesoftware.viewbadger.BadgeView), which
 * no registry serves: a TextView badge inflated from view_drawer_item, with the two calls
 * DrawerLayoutAdapter makes (set the badge colour, then apply it as a rounded background).
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class BadgeView extends TextView {
	private int badgeColor;

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBadgeBackgroundColor(int color) {
		this.badgeColor = color;
	}

	public void updateBackGroundColor() {
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
		background.setColor(badgeColor);
		setBackground(background);
	}
}
