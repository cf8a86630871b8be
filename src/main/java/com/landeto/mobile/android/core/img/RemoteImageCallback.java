/*
 * Receives the outcome of an asynchronous image download for an ImageView; ImageUtils calls it
 * from a pool thread.
 */
package com.landeto.mobile.android.core.img;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.net.URL;

public interface RemoteImageCallback {

    public void imageLoaded(ImageView iView, Drawable d);

    public void imageNotLoaded(ImageView iView, URL url, Exception error);
}
