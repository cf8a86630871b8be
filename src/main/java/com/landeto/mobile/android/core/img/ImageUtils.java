/*
 * Resolves an image path for an ImageView in a fixed order: first as a drawable resource name,
 * then in an in-memory cache, then as a URL downloaded on a two-thread pool. Each hit or download
 * is handed to the view on its UI thread. Downloads also report to an optional
 * RemoteImageCallback. Shared state lives on the eagerly built singleton: a synchronized drawable
 * cache filled by the worker threads and emptied by clearAll. Separately, badge draws a count
 * badge onto a copy of a bitmap, configured through BadgeConfig.
 */
package com.landeto.mobile.android.core.img;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.landeto.mobile.android.GDAndroidApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
public class ImageUtils {

    private static ImageUtils instance = new ImageUtils();
    /**
     * Static and public, so it is shared process-wide; within this class it is only ever cleared,
     * in clearAll.
     */
    public static HashMap<String, Bitmap> iconMap = new HashMap<String, Bitmap>();
    /**
     * Two fixed worker threads, so at most two downloads run at once and later requests queue in
     * submission order.
     */
    private ExecutorService exec = Executors.newFixedThreadPool(2);
    /**
     * Synchronized because pool threads write entries while the caller's thread reads them; keys
     * are URL strings.
     */
    private Map<String, Drawable> drawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

    public static ImageUtils instance() {
        return instance;
    }

    /**
     * Returns at once; the drawable and any callback arrive later on a pool thread through
     * UrlImageLoader.
     */
    public void asyncRemoteLoad(ImageView thumb, URL url, RemoteImageCallback callback, boolean addAlpha) {
        Runnable task = new UrlImageLoader(thumb, url, callback, addAlpha);
        exec.execute(task);
    }

    /**
     * BadgeConfig's constructor is private, so callers outside this class obtain one only through
     * this method.
     */
    public BadgeConfig createBadgeConfig() {
        BadgeConfig bc = new BadgeConfig();
        return bc;
    }

    /**
     * Blocking network read and decode, so it belongs on a background thread as UrlImageLoader
     * uses it; connection and stream errors propagate as IOException.
     */
    public BitmapDrawable loadBitmap(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();
        InputStream is = conn.getInputStream();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inSampleSize = 1;
        // Treats the source as 240 dpi art scaled to the device density, e.g. a 120px-wide image
        // on a 480 dpi screen decodes 240px wide.
        opts.inDensity = 240;
        opts.inTargetDensity = GDAndroidApp.getMetrics().densityDpi;
        opts.inScaled = true;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);

