/*
 * Draws its content as a circle: either a filled disc with centred text, or the current drawable
 * scaled into a circle with an optional background disc, dark overlay and border ring. The
 * charText field picks the mode: setCharValue and setCharValueAndColor set it, while every
 * setImage override clears it. onMeasure records the smaller side as diameter, which onDraw uses
 * for the circle's centre and radius and for scaling the bitmap. The paints are state shared
 * between the setters and onDraw, and setCharValueAndColor replaces the border paint, so border
 * settings made before it are reset.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belbelio.android.util.DrawableUtils;
import com.belbelio.android.util.VykeUtils;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;

/**
 * Custom view for displaying Profile or label images across application
 */
public class ZalteriaRoundImageView extends ImageView {

    private static final int DEFAULT_BORDER_WIDTH = 1;
    private static final float DARKEN_FACTOR = 0.9f;
    /**
     * -1 means no background disc, so a colour whose int value is -1 (opaque white) is read as
     * unset.
     */
    private int backgroundColor = -1;
    private float borderWidth = DEFAULT_BORDER_WIDTH;
    /**
     * The smaller of the measured width and height, set in onMeasure; it is 0 until the first
     * measure.
     */
    private int diameter;

    private boolean overlay = false;
    private Bitmap bitmap;
    private Paint imagePaint;
    private Paint borderPaint;
    private Paint overlayPaint;
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private Paint textPaint;
    private Paint fillPaint;
    private String charText;
    /**
     * -1 makes the text size default to half the canvas height.
     */
    private int charTextSize = -1;
    private boolean profile;

    public ZalteriaRoundImageView(final Context context) {
        super(context);
        initPaints();
    }

    public ZalteriaRoundImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ZalteriaRoundImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private int darken(int color) {
        int red = (int) (Color.red(color) * DARKEN_FACTOR);
        int green = (int) (Color.green(color) * DARKEN_FACTOR);
        int blue = (int) (Color.blue(color) * DARKEN_FACTOR);
        return Color.rgb(red, green, blue);
    }

