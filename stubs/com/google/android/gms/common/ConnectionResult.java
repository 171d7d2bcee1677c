/*
 * Stand-in for Google Play services' ConnectionResult (see com/google/android/gms/auth/api/Auth.java
 * for why): the type LoginGoogleSignInActivity.onConnectionFailed receives.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}
