/*
 * Converts between longitude/latitude and Mercator world coordinates on a 256-unit square, and
 * scales these by 2^zoom to pixels. The pixel methods wrap the world-coordinate ones and share the
 * static projection constants. Argument order varies between methods, and fromPointToLatLng
 * returns x=lat and y=lng.
 */
package com.eltanex.utill;

import android.graphics.PointF;

public class MercatorHelper {
	private static final float _RANGE = 256;

	/**
	 * Clamps value into [opt_min, opt_max]; if min exceeds max, the result is max.
	 */
	public static float bound(float value, float opt_min, float opt_max) {
		return Math.min(Math.max(value, opt_min), opt_max);
	}

	public static float degreesToRadians(float deg) {
		return deg * ((float) Math.PI / 180);
	}

	public static float radiansToDegrees(float rad) {
		return rad / ((float) Math.PI / 180);
	}

	// Mercator projection
	private static PointF pixelOrigin_ = new PointF(_RANGE / 2, _RANGE / 2);
	private static float pixelsPerLonDegree_ = _RANGE / 360;
	private static float pixelsPerLonRadian_ = _RANGE / (2 * (float) Math.PI);

	/**
	 * Takes longitude first. Longitude is wrapped into [-180, 180], e.g. 270 becomes -90. At lng 90
	 * and lat 0 the result is x = 128 + 90 * 256/360 = 192, y = 128.
	 */
	public static PointF fromLatLngToPoint(float lng, float lat) {
		PointF point = new PointF(0, 0);

		while (lng > 180) {
			lng -= 360;
		}
		while (lng < -180) {
			lng += 360;
		}
		point.x = pixelOrigin_.x + lng * pixelsPerLonDegree_;
		// Clamping the sine to ±0.9999 keeps 1 - siny above zero, so latitude ±90 gives a finite
		// y. The negative factor below makes y grow southward; lat 0 gives y = 128.
		float siny = bound((float) Math.sin(degreesToRadians(lat)), -0.9999f, 0.9999f);
		point.y = (float) (pixelOrigin_.y + 0.5 * Math.log(
				(1 + siny) / (1 - siny)) * -pixelsPerLonRadian_);
		return point;
	}


	public static PointF fromPointToLatLng(PointF point) {
		double lng = (point.x - pixelOrigin_.x) / pixelsPerLonDegree_;
		double latRadians = (point.y - pixelOrigin_.y) / -pixelsPerLonRadian_;
		// Inverts the projection as lat = 2·atan(e^r) − π/2; y = 128 gives r = 0, atan(1) = π/4
		// and lat 0.
		double lat = radiansToDegrees(2 * (float) Math.atan((float) Math.exp(latRadians)) - (float) Math.PI / 2);
		// The result holds (lat, lng) in (x, y), the reverse of the point order of
		// fromLatLngToPoint.
		return new PointF((float) lat, (float) lng);
	}

	public static PointF fromPixelToLatLng(int x, int y, float zoom) {
		// Dividing by 2^zoom undoes the zoom scaling, e.g. pixel x 384 at zoom 1 is world x 192,
		// which is lng 90.
		PointF point = new PointF((float) (x / Math.pow(2, zoom)), (float) (y / Math.pow(2, zoom)));
		return fromPointToLatLng(point);
	}

	public static PointF fromLatLngToPixel(float lat, float Lng, float zoom) {
		PointF p = fromLatLngToPoint(Lng, lat);
		// Rounds to whole pixels, e.g. world x 192 at zoom 1 gives 384.
		p.x = (float) Math.round(p.x * Math.pow(2, zoom));
		p.y = (float) Math.round(p.y * Math.pow(2, zoom));
		return p;
	}


}
