/*
 * Stand-in for Google Play services' ConnectionResult (see com/google/android/gms/auth/api/Auth.java
 * for why): the type LoginGoogleSignInActivity.onConnectionFailed receives. The stand-in client
 * never fails to connect, so none is made.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
