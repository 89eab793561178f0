/*
 * Draws a chat image as a rounded rectangle. On every draw it takes the bitmap of the current
 * drawable, or a placeholder decoded at construction when there is none, and stretches it to the
 * view size. It then uses that bitmap as the fill shader of a path inset by the padding. The image
 * reaches the screen only through that shader, because onDraw never calls the ImageView drawing.
 * Pixel sizes and colors live in static fields that every constructor rewrites through initStyle,
 * while orientation, snap style and a configuration listener are held per view and set from
 * outside.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZKMessage;

/*
 * ZalteriaMessageBubbleImage is a ImageView that paint a bubble
 */
public class ZalteriaMessageBubbleImage extends ImageView {

    public enum BubbleOrientation {
        TOP, LEFT, RIGHT, BOTTOM, NONE
    }

    public interface BubbleLayoutChangeListener {
        public void onConfigurationChanged(final Configuration newConfig);
    }

    /**
     * These are static, so all instances share them; initStyle overwrites arrowSize, basePadding,
     * arrowOffset and both colors whenever any instance is built, and the last one built wins.
     */
    public static float arrowSize = 10;
    public static float strokeWidth = 2;
    public static float cornerRadius = 5;

    public static float basePadding = 10;
    public static int bubbleColor = Color.argb(100, 0, 0, 0);
    public static int snapChatTextColor = Color.argb(100, 0, 0, 0);

    private Paint fillPaint = null;
    private final Path bubblePath = new Path();
    private final Path arrowPath = new Path();
    private final Paint strokePaint = new Paint(Paint.DITHER_FLAG);
    private BubbleLayoutChangeListener layoutChangeListener = null;
    /**
     * Computed once at class load from the initial 10 + 10 = 20; initStyle recomputes it from
     * pixel values, e.g. 15 + 27 = 42 at density 1.5.
     */
    public static float arrowOffset = basePadding + arrowSize;
    /**
     * Decoded once per view after initStyle has run; onDraw falls back to it whenever no bitmap
     * has been seen yet.
     */
    public final Bitmap placeholderBitmap;
    private boolean snapChatStyle = false;

    private float bubbleOffset = 0.75f;
    private BubbleOrientation bubbleOrientation = BubbleOrientation.TOP;
    /**
     * Last bitmap seen; onDraw refreshes it from the drawable but keeps the old value while the
     * drawable is null.
     */
    private Bitmap currentBitmap;
    private BitmapShader bitmapShader; 

    public ZalteriaMessageBubbleImage(final Context context) {
        this(context, null);
    }

