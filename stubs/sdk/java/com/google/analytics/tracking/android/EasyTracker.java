// Stand-in for the Google Analytics v3 EasyTracker, which no registry here serves. It sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class EasyTracker {
    public static EasyTracker getInstance(Context context) {
        // A new object each call, unlike the real EasyTracker's single shared instance.
        return new EasyTracker();
    }

    public void send(Map<String, String> hit) {
        Log.d("EasyTracker", String.valueOf(hit));
    }
}
