// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android), which no package
// registry serves: written only from how this app calls it. Nothing is reported to a service;
// logged exceptions go to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /** The kit handed to Fabric.with. */
    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only logged here; the real SDK records a non-fatal report.
        Log.e(TAG, "logException", throwable);
    }
}