    /**
     * Stretches the bitmap to exactly the view's width and height without filtering, so shader
     * pixel (x, y) lands on view pixel (x, y) and the whole image fills the bubble; CLAMP repeats
     * edge pixels beyond that. Scaling runs on every call, which means on every draw.
     */
    private BitmapShader createScaledShader(final Bitmap currentBitmap, final Canvas canvas) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, getWidth(), getHeight(), false);
        BitmapShader bitmapShader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        return bitmapShader;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 1.5 gives
     * 15.5, truncated to 15, and 18 dp gives 27.5, truncated to 27.
     */
    private int dpToPx(final float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5);
    }

    /**
     * Writes the shared static sizes and colors, then sets up both paints and the padding. It must
     * run before the first draw, because fillPaint stays null until here and onDraw uses it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initStyle(final Context context, final AttributeSet attrs) {
        // convert dp to pixel
        basePadding = dpToPx(10);
        bubbleColor = context.getResources().getColor(R.color.white);
        snapChatTextColor = context.getResources().getColor(R.color.msg_snap_chat_button_text_color);
        arrowSize = dpToPx(18);
        arrowOffset = basePadding + arrowSize;

        // strokePaint fills the rounded rectangle in the snap-chat color when that style is on.
        strokePaint.setColor(bubbleColor);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Puts the view on a software layer; the given paint is used when the layer is
            // composited.
            setLayerType(View.LAYER_TYPE_SOFTWARE, strokePaint);
        }
        // Copies style, anti-aliasing and stroke width from strokePaint, so fillPaint must be
        // built after those are set.
        fillPaint = new Paint(strokePaint);
        fillPaint.setColor(Color.WHITE);

        // Both gradient ends are white, giving a uniform white fill until onDraw swaps in the
        // bitmap shader.
        final LinearGradient shader = new LinearGradient(100f, 0f, 100f, 200f, Color.WHITE, Color.WHITE, Shader.TileMode.CLAMP);
        fillPaint.setShader(shader);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, fillPaint);
        }

        buildArrowPath();
        // The padding equals the inset that onDraw uses for the bubble path.
        setPadding((int) basePadding, (int) basePadding, (int) basePadding, (int) basePadding);
    }

    private Matrix createArrowMatrix(final float width, final float height) {
        //offsets for translate : placing the arrow outside the rounded corner and depending on the orientation
        //and given bubble offset (vertical for left/right bubbles and horizontal for top/bottom ones)
        float x = width;
        float y = height;
        float maxOffset = Math.max(bubbleOffset, arrowOffset);
        float minOffset = Math.min(maxOffset, height - arrowOffset);

        Matrix arrowMatrix = new Matrix();

        switch (bubbleOrientation) {
        case TOP:
            x = Math.min(maxOffset, width - arrowOffset);
            arrowMatrix.postRotate(90);
            y = 0;
            break;

        case RIGHT:
            y = Math.min(maxOffset, height - arrowOffset);
            arrowMatrix.postRotate(180);
            break;

        case BOTTOM:
            x = Math.min(maxOffset, width - arrowOffset);
            arrowMatrix.postRotate(270);
            break;

        default:
            y = minOffset;
            x = 0;
            break;
        }

        arrowMatrix.postTranslate(x, y);
        return arrowMatrix;
    }

    /**
     * Builds a triangle with its tip at the origin and its base at x = 3 × basePadding, spanning
     * ±1.5 × basePadding; with basePadding 15 the base runs from (45, −22.5) to (45, 22.5).
     */
    private void buildArrowPath() {
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(basePadding * 3, -basePadding * 1.5f);
        arrowPath.lineTo(basePadding * 3, basePadding * 1.5f);
        arrowPath.close();
    }

    /**
     * Sets the bubble arrow orientation and offset.
     *
     * @param offset Arrow tip offset, relative to bubble width or height depending on the position
     */
    public void setBubbleOrientation(final BubbleOrientation orientation, final float offset) {
        // Only stores the values and requests no redraw, so the change appears on the next draw.
        bubbleOffset = offset;
        bubbleOrientation = orientation;
    }

    /**
     * Read in onDraw; no redraw is requested here, so set it before the view draws.
     */
    public void setSnapChatStyle(boolean snapChatStyle) {
        this.snapChatStyle = snapChatStyle; 
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutChangeListener != null) {
            layoutChangeListener.onConfigurationChanged(newConfig);
        }
    }

    @SuppressLint("DrawAllocation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onDraw(final Canvas canvas) {
        final float width = canvas.getWidth();
        final float height = canvas.getHeight();

        // The cast requires a BitmapDrawable; any other drawable type throws ClassCastException
        // here.
        final BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        if (bitmapDrawable != null) {
            currentBitmap = bitmapDrawable.getBitmap();
        }

        // Both branches set the same paint state and differ only in the bitmap used; the
        // placeholder stands in until some bitmap has been seen.
        if (currentBitmap != null) {
            fillPaint.setColor(Color.WHITE);
            this.bitmapShader = createScaledShader(currentBitmap, canvas);
            fillPaint.setShader(bitmapShader);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, fillPaint);
            }
        } else {
            fillPaint.setColor(Color.WHITE);
            this.bitmapShader = createScaledShader(placeholderBitmap, canvas);
            fillPaint.setShader(bitmapShader);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, fillPaint);
            }
        }

        // rewind clears the previous frame's rectangle, so the path holds exactly one rounded
        // rectangle per draw. For a 200 × 120 view with basePadding 15, the rectangle is (15,
        // 15)–(185, 105).
        bubblePath.rewind();
        bubblePath.addRoundRect(new RectF(basePadding, basePadding, width - basePadding, height - basePadding), cornerRadius, cornerRadius, Path.Direction.CW);

        // Drawn at full size before the scale below, so the slightly smaller fill leaves a thin
        // rim of this color around the bubble.
        if (this.snapChatStyle) {
            strokePaint.setColor(snapChatTextColor);
            canvas.drawPath(bubblePath, strokePaint);
        }
        // Shrinks later drawing about the centre by strokeWidth pixels overall: at width 200 the
        // factor is 198/200 = 0.99, so canvas edges 0 and 200 map to 1 and 199.
        canvas.scale((width - strokeWidth) / width, (height - strokeWidth) / height, width / 2, height / 2);
        canvas.drawPath(bubblePath, fillPaint);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * super and initStyle run first, and the final placeholderBitmap is assigned last.
     */
    public ZalteriaMessageBubbleImage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initStyle(context, attrs);
        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
    }

    public void setBubbleLayoutChangeListener(final BubbleLayoutChangeListener bubbleLayoutChangeListener) {
        this.layoutChangeListener = bubbleLayoutChangeListener;
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        if (currentBitmap == null) {
            currentBitmap = placeholderBitmap;
        } else {
            currentBitmap = bm;
        }
        // The ImageView keeps the bitmap as its drawable, and onDraw reads it back from there to
        // rebuild the shader on the redraw requested next.
        super.setImageBitmap(bm);
        invalidate();
    }

    public ZalteriaMessageBubbleImage(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        initStyle(context, attrs);
        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
    }

    public void setMessageSenderType(final ZKMessage.SenderType senderType) {
        // Self maps to RIGHT and Others to LEFT; any other sender leaves the orientation
        // unchanged, but a redraw is requested either way.
        if (senderType == ZKMessage.SenderType.Self) {
            bubbleOrientation = BubbleOrientation.RIGHT;
        } else if (senderType == ZKMessage.SenderType.Others) {
            bubbleOrientation = BubbleOrientation.LEFT;
        }
        invalidate();
    }
}
