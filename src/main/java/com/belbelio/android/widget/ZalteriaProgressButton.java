/*
 * Draws a progress bar and time labels over a text-based button. setPercentageValue supplies
 * elapsed seconds that, together with maxValue, set the width of the filled bar while showProgress
 * is on. The same value drives the elapsed time on the left and the remaining time on the right.
 * The centre label comes from setCenterText or from android:text read in the attribute
 * constructor. Every touch is consumed: press and release swap the background of a separate view
 * and notify a listener, both supplied through setKeyClickListener, and the pressed flag shifts
 * all text 2 px down.
 */
package com.belbelio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belbelio.android.contract.ScreenIds;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.TypefaceCache;
import com.wantok.vtl.R;

public class ZalteriaProgressButton extends ZalteriaTextView implements ScreenIds {

    public interface KeyClickListener {
        void onZalteriaKeyclick(View zalteriaPadView, boolean keyUp);
    }

    /**
     * titleTextSize acts only as an upper bound, since onDraw may shrink the title paint below it
     * in short views.
     */
    private int titleTextSize;
    private int timeTextSize;
    private Paint titlePaint, timeTextPaint, progressPaint;
    private KeyClickListener keyClickListener;
    private View pressedView;
    private Paint remainingTimePaint;
    private boolean pressed = false;
    private boolean inProgress;
    /**
     * Elapsed seconds; 0 hides both time labels.
     */
    private int elapsedSeconds = 0;
    /**
     * Seconds that fill the whole bar, and the total from which the remaining time is counted.
     */
    private int maxValue = 100;
    private String centerText;

    /**
     * Passes null attributes, so no android:text is read into centerText.
     */
    public ZalteriaProgressButton(final Context context) {
        super(context, null);
        initPaints(context);
    }

    /**
     * Builds four paints: a centred title, a left-aligned elapsed time, a right-aligned remaining
     * time and the bar. These alignments let onDraw pass the centre, the left margin or the right
     * margin as x.
     */
    private void initPaints(final Context context) {
        titleTextSize = (int) VykeUtils.spToPx(22);
        timeTextSize = (int) VykeUtils.dpToPx(16);
        titlePaint = new Paint();
        titlePaint.setColor(VykeUtils.getResources().getColor(R.color.msg_audio_progress_text_color));
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(TypefaceCache.getItalicTypeface());

        timeTextPaint = new Paint();
        timeTextPaint.setColor(VykeUtils.getResources().getColor(R.color.msg_audio_progress_time_text_color));
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextSize(timeTextSize);
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setTextAlign(Paint.Align.LEFT);
        timeTextPaint.setTypeface(TypefaceCache.getItalicTypeface());
        timeTextPaint.setFakeBoldText(true);

        remainingTimePaint = new Paint();
        remainingTimePaint.setColor(VykeUtils.getResources().getColor(R.color.msg_audio_progress_time_text_color));
        remainingTimePaint.setAntiAlias(true);
        remainingTimePaint.setTextSize(timeTextSize);
        remainingTimePaint.setStyle(Paint.Style.FILL);
        remainingTimePaint.setTextAlign(Paint.Align.RIGHT);
        remainingTimePaint.setTypeface(TypefaceCache.getItalicTypeface());
        remainingTimePaint.setFakeBoldText(true);

        progressPaint = new Paint();
        progressPaint.setColor(VykeUtils.getResources().getColor(R.color.record_progress_color));
        progressPaint.setAntiAlias(true);
        progressPaint.setTextSize(timeTextSize);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setTextAlign(Paint.Align.CENTER);
        progressPaint.setTypeface(TypefaceCache.getRegularTypeface());
        progressPaint.setFakeBoldText(true);
        // Empties the base text, since onDraw draws the label from centerText.
        this.setText("");
    }

    /**
     * Both values must be non-null before any touch changes the background or calls back.
     */
    public void setKeyClickListener(final View pressedView, final KeyClickListener keyClickListener) {
        this.pressedView = pressedView;
        this.keyClickListener = keyClickListener;
    }

    public void showProgress() {
        inProgress = true;
        invalidate();
    }

