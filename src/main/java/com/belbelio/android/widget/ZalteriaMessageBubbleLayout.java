/*
 * Paints one rounded rectangle behind the layout's children in a solid color that
 * setMessageSenderType picks by sender, white until then. onSizeChanged records the size. onDraw
 * insets the rectangle by the padding and shrinks it slightly about the centre. A layout draws
 * itself before its children, so the bubble ends up under them. Pixel sizes are shared static
 * fields that initStyle sets in every constructor.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZKMessage;

/*
 * ZalteriaMessageBubbleLayout paints a single bubble
 */
public class ZalteriaMessageBubbleLayout extends RelativeLayout {

    /**
     * These are static and separate from ZalteriaMessageBubbleImage's fields. Each constructor here
     * rewrites them for all layouts.
     */
    public static float arrowSize = 10;
    public static float strokeWidth = 2;
    public static float cornerRadius = 5;

    public static float basePadding = 10;
    public static int bubbleColor = Color.argb(100, 0, 0, 0);
    public static int snapChatTextColor = Color.argb(100, 0, 0, 0);

    /**
     * Built in initStyle; setMessageSenderType replaces its color and shader together.
     */
    private Paint fillPaint = null;
    private final Path bubblePath = new Path();
    public static float arrowOffset = basePadding + arrowSize;
    /**
     * Last size reported to onSizeChanged; both stay 0 until the first layout pass sets them.
     */
    private int layoutWidth;
    private int layoutHeight;

    public ZalteriaMessageBubbleLayout(final Context context) {
        this(context, null);
    }

    /**
     * Rounds to the nearest pixel: 18 dp at density 2 gives 36.5, truncated to 36.
     */
    private int dpToPx(final float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5);
    }

    /**
     * Sets the shared static sizes, a software layer, the draw flag, the fill paint and the
     * padding. Every constructor calls it, so fillPaint exists before any draw.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initStyle(final Context context, final AttributeSet attrs) {
        // convert dp to pixel
        basePadding = dpToPx(10);
        bubbleColor = context.getResources().getColor(R.color.white);
        snapChatTextColor = context.getResources().getColor(R.color.msg_snap_chat_button_text_color);
        arrowSize = dpToPx(18);
        arrowOffset = basePadding + arrowSize;
        
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A ViewGroup skips onDraw unless told otherwise; the bubble is painted there.
        setWillNotDraw(false);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(strokeWidth);

        // A shader takes over the color from the paint, so this two-stop gradient of a single
        // color is what sets the fill, here plain white.
        LinearGradient shader = new LinearGradient(100f, 0f, 100f, 200f, Color.WHITE, Color.WHITE, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);

        // The padding equals the inset of the bubble rectangle in onDraw.
        setPadding((int) basePadding, (int) basePadding, (int) basePadding, (int) basePadding);
    }

    public void setSnapChatStyle(boolean snapChatStyle) {
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(final Canvas canvas) {
        // Uses the size stored by onSizeChanged rather than the canvas size.
        final float width = layoutWidth;
        final float height = layoutHeight;
        // rewind drops the previous rectangle so the path never accumulates shapes across draws.
        bubblePath.rewind();
        bubblePath.addRoundRect(new RectF(basePadding, basePadding, width - basePadding, height - basePadding), cornerRadius, cornerRadius, Path.Direction.CW);
        // At width 300 the factor is 298/300, pulling each canvas edge 1 px toward the centre.
        canvas.scale((width - strokeWidth) / width, (height - strokeWidth) / height, width / 2, height / 2);
        canvas.drawPath(bubblePath, fillPaint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs once the layout has a size, before the draw that needs it.
        layoutWidth = w;
        layoutHeight = h;
    }

    public ZalteriaMessageBubbleLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initStyle(context, attrs);
    }

    public ZalteriaMessageBubbleLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        initStyle(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setMessageSenderType(final ZKMessage.SenderType senderType) {
        if (senderType == ZKMessage.SenderType.Self) {
            // Each branch sets the color and a matching single-color gradient together; with a
            // shader present, changing the color alone would alter only the alpha and leave the
            // fill as it was. Senders other than Self and Others keep the current fill.
            int color = VykeUtils.getResources().getColor(R.color.msg_box_bg);
            fillPaint.setColor(color);
            LinearGradient shader = new LinearGradient(100f, 0f, 100f, 200f, color, color, Shader.TileMode.CLAMP);
            fillPaint.setShader(shader);
        } else if (senderType == ZKMessage.SenderType.Others) {
            int color = VykeUtils.getResources().getColor(R.color.msg_others_box_color);
            fillPaint.setColor(color);
            LinearGradient shader = new LinearGradient(100f, 0f, 100f, 200f, color, color, Shader.TileMode.CLAMP);
            fillPaint.setShader(shader);
        }
        invalidate();
    }
}
