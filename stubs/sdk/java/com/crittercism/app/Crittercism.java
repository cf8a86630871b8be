// Stand-in for the Crittercism crash-reporting SDK, which no registry here serves. It reports nothing anywhere.
package com.crittercism.app;

import android.util.Log;

public class Crittercism {
    public static void logHandledException(Throwable throwable) {
        Log.w("Crittercism", "handled exception", throwable);
    }
}