    public void hideProgress() {
        inProgress = false;
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int canvasWidth = getWidth();
        final int canvasHeight = getHeight();

        if (inProgress) {
            // Bar length is width / maxValue × elapsedSeconds: a 400 px view with maxValue 100 and
            // 25 seconds gives 100 px.
            float currentProgress = (canvasWidth / (float) maxValue) * elapsedSeconds;
            // Outside that brand, a single translucent color replaces the progress color, and the
            // shader stays on the paint for later draws.
            if (!VykeUtils.isVykeBrand()) {
                LinearGradient shader = new LinearGradient(0f, 0f, currentProgress, canvasHeight, 0x1AFFFFFF, 0x1AFFFFFF, Shader.TileMode.CLAMP);
                progressPaint.setDither(true);
                progressPaint.setShader(shader);
            }
            canvas.drawRoundRect(new RectF(0, 0, currentProgress, canvasHeight), 5f, 5f, progressPaint);
        }

        // A height of 120 gives padding 10 and textTop 70; if "1" measures 16 px high, textTop
        // becomes 66 and every label's baseline is 66 + 15 = 81, or 83 when pressed.
        int padding = (canvasHeight / 12);
        Rect textBounds = new Rect();
        titlePaint.getTextBounds("1", 0, 1, textBounds);
        int textTop = padding * 7;
        textTop -= (textBounds.height() >> 2);
        // In short views the title shrinks to textTop pixels; the paint keeps the last size set
        // here, since nothing restores titleTextSize.
        if (textTop <= titleTextSize) {
            titlePaint.setTextSize(textTop);
        }
        // A null label is drawn as empty text.
        if (centerText == null) {
            centerText = "";
        }
        canvas.drawText(centerText, (canvasWidth / 2), pressed ? textTop + padding * 1.5f + 2 : textTop + padding * 1.5f, titlePaint);
        if (elapsedSeconds > 0) {
            // formatElapsedTime gives MM:SS, or H:MM:SS from one hour on, so 75 seconds gives
            // 01:15.
            String formattedTimeElapsed = DateUtils.formatElapsedTime(elapsedSeconds);
            canvas.drawText(formattedTimeElapsed, 30, pressed ? textTop + padding * 1.5f + 2 :  textTop + padding * 1.5f, timeTextPaint);
            if (inProgress) {
            	// Remaining time is maxValue − elapsedSeconds shown with a minus sign, so maxValue
            	// 90 with 75 elapsed gives -00:15.
            	String formattedTimeRemaining = "-" + DateUtils.formatElapsedTime(maxValue - elapsedSeconds);
            	canvas.drawText(formattedTimeRemaining, canvasWidth - 30, pressed ? textTop + padding * 1.5f + 2 :  textTop + padding * 1.5f, remainingTimePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Always returns true, so the view receives the whole gesture. Down and up both switch the
        // background and call the listener, with keyUp false and then true. Cancel only restores
        // the background, with no callback, and only after a press.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if ((pressedView != null) && (keyClickListener != null)) {
                pressed = true;
                pressedView.setBackgroundResource(R.drawable.audio_progress_pressed);
                keyClickListener.onZalteriaKeyclick(pressedView, false);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            if ((pressedView != null) && (keyClickListener != null)) {
                pressed = false;
                pressedView.setBackgroundResource(R.drawable.audio_progress_normal);
                keyClickListener.onZalteriaKeyclick(pressedView, true);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (pressed && (pressedView != null) && (keyClickListener != null)) {
                pressed = false;
                pressedView.setBackgroundResource(R.drawable.audio_progress_normal);
                invalidate();
            }
            break;
        default:
            break;
        }
        return true;
    }

    public void setCenterText(final String centerText) {
        this.centerText = centerText;
        invalidate();
    }

    /**
     * No redraw here; the new maximum appears on the next draw.
     */
    public void setMaxVlaue(int maxVlaue) {
        this.maxValue = maxVlaue;
    }

    /**
     * The value is in elapsed seconds and drives the bar length as well as both time labels.
     */
    public void setPercentageValue(final int elapsedSeconds) {
        this.elapsedSeconds  = elapsedSeconds; 
        invalidate();
    }

    public ZalteriaProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public ZalteriaProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs must be non-null here, and android:text arrives raw. A resource reference "@<id>"
        // is looked up by its number; literal text, such as "#" or "*", is shown as it is.
        if(attrs.getAttributeCount() > 0) {
            //read string resource now
            String resIdString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            if(!TextUtils.isEmpty(resIdString)) {
                if(!resIdString.startsWith("@")) {
                    this.centerText = resIdString;
                } else {
                    // Every '@' is removed and the rest is parsed as a decimal id, so "@123" gives
                    // 123; any non-digit text after the '@' makes parseInt throw
                    // NumberFormatException.
                    String notificationValue = resIdString.replace("@", "");
                    int resId = Integer.parseInt(notificationValue);
                    if (resId != -1) {
                        this.centerText = VykeUtils.getString(resId);
                    }
                }
            }
        }
        // Runs after the attribute read, so the base text is cleared while centerText keeps the
        // label.
        initPaints(context);
    }
}