    /**
     * Initializes the paints used for drawing.
     */
    private void initPaints() {
        imagePaint = new Paint();
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(VykeUtils.getResources().
                getColor(R.color.black_40));
        overlayPaint.setStyle(Paint.Style.FILL);

        overlay = false;

        textPaint = new Paint();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        textPaint.setColor(VykeUtils.getResources().getColor(R.color.empty_image_char_text_color));
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Uses the spec size for EXACTLY and AT_MOST and the last diameter otherwise, then adds 2 px,
     * so an exact 48 px spec measures 50.
     */
    private int measureHeight(int measureSpec) {
        int h = View.MeasureSpec.getSize(measureSpec);
        int mode = View.MeasureSpec.getMode(measureSpec);

        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {

        } else {
            h = diameter;
        }

        return h + 2;
    }

    /**
     * Determine the measured width of the view
     */
    private int measureWidth(int measureSpec) {
        int w = View.MeasureSpec.getSize(measureSpec);
        int mode = View.MeasureSpec.getMode(measureSpec);

        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {

        } else {
            w = diameter;
        }

        return w;
    }

    public void setOverlay(boolean flag) {
        overlay = flag;
        invalidate();
    }

    public void setCharValue(String value) {
        setCharValueAndColor(value, VykeUtils.getColorById(R.color.empty_image_char_bg_color));
    }

    /**
     * The second argument is applied directly as the fill colour. The image, border and overlay
     * paints are recreated, so any border colour or width set earlier is replaced by the resource
     * border colour at 1 dp.
     */
    public void setCharValueAndColor(String str, int iBackgroundDrawableResId) {
        charText = str;

        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(VykeUtils.getColorById(R.color.empty_image_char_border_color));

        float px = VykeUtils.dpToPx(DEFAULT_BORDER_WIDTH);
        borderPaint.setStrokeWidth(px);

        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(VykeUtils.getResources().
                getColor(R.color.black_40));
        overlayPaint.setStyle(Paint.Style.FILL);

        fillPaint.setColor(iBackgroundDrawableResId);
        fillPaint.setStyle(Paint.Style.FILL);

        overlayPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(1);

        invalidate();

    }

    /**
     * Set Text Size for Image View
     *
     * @param textSize   int
     * @param isTextBold boolean
     */
    public void setCharTextSize(int textSize, boolean isTextBold) {
        charTextSize = textSize;
        textPaint.setFakeBoldText(isTextBold);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        float borderDrawOffset = 0;

        int halfD = diameter / 2;

        // The offset is half the stroke, plus 1 px when width modulo 2 is non-zero: width 1 gives
        // 1.5, width 2 gives 1 and width 3 gives 2.5.
        if (borderWidth > 0) {
            borderDrawOffset = borderWidth / 2f;

            float halfBw = borderWidth % 2;

            if (halfBw != 0) {
                borderDrawOffset += 1;
            }
        }

        if (!TextUtils.isEmpty(charText)) {
            String text = charText;

            // This marker gives an empty label, so only the fill and the border are drawn.
            if (text.equalsIgnoreCase("E_M_P_T_Y")) {
                text = "";
            }

            canvas.drawCircle(halfD, halfD, halfD - borderDrawOffset, fillPaint);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int size = charTextSize == -1 ? height / 2 : charTextSize;
            textPaint.setTextSize(size);

            int xPos = (width / 2);

            // Sets the baseline that centres the glyphs vertically: height 100 with ascent -20 and
            // descent 5 gives 50 + 7.5 = 57.5.
            float yPos = (height / 2) - ((textPaint.descent() + textPaint.ascent()) / 2);

            canvas.drawText(String.valueOf(text), xPos, yPos, textPaint);

            // Profile mode forces a 1 dp ring and insets the circle by that amount instead of the
            // computed offset.
            if (profile) {
                borderDrawOffset = VykeUtils.dpToPx(1);
                borderPaint.setStrokeWidth(borderDrawOffset);
            }
            canvas.drawCircle(halfD, halfD, halfD - borderDrawOffset, borderPaint);

        } else {

            // Rebuilt from the current drawable on every draw; if no bitmap results, the else
            // branch draws a placeholder disc.
            bitmap = DrawableUtils.toBitmap(getDrawable());

            if (bitmap != null) {
                // Scaled to the diameter so the shader, anchored at the canvas origin, fills the
                // circle centred at (halfD, halfD); CLAMP repeats edge pixels beyond the bitmap.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, diameter, diameter, true);
                final BitmapShader bs = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                imagePaint.setShader(bs);

                if (profile) {
                    borderDrawOffset = VykeUtils.dpToPx(1);
                    borderPaint.setStrokeWidth(borderDrawOffset);
                }

                // Layers are drawn as background, image, overlay, border. The overlay paint
                // carries the background colour first, so it is reset to black_40 before the
                // overlay layer.
                if (backgroundColor != -1) {
                    overlayPaint.setColor(backgroundColor);
                    canvas.drawCircle(halfD, halfD, halfD - borderDrawOffset, overlayPaint);
                }


                canvas.drawCircle(
                        halfD,
                        halfD,
                        halfD - borderDrawOffset,
                        imagePaint
                );

                if (overlay) {
                    overlayPaint.setColor(VykeUtils.getResources().getColor(R.color.black_40));
                    canvas.drawCircle(halfD, halfD, halfD - borderDrawOffset, overlayPaint);
                }

                canvas.drawCircle(
                        halfD,
                        halfD,
                        halfD - borderDrawOffset,
                        borderPaint
                );

            } else {
                // The placeholder radius reduces to diameter / 2 - 4, with the centre shifted by
                // borderWidth: diameter 40 and width 1 give centre (21, 21) and radius 16.
                imagePaint.setColor(VykeApplication.getInstance().getResources()
                        .getColor(R.color.secondary_dark_text_color));
                canvas.drawCircle(
                        halfD + borderWidth,
                        halfD + borderWidth,
                        ((diameter - (borderWidth * 2)) / 2) + borderWidth - 4.0f,
                        imagePaint
                );
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = measureWidth(widthMeasureSpec);
        final int height = measureHeight(heightMeasureSpec);

        // Diameter is the smaller side; because height gets 2 extra px, an exact 48 by 48 spec
        // yields 48 by 50 and a diameter of 48.
        diameter = width;

        if (height < width) {
            diameter = height;
        }

        setMeasuredDimension(width, height);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        outerRect.set(0, 0, w, w);
        innerRect.set(3, 3, w - 3, w - 3);
    }

    /**
     * Set The Background Color for the ImageView
     *
     * @param bgColor int
     */
    public void setBGColor(int bgColor) {
        // Drawn as a disc behind the bitmap in image mode; -1 turns it off.
        backgroundColor = bgColor;
        imagePaint.setColor(backgroundColor);
        invalidate();
    }

    /**
     * Set the color of border , non-resource id color
     *
     * @param color int
     */
    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * Set the border width in pixel
     *
     * @param borderWidth float
     */
    public void setBorderWidth(float borderWidth) {
        // Given in pixels; it also changes the offset onDraw computes, and a later setIsProfile or
        // setCharValueAndColor call overwrites the stroke.
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Clearing charText switches onDraw back to image mode; the other setImage overrides do
        // the same.
        charText = null;
        super.setImageBitmap(bm);
        invalidate();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        charText = null;
        super.setImageDrawable(drawable);
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        charText = null;
        super.setImageResource(resId);
        invalidate();
    }

    @Override
    public void setImageURI(Uri uri) {
        charText = null;
        super.setImageURI(uri);
        invalidate();
    }

    /**
     * Does not invalidate, so the 1 dp ring appears on the next redraw.
     */
    public void setIsProfile(boolean isProfile) {
        profile = isProfile;
        float px = VykeUtils.dpToPx(DEFAULT_BORDER_WIDTH);
        borderPaint.setStrokeWidth(px);
    }

    public void setTextSize(int textSize) {
        setCharTextSize(textSize, true);
    }

}
