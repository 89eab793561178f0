/*
 * SurfaceView that keeps the current SurfaceHolder from its holder callbacks and tells
 * ZKTelephonyImpl whenever the preview surface changes or goes away, so telephony code can fetch
 * the surface through getPreviewSurface. The holder is stored in surfaceChanged and cleared in
 * surfaceDestroyed, while surfaceCreated only logs. Static helpers work out an aspect-preserving
 * size that either covers or fits inside a target area.
 */
package com.zalteria.sdk.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

public class PreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Immutable width and height pair with value equality, used by the sizing helpers.
     */
    static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Size size = (Size) o;

            return width == size.width && height == size.height;
        }

        @Override
        public int hashCode() {
            // For example, a 2x3 size hashes to 65, and equal sizes always give equal hashes, as
            // equals requires.
            return width * 31 + height;
        }

        @Override
        public String toString() {
            return "width:" + width + " height:" + height;
        }
    }

    /**
     * Set only in surfaceChanged and cleared in surfaceDestroyed; null means there is no usable
     * surface.
     */
    private SurfaceHolder surfaceHolder;

    public PreviewSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreviewSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by every constructor; its body is empty, so construction does no extra setup.
     */
    public void init(Context context) {

    }

    // Size with the surface's aspect ratio that covers the given size.
    static Size computeFitSize(Size surface, Size fit) {
        // A zero height gives a ratio of 0, which the check below turns into a 0x0 result instead
        // of a division by zero.
        double surfaceAspectRatio = surface.height == 0 ? 0 : surface.width / (double) surface.height;
        double fitAspectRatio = fit.height == 0 ? 0 : fit.width / (double) fit.height;

        if (surfaceAspectRatio == 0 || fitAspectRatio == 0) {
            return new Size(0, 0);
        }

        Size result;
        // The target is wider than the surface, so the width is matched and the height overflows;
        // for example, a 4:3 surface into 1920x1080 gives 1920x1440.
        if (fitAspectRatio > surfaceAspectRatio) {
            result = new Size(fit.width, (int) (fit.width / surfaceAspectRatio));
        } else {
            // Otherwise the height is matched; for example, a 16:9 surface into 1000x1000 gives
            // 1777x1000 after truncation.
            result = new Size((int) (fit.height * surfaceAspectRatio), fit.height);
        }
        return result;
    }

    // Size with the surface's aspect ratio that fits inside the given size.
    static Size computeFillSize(Size surface, Size fit) {
        double surfaceAspectRatio = surface.height == 0 ? 0 : surface.width / (double) surface.height;
        double fitAspectRatio = fit.height == 0 ? 0 : fit.width / (double) fit.height;

        if (surfaceAspectRatio == 0 || fitAspectRatio == 0) {
            return new Size(0, 0);
        }

        Size result;
        // The target is wider than the surface, so the height is matched and the width stays
        // inside; for example, a 4:3 surface into 1920x1080 gives 1440x1080.
        if (fitAspectRatio > surfaceAspectRatio) {
            result = new Size((int) (fit.height * surfaceAspectRatio), fit.height);
        } else {
            // Otherwise the width is matched; for example, a 16:9 surface into 1000x1000 gives
            // 1000x562 after truncation.
            result = new Size(fit.width, (int) (fit.width / surfaceAspectRatio));
        }

        return result;
    }

    /**
     * Returns null before the first surfaceChanged and after surfaceDestroyed.
     */
    public Surface getPreviewSurface() {
        System.out.println("surfaceCreated 4");
        if (surfaceHolder == null) {
            return null;
        }

        System.out.println("surfaceCreated 5");
        return surfaceHolder.getSurface();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.out.println("surfaceCreated widthMeasureSpec " + widthMeasureSpec + " heightMeasureSpec : " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        System.out.println("surfaceCreated 2");
        // The holder is stored before the notification, so a call back to getPreviewSurface during
        // onPreviewSurfaceChange sees the new surface.
        surfaceHolder = holder;
        ZKTelephonyImpl.getInstance().onPreviewSurfaceChange();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        System.out.println("surfaceCreated 1");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        System.out.println("surfaceCreated 3");
        // The holder is cleared before the notification, so getPreviewSurface returns null both
        // during and after onPreviewSurfaceChange.
        this.surfaceHolder = null;
        ZKTelephonyImpl.getInstance().onPreviewSurfaceChange();
    }
}
