/*
 * Adds one call, setGifImageResource, to a standard ImageView. The three constructors match
 * ImageView's, so the view can be built in code or inflated from a layout.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that plays a GIF resource. From API 28 the GIF is decoded with ImageDecoder and
 * animated; below that the first frame is shown.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGifImageResource(int resId) {
        // Build.VERSION_CODES.P is API 28, the first level with ImageDecoder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setImageResource(resId);
            return;
        }
        try {
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            setImageDrawable(d);
            // Only an animated result is started; a resource that decodes to a still image is
            // shown as it is.
            if (d instanceof AnimatedImageDrawable)
                ((AnimatedImageDrawable) d).start();
        } catch (Exception e) {
            // Any decoding failure falls back to the plain resource, as on older versions.
            setImageResource(resId);
        }
    }
}
