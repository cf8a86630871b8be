// Stand-in for Google Play services analytics' Tracker. It sends nothing anywhere: hits are only logged.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.d("Tracker", String.valueOf(hit));
    }

    /**
     * Does nothing; the real Tracker adds the name to every later hit.
     */
    public void setScreenName(String screenName) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
