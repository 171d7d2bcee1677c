/*
 * Stand-in for Google Play services' GoogleApiClient (see com/google/android/gms/auth/api/Auth.java
 * for why): built the way LoginGoogleSignInActivity builds it, keeping the sign-in options. There
 * is no service to connect to here, so the connection never fails.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	private final GoogleSignInOptions options;

	private GoogleApiClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public GoogleSignInOptions getOptions() {
		return options;
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private GoogleSignInOptions options;

		public Builder(Context context) {
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			if (options instanceof GoogleSignInOptions) {
				this.options = (GoogleSignInOptions) options;
			}
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(options);
		}
	}
}