        try {
            // A failure while closing is only logged, so the already decoded bitmap is still
            // returned.
            is.close();
        }
        catch (Exception e) {
            Log.e("gd", "error loading url: " + url + " e:" + e);
            e.printStackTrace();
        }
        return new BitmapDrawable(bitmap);
    }

    /**
     * ImageView methods must run on the main thread, so the drawable is posted there. The Activity
     * branch skips a null drawable with a warning; the View.post branch passes it through.
     */
    private void setImageOnThumb(final ImageView thumb, Drawable drawable) {
        if (thumb.getContext() instanceof Activity) {
            ((Activity) thumb.getContext()).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (drawable == null) {
                                Log.w("gd", "bitmap is null...won't set");
                            }
                            else {
                                thumb.setImageDrawable(drawable);
                            }
                        }
                    });
        }
        else {
            thumb.post(new Runnable() {
                @Override
                public void run() {
                    thumb.setImageDrawable(drawable);
                }
            });
        }
    }

    /**
     * No callback and no mutable copy of the downloaded bitmap.
     */
    public Drawable loadImageLocallyOrRemotely(ImageView img, String imgPath) {
        return loadImageLocallyOrRemotely(img, imgPath, null, false);
    }

    /**
     * Returns the drawable when a resource or cache entry matches and sets it on the view. When a
     * download is queued or the path is not a valid URL, it returns null and the view is updated
     * later or not at all. The callback is invoked only on the download path.
     */
    public Drawable loadImageLocallyOrRemotely(ImageView img, String imgPath, RemoteImageCallback callback, boolean addAlpha) {

        Drawable drawable = loadFromResources(img, imgPath);
        if (drawable == null) {
            drawable = drawableCache.get(imgPath);
            if (drawable == null) {
                URL url;
                try {
                    url = new URL(imgPath);
                    instance().asyncRemoteLoad(img, url, callback, addAlpha);
                }
                catch (MalformedURLException e) {
                    // Not a resource, not cached and not a URL: nothing is set, no callback runs
                    // and null is returned.
                    Log.e("gd", "bad url: '" + imgPath + "' (" + e + ")");
                }
            }
            else {
                setImageOnThumb(img, drawable);
            }
        }
        else {
            setImageOnThumb(img, drawable);
        }
        return drawable;
    }

    private Drawable loadFromResources(ImageView img, String imgPath) {
        Drawable drawable = null;

        // getIdentifier returns 0 when no drawable has this name, which is the usual result for a
        // full URL string, so such paths fall through to the cache.
        int resID = img.getContext().getResources().getIdentifier(imgPath, "drawable", img.getContext().getPackageName());
        if (resID > 0) {
            drawable = img.getContext().getResources().getDrawable(resID);
        }
        return drawable;
    }

    /**
     * Runs on a pool thread; it rechecks the cache in case another task for the same URL finished
     * after this one was queued.
     */
    private class UrlImageLoader implements Runnable {

        private ImageView thumb;
        private URL url;
        private boolean addAlpha;
        private RemoteImageCallback callback;

        public UrlImageLoader(ImageView thumb, URL url, RemoteImageCallback callback, boolean addAlpha) {
            this.thumb = thumb;
            this.url = url;
            this.addAlpha = addAlpha;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Drawable drawable = drawableCache.get(url.toExternalForm());
                if (drawable == null) {
                    Bitmap bitmap = loadBitmap(url).getBitmap();
                    if (addAlpha) {
                        // The copy gives a separate, mutable ARGB_8888 bitmap.
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    drawable = new BitmapDrawable(thumb.getContext().getResources(), bitmap);
                }
                // The view is updated first; the callback then runs on this worker thread, not the
                // UI thread.
                setImageOnThumb(thumb, drawable);
                if (callback != null) {
                    callback.imageLoaded(thumb, drawable);
                }
                if (drawable != null) {
                    drawableCache.put(url.toExternalForm(), drawable);
                }
            }
            catch (Exception e) {
                Log.e("gd", "error loading image: " + url + " e: " + e);
                if (callback != null) {
                    callback.imageNotLoaded(thumb, url, e);
                }
            }
        }

    }

    public Drawable loadImageLocallyOrRemotely(ImageView img, String imgPath, RemoteImageCallback remoteImageCallback) {

        return loadImageLocallyOrRemotely(img, imgPath, remoteImageCallback, false);
    }

    /**
     * Casts without checking, so a drawable that is not a BitmapDrawable throws
     * ClassCastException.
     */
    public Drawable badge(Context ctx, Drawable drawable, BadgeConfig bc, boolean forceCircle) {
        Bitmap baseBmp = ((BitmapDrawable) drawable).getBitmap();

        return badge(ctx, baseBmp, bc, forceCircle);
    }

    /**
     * Draws on a mutable copy, so baseBmp is left untouched. Text size is scaled by screen
     * density, e.g. 15 at density 2.0 gives 30px.
     */
    public Drawable badge(Context ctx, Bitmap baseBmp, BadgeConfig bc, boolean forceCircle) {

        Drawable retDrawable;

        Bitmap workingBmp = baseBmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(workingBmp);

        Paint textPaint = new Paint();
        textPaint.setColor(bc.textColor);
        float density = ctx.getResources().getDisplayMetrics().density;
        float textSize = bc.textSize * density;
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(1.5f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Paint circlePaint = new Paint();
        circlePaint.setColor(bc.fillColor);
        circlePaint.setStyle(Paint.Style.FILL);

        Paint borderPaint = new Paint();
        borderPaint.setColor(bc.borderColor);
        borderPaint.setStrokeWidth(1.8f);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        // Text baseline sits at 70% of the width and half the height, e.g. (70, 50) on a 100x100
        // bitmap.
        int draw_x = (int) (canvas.getWidth() * .7f);
        int draw_y = (int) (canvas.getHeight() * .5f);

        float textWidth = textPaint.measureText(Integer.toString(bc.quantity));

        Paint.FontMetrics fm = textPaint.getFontMetrics();

        float chopPad;
        // True whenever density is at least 1, which trims 1px from the top and bottom of the
        // badge box; below density 1 nothing is trimmed.
        if (textSize >= bc.textSize) {
            chopPad = 1;
        }
        else {
            chopPad = 0;
        }

        // The box is 1.4 times the text width, centred on draw_x, e.g. a 10px-wide "7" at x 70
        // spans 63 to 77. Its height comes from the font's top and bottom metrics around the
        // baseline.
        float rectLeft = draw_x - (textWidth * .7f);
        RectF rrect = new RectF(rectLeft, draw_y + (fm.top + chopPad), draw_x + (textWidth * .7f), draw_y + (fm.bottom - chopPad));

        // forceCircle centres a circle on the bitmap with radius equal to the box height, not half
        // of it.
        if (forceCircle) {
            draw_x = (int) (canvas.getWidth() * .5f);
            draw_y = (int) (canvas.getHeight() * .5f);
            canvas.drawCircle(draw_x, draw_y, rrect.height(), circlePaint);
            canvas.drawCircle(draw_x, draw_y, rrect.height(), borderPaint);
            // The +6 moves the baseline down by raw pixels, not density-scaled ones.
            canvas.drawText(Integer.toString(bc.quantity), draw_x, draw_y + 6, textPaint);
        }
        else if (rrect.width() < rrect.height()) {
            // round it out...a dot
            canvas.drawCircle(draw_x, rrect.top + (rrect.height() / 2), rrect.height() / 2, circlePaint);
            // Used when the box is taller than wide, typically for one digit, turning it into a
            // circle of the box's height.
            canvas.drawCircle(draw_x, rrect.top + (rrect.height() / 2), rrect.height() / 2, borderPaint);
            canvas.drawText(Integer.toString(bc.quantity), draw_x, draw_y, textPaint);

        }
        else {
            // Wider counts get a rounded rectangle with 5px corners, filled first and then
            // outlined.
            canvas.drawRoundRect(rrect, 5, 5, circlePaint);
            canvas.drawRoundRect(rrect, 5, 5, borderPaint);
            canvas.drawText(Integer.toString(bc.quantity), draw_x, draw_y, textPaint);
        }

        retDrawable = new BitmapDrawable(ctx.getResources(), workingBmp);

        return retDrawable;

    }

    /**
     * Tasks still running in the pool may add cache entries again after this returns.
     */
    public void clearAll() {
        drawableCache.clear();
        iconMap.clear();
    }

    public class BadgeConfig {

        /**
         * The default quantity 0 is still drawn, as "0".
         */
        public int quantity = 0;
        public int textColor = Color.WHITE;
        public float textSize = 15;
        public int fillColor = Color.RED;
        public int borderColor = Color.WHITE;

        private BadgeConfig() {
        }
    }
}
