/*
 * Stand-in for Google Play services (not served by any registry): only the member the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
