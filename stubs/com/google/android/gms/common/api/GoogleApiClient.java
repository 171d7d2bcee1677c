/*
 * Stand-in for Google Play services' GoogleApiClient (see com/google/android/gms/auth/api/Auth.java
 * for why): built the way LoginGoogleSignInActivity builds it. There is no service to connect to
 * here, so the connection never fails.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	private GoogleApiClient() {
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
