/*
 * Stand-in for Google sign-in's GoogleSignInResult (see Auth.java for why): a success carries the
 * account, a failure (cancelled) has none.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
