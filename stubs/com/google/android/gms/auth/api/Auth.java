/*
 * Stand-in for Google sign-in's entry point (com.google.android.gms.auth.api.Auth): a sign-in
 * service this host cannot reach, so a plain stand-in lets LoginGoogleSignInActivity run. Only
 * the members the app uses.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();

	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	private Auth() {
	}
}
