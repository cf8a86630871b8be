// Stand-in for Fabric, the kit loader of Crashlytics, which no registry here serves. It starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
