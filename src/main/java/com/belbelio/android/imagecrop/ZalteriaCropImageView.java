package com.belbelio.android.imagecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows an image fitted to the view with a square focus area over it. One finger moves the
 * square, two fingers resize it; it always stays inside the image. The area outside the square is
 * dimmed, and getCroppedBitmap cuts the square out of the image.
 */
public class ZalteriaCropImageView extends ImageView {

    /** The outline drawn over the square; the cropped image is the whole square either way. */
    public enum FocusAreaType {
        RECTANGLE, CIRCLE
    }

    /** The square starts at this share of the image's shorter side. */
    private static final float INITIAL_FOCUS_SHARE = 0.8f;
    private static final float MIN_FOCUS_SIDE_DP = 48;
    private static final int DIM_COLOR = 0x99000000;
    private static final float OUTLINE_WIDTH_DP = 2;

    private FocusAreaType focusAreaType = FocusAreaType.RECTANGLE;
    /** The square in view coordinates; empty until the image has been laid out. */
    private final RectF focusRect = new RectF();
    private final RectF imageRect = new RectF();
    private final Path dimPath = new Path();
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float minFocusSide;
    private final ScaleGestureDetector scaleDetector;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public ZalteriaCropImageView(Context context) {
        this(context, null);
    }

    public ZalteriaCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZalteriaCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        minFocusSide = MIN_FOCUS_SIDE_DP * density;
        setScaleType(ScaleType.FIT_CENTER);
        dimPaint.setColor(DIM_COLOR);
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(OUTLINE_WIDTH_DP * density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                resizeFocus(detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setFocusAreaType(FocusAreaType type) {
        focusAreaType = type;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image gets a new, centred square at the next draw.
        focusRect.setEmpty();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        focusRect.setEmpty();
    }

    /** Where the image is drawn, in view coordinates; false while there is no image. */
    private boolean updateImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        return !imageRect.isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updateImageRect()) {
            return;
        }
        if (focusRect.isEmpty()) {
            float side = Math.min(imageRect.width(), imageRect.height()) * INITIAL_FOCUS_SHARE;
            focusRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                    imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
        }
        dimPath.reset();
        dimPath.addRect(imageRect, Path.Direction.CW);
        if (focusAreaType == FocusAreaType.CIRCLE) {
            dimPath.addCircle(focusRect.centerX(), focusRect.centerY(), focusRect.width() / 2, Path.Direction.CW);
            canvas.drawPath(dimPath, dimPaint);
            canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), focusRect.width() / 2, outlinePaint);
        } else {
            dimPath.addRect(focusRect, Path.Direction.CW);
            canvas.drawPath(dimPath, dimPaint);
            canvas.drawRect(focusRect, outlinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (focusRect.isEmpty()) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = focusRect.contains(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger resizes; the move stops until the next single-finger touch.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && !scaleDetector.isInProgress()) {
                    moveFocus(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    private void moveFocus(float dx, float dy) {
        dx = Math.max(imageRect.left - focusRect.left, Math.min(dx, imageRect.right - focusRect.right));
        dy = Math.max(imageRect.top - focusRect.top, Math.min(dy, imageRect.bottom - focusRect.bottom));
        focusRect.offset(dx, dy);
        invalidate();
    }

    /** Scales the square about its centre, kept between the minimum side and the image. */
    private void resizeFocus(float factor) {
        float maxSide = Math.min(imageRect.width(), imageRect.height());
        float side = Math.max(Math.min(focusRect.width() * factor, maxSide), Math.min(minFocusSide, maxSide));
        float cx = focusRect.centerX();
        float cy = focusRect.centerY();
        focusRect.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
        // Pulls the square back inside the image where growing pushed it over an edge.
        moveFocus(0, 0);
    }

    /**
     * The part of source under the square. source is the bitmap shown (or the same image at
     * another size: the square is scaled to it). Null while no square is shown.
     */
    public Bitmap getCroppedBitmap(Bitmap source) {
        Drawable drawable = getDrawable();
        if (source == null || drawable == null || focusRect.isEmpty()) {
            return null;
        }
        Matrix viewToImage = new Matrix();
        getImageMatrix().invert(viewToImage);
        RectF crop = new RectF(focusRect);
        crop.offset(-getPaddingLeft(), -getPaddingTop());
        viewToImage.mapRect(crop);
        float scaleX = (float) source.getWidth() / drawable.getIntrinsicWidth();
        float scaleY = (float) source.getHeight() / drawable.getIntrinsicHeight();
        Rect cropPixels = new Rect(Math.round(crop.left * scaleX), Math.round(crop.top * scaleY),
                Math.round(crop.right * scaleX), Math.round(crop.bottom * scaleY));
        if (!cropPixels.intersect(0, 0, source.getWidth(), source.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(source, cropPixels.left, cropPixels.top, cropPixels.width(), cropPixels.height());
    }
}
