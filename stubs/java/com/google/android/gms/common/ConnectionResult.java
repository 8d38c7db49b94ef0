/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no
 * public registry serves: the result codes that GooglePlayServicesUtil answers with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
