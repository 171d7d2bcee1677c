/*
 * Stand-in for Google sign-in's GoogleSignInApi (see Auth.java for why). getSignInIntent gives an
 * intent with an action only (no activity serves it here). The result intent signs in when it
 * carries the extras "email" and "display_name", and counts as cancelled otherwise. The last
 * account signed in is kept in memory and silent sign-in returns it until revokeAccess.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_DISPLAY_NAME = "display_name";

	private static GoogleSignInAccount lastAccount;

	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(ACTION_SIGN_IN);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || data.getStringExtra(EXTRA_EMAIL) == null || data.getStringExtra(EXTRA_DISPLAY_NAME) == null) {
			return new GoogleSignInResult(null);
		}
		GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
		synchronized (GoogleSignInApi.class) {
			lastAccount = account;
		}
		return new GoogleSignInResult(account);
	}

	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		synchronized (GoogleSignInApi.class) {
			return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(lastAccount));
		}
	}

	public void revokeAccess(GoogleApiClient client) {
		synchronized (GoogleSignInApi.class) {
			lastAccount = null;
		}
	}
}
