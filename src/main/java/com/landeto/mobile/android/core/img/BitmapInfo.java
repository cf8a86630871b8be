/*
 * Holds a bitmap together with a boolean flag named remote, both as public mutable fields.
 */
package com.landeto.mobile.android.core.img;

import android.graphics.Bitmap;

public class BitmapInfo {
    public Bitmap bitmap;
    public boolean remote;

    public BitmapInfo(Bitmap bitmap, boolean remote) {
        this.bitmap = bitmap;
        this.remote = remote;
    }

}
