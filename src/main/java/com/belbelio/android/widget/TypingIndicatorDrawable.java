/*
 * The drawable is its own Runnable. start schedules run one step ahead, and each run moves the lit
 * dot, asks for a redraw and schedules itself again, so the dots cycle every 300 ms until stop
 * unschedules it. Instances come only from Builder, which sets a grey colour.
 */
package com.belbelio.android.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Three dots that light up in turn, as a "typing" or "loading" indicator.
 */
public class TypingIndicatorDrawable extends Drawable implements Animatable, Runnable {

    private static final int DOTS = 3;
    private static final long STEP_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private int lit;

    private TypingIndicatorDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Each dot gets the smaller of half the height and a third of its slot; for example, 90 x
        // 20 bounds give min(10, 10) = 10, so 20 px dots sit centred in 30 px slots.
        float radius = Math.min(bounds.height() / 2f, bounds.width() / (DOTS * 3f));
        float step = bounds.width() / (float) DOTS;
        for (int i = 0; i < DOTS; i++) {
            // The lit dot is opaque and the others are drawn at 90 of 255.
            paint.setAlpha(i == lit ? 255 : 90);
            canvas.drawCircle(bounds.left + step * (i + 0.5f), bounds.exactCenterY(), radius, paint);
        }
    }

    @Override
    public void run() {
        // Cycles 0, 1, 2, 0, so the light moves from left to right and wraps.
        lit = (lit + 1) % DOTS;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + STEP_MS);
    }

    @Override
    public void start() {
        // The flag stops a second start from queuing a second chain of callbacks.
        if (!running) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + STEP_MS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {

        public TypingIndicatorDrawable build() {
            return new TypingIndicatorDrawable(0xff9e9e9e);
        }
    }
}
