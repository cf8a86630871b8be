// Stand-in for the Crashlytics crash-reporting SDK, which no registry here serves.
// It reports nothing anywhere: it only keeps the calls the app makes compiling and running.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        // Only a logcat warning; the real SDK records it as a non-fatal issue.
        Log.w("Crashlytics", "handled exception", throwable);
    }
}
