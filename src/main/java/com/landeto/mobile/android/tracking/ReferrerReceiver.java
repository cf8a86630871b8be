/*
 * Broadcast receiver that takes the "referrer" extra from an incoming intent, splits it as a query
 * string into key/value pairs and sends them as one Google Analytics screen-view hit through the
 * shared TrackingInfo tracker. Intents without extras are ignored.
 */
package com.landeto.mobile.android.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.landeto.mobile.android.core.TrackingInfo;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class ReferrerReceiver extends BroadcastReceiver
{
	@Override
    public void onReceive(Context context, Intent intent)
	{
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            String referrerString = extras.getString("referrer");
            // Each referrer parameter becomes a hit field through setAll.
            HashMap<String, String> getParams = getHashMapFromQuery(referrerString);
            TrackingInfo.gaTracker.send(new HitBuilders.ScreenViewBuilder().setAll(getParams).build());
        }
	}

    private HashMap<String, String> getHashMapFromQuery(String referrer)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        // Example: "utm_source=a&utm_medium" gives {utm_source=a, utm_medium=""}; a key that
        // appears twice keeps its last value, since put replaces it.
        String[] splitUp = referrer.split("&");
        for(int i=0; i<splitUp.length;i++)
        {
            String[] splitEqual = splitUp[i].split("=");
            // A parameter without a value maps to an empty string
            map.put(splitEqual[0], splitEqual.length > 1 ? splitEqual[1] : "");
        }
        return map;
    }
}
