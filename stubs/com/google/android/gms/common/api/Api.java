/*
 * Stand-in for Google Play services' Api (see com/google/android/gms/auth/api/Auth.java for why):
 * the type of Auth.GOOGLE_SIGN_IN_API, an API taking options of type O.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
