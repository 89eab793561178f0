/*
 * Draws the small triangular arrow that joins a chat bubble to its edge of the row. The arrow
 * points left from the left edge for ZKMessage.SenderType.Others and right from the right edge for
 * any other sender type. Each arrow is a half-transparent outline triangle with a slightly inset
 * filled triangle drawn over it, in a color chosen per sender. onMeasure must record the width
 * before a non-Others arrow can sit on the right edge. setMessageSenderType switches the side and
 * asks for a redraw.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZKMessage;

public class ChatBubbleArrowView extends View {
    
    private Paint strokePaint;
    private Paint fillPaint;
    RectF bounds;

    private int borderColor;
    private int selfFillColor;
    private int othersFillColor;

    /**
     * Set by onMeasure; the right-edge arrow is drawn against it, so before the first measure it
     * would be drawn at x = 0.
     */
    private int viewWidth = 0;
    /**
     * Pixel defaults that initPaints replaces with dp-converted sizes, since every constructor
     * calls it.
     */
    private int arrowWidth = 5;
    private int arrowTop = 25;
    private int arrowHeight = 10;
    private ZKMessage.SenderType senderType = ZKMessage.SenderType.Self;

    public ChatBubbleArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }


    /**
     * Returns the exact size when the parent fixes one; for AT_MOST or UNSPECIFIED it returns 50
     * px whatever limit the spec carries, so an AT_MOST of 30 still yields 50.
     */
    private int measureDimension(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize; // exact size requested
        } else {
            result = 50; // fixed size
        }

        return result;
    }


    /**
     * Loads the colors and the dp sizes through VykeUtils and builds both paints; it must run
     * before the first onDraw, which uses every field set here.
     */
    public void initPaints(final Context context) {
        // initialize colors and dimensions
        borderColor = VykeUtils.getResources().getColor(R.color.white);
        selfFillColor = VykeUtils.getResources().getColor(R.color.msg_box_bg);
        othersFillColor = VykeUtils.getResources().getColor(R.color.white);
        arrowWidth = (int)VykeUtils.dpToPx(8);
        arrowTop = (int)VykeUtils.dpToPx(15);
        arrowHeight = (int)VykeUtils.dpToPx(10);

        // FILL
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(255);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeCap(Paint.Cap.BUTT);
        // A placeholder only: onDraw sets the fill color for the current sender before every fill.
        fillPaint.setColor(Color.RED);

        // STROKE
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setAlpha(128);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(borderColor);
    }


    /**
     * Example at density 2 (arrowWidth 16, arrowTop 30, arrowHeight 20): an Others outline runs
     * (16,30), (0,40), (16,50), and with viewWidth 50 the other side's outline runs (34,30),
     * (50,40), (34,50).
     */
    @Override protected void onDraw(Canvas canvas) {

        // using paths
        Path path = new Path();
        Path path1= new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        if (senderType == ZKMessage.SenderType.Others) {
            fillPaint.setColor(othersFillColor);
            path.moveTo(arrowWidth, arrowTop);
            path.lineTo(0, arrowTop + (arrowHeight/2));
            path.lineTo(arrowWidth, arrowTop + arrowHeight);
            path.lineTo(arrowWidth, arrowTop);
            path.close();

            canvas.drawPath( path, strokePaint );
            // The fill triangle sits 2 px further in at its base and 3 px in at its tip, so the
            // outline's tip stays visible around it.
            path1.setFillType(Path.FillType.EVEN_ODD);
            path1.moveTo(arrowWidth+2, arrowTop);
            path1.lineTo(3, arrowTop + (arrowHeight/2));
            path1.lineTo(arrowWidth+2, arrowTop + arrowHeight);
            path1.lineTo(arrowWidth+2, arrowTop);
            path1.close();
            canvas.drawPath( path1, fillPaint );
        }
        else {
            fillPaint.setColor(selfFillColor);
            path.moveTo(viewWidth-arrowWidth, arrowTop);
            path.lineTo(viewWidth, arrowTop + (arrowHeight/2));
            path.lineTo(viewWidth-arrowWidth, arrowTop + arrowHeight);
            path.lineTo(viewWidth-arrowWidth, arrowTop);
            path.close();

            canvas.drawPath( path, strokePaint );
            path1.setFillType(Path.FillType.EVEN_ODD);
            path1.moveTo(viewWidth-(arrowWidth+2), arrowTop);
            path1.lineTo(viewWidth-3, arrowTop + (arrowHeight/2));
            path1.lineTo(viewWidth-(arrowWidth+2), arrowTop + arrowHeight);
            path1.lineTo(viewWidth-(arrowWidth+2), arrowTop);
            path1.close();
            canvas.drawPath( path1, fillPaint );
        }
    }


    /**
     * Both axes go through measureDimension, and the width is kept for onDraw's right-edge arrow.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension(widthMeasureSpec);
        int height = measureDimension(heightMeasureSpec);
        viewWidth = width;
        setMeasuredDimension(width, height);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new RectF(0, 0, w - 13, h);
    }

    public ChatBubbleArrowView(Context context) {
        super(context);
        initPaints(context);
    }

    public ChatBubbleArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * Invalidates so the arrow is redrawn on the new side and in the new fill color.
     */
    public void setMessageSenderType(ZKMessage.SenderType messageSenderType) {
        this.senderType = messageSenderType;
        invalidate();
    }
}
