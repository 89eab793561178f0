/*
 * A SeekBar whose touch input can be switched off and whose thumb drawable can be read back. When
 * it is not editable, touches are dropped and reported as unhandled; setThumb records the drawable
 * so getThumb can return it.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ZalteriaSeekBar extends SeekBar {

    private boolean editable = true;
    private Drawable thumb;

    public ZalteriaSeekBar(Context context) {
        super(context);
    }

    public ZalteriaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZalteriaSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Drawable getThumb() {
        return thumb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwarding is skipped when not editable, and the return value follows the flag rather
        // than the parent's result.
        if (editable) {
            super.onTouchEvent(event);
        }

        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
