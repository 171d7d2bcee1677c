/*
 * Stand-in for Google sign-in's GoogleSignInOptions (see Auth.java for why): the options the
 * app builds, DEFAULT_SIGN_IN plus requestEmail. The stand-in's accounts always carry an e-mail,
 * so the options hold nothing.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	private GoogleSignInOptions() {
	}

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestEmail() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
