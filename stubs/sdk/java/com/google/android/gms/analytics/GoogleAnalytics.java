// Stand-in for Google Play services analytics, which no registry here serves. It sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void enableAutoActivityReports(Application application) {
    }

    /**
     * Ignores the resource; the real method reads the tracker's settings from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
