/*
 * Stand-in for the GIF view library, which no package registry serves: a small ImageView of our
 * own that decodes the GIF bytes with the platform's decoder (ImageDecoder, API 28+) and runs its
 * animation. Only the members the app calls. Below API 28 it shows the first frame.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        stopAnimation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))));
                return;
            } catch (IOException e) {
                Log.e("GifImageView", "GIF inválido", e);
            }
        }
        setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    public void startAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    public void stopAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    public boolean isAnimating() {
        Drawable drawable = getDrawable();
        return drawable instanceof Animatable && ((Animatable) drawable).isRunning();
    }
}
