/*
 * A Button that applies the app's cached typeface on construction, keeping the style of the
 * typeface it already has, and routes setBackground to the older setBackgroundDrawable before
 * Jelly Bean.
 */
package com.belbelio.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.belbelio.android.util.TypefaceCache;

public class ZalteriaButton extends Button {

    public ZalteriaButton(final Context context) {
        super(context);
        initFont();
    }

    public ZalteriaButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFont();
    }

    public ZalteriaButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initFont();
    }

    private void initFont() {
        int tpFace;
        // getTypeface can return null when no typeface is set; the catch falls back to NORMAL in
        // that case.
        try {
            tpFace = getTypeface().getStyle();
        } catch (NullPointerException e) {
            tpFace = Typeface.NORMAL;
        }
        TypefaceCache.applyTypeface(this, tpFace);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setBackground(final Drawable background) {
        // setBackground(Drawable) exists only from API 16; setBackgroundDrawable serves older
        // platforms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }
}
