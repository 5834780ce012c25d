// Stands in for SvgLoader (com.ahmadrosid.svgloader), which no registry serves: fetches an SVG
// off the main thread and hands it to androidsvg (com.caverock) to render into the ImageView.
package com.ahmadrosid.svgloader;

import android.app.Activity;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared instance keeps the last Activity passed to with(); each load captures it, then
 * fetches and renders on a single background thread, so loads run in order until close() cancels
 * them.
 */
public class SvgLoader {
    private static final SvgLoader instance = new SvgLoader();
    private Activity activity;
    private ExecutorService executor;

    public static SvgLoader pluck() {
        return instance;
    }

    public SvgLoader with(Activity activity) {
        this.activity = activity;
        return this;
    }

    public synchronized SvgLoader load(String url, ImageView imageView) {
        final Activity target = activity;
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(() -> {
            try (InputStream stream = new URL(url).openStream()) {
                PictureDrawable drawable = new PictureDrawable(SVG.getFromInputStream(stream).renderToPicture());
                if (target != null && imageView != null) {
                    target.runOnUiThread(() -> imageView.setImageDrawable(drawable));
                }
            } catch (Exception e) {
                Log.e("SvgLoader", "loading " + url + " failed: " + e);
            }
        });
        return this;
    }

    public synchronized void close() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
