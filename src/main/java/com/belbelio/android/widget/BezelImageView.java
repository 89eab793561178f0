package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its content clipped to a circle, the largest that fits inside the padding,
 * with an anti-aliased edge. Used for contact avatars.
 */
public class BezelImageView extends ImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Everything outside the circle (inverse fill), erased after the content is drawn. */
    private final Path mOutsidePath = new Path();

    public BezelImageView(final Context context) {
        this(context, null);
    }

    public BezelImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mOutsidePath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final float width = w - getPaddingLeft() - getPaddingRight();
        final float height = h - getPaddingTop() - getPaddingBottom();
        mOutsidePath.reset();
        mOutsidePath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.max(0f, Math.min(width, height) / 2f), Path.Direction.CW);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        final int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawPath(mOutsidePath, mMaskPaint);
        canvas.restoreToCount(saveCount);
    }
}
