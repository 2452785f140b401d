// Stand-in for Google Play services' ConnectionResult (not served in any registry here): only the member GradaDiez reads.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
