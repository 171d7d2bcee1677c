/*
 * Stand-in for Google sign-in's GoogleSignInAccount (see Auth.java for why): the e-mail and
 * display name the app reads.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String email;
	private final String displayName;

	GoogleSignInAccount(String email, String displayName) {
		this.email = email;
		this.displayName = displayName;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}
}
