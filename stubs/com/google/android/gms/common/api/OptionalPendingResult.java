/*
 * Stand-in for Google Play services' OptionalPendingResult (see com/google/android/gms/auth/api/Auth.java
 * for why): the stand-in answers at once, so the result is always done.
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {
	private final R result;

	public OptionalPendingResult(R result) {
		this.result = result;
	}

	public boolean isDone() {
		return true;
	}

	public R get() {
		return result;
	}
}
