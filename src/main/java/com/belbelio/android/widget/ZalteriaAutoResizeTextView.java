/*
 * A single-line ZalteriaTextView that shrinks its text size, one pixel at a time, until the text
 * fits the width, down to half its initial size, and ellipsizes at the start when it still doesn't
 * fit at that floor. Text is refitted on every measure, on width changes and on text changes, each
 * time starting over from the initial size.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ZalteriaAutoResizeTextView extends ZalteriaTextView {

  private TextPaint textPaint;
  private float maxTextSize;
  private float minTextSize;

  public ZalteriaAutoResizeTextView(Context context) {
    super(context);
    applyTypefaceStyle();
  }

  public ZalteriaAutoResizeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyTypefaceStyle();
  }

  public ZalteriaAutoResizeTextView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    applyTypefaceStyle();
  }

  private void applyTypefaceStyle() {
    // A separate copy of the paint is used to try sizes, so the view's own paint changes only
    // through the final setTextSize.
    textPaint = new TextPaint(getPaint());
    maxTextSize = getTextSize();
    // The floor is half of the size the view had at construction; for example, 40 px gives 20 px.
    minTextSize = (maxTextSize / 2);
    setSingleLine(true);
  }

  private void resizeText(String text, int totalTextViewWidth) {
    // Before the first layout getWidth is 0, so calls from onTextChanged are skipped until a real
    // width exists.
    if (totalTextViewWidth <= 0) {
      return;
    }
    int availableWidth = totalTextViewWidth - getPaddingLeft()
        - getPaddingRight();
    // reset text size
    float textSize = maxTextSize;
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(getTypeface());
    // measureText return width of given text in pixel
    while ((textSize > minTextSize)
        && (textPaint.measureText(text) > availableWidth)) {
      textSize -= 1.0;
      if (textSize <= minTextSize) {
        textSize = minTextSize;
        textPaint.setTextSize(textSize);
        break;
      }
      textPaint.setTextSize(textSize);
    }
    // Only the clamped floor size enables start ellipsizing, so the end of the text stays visible
    // when it overflows.
    if (textSize == minTextSize) {
      setEllipsize(TextUtils.TruncateAt.START);
    } else {
      setEllipsize(null);
    }
    // Pixels are used because maxTextSize came from getTextSize, which returns pixels.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int widthLimit = MeasureSpec.getSize(widthMeasureSpec);
    int height = getMeasuredHeight();
    resizeText(getText().toString(), widthLimit);
    // The measured width is forced to the full spec size, whatever text width the superclass
    // measured.
    setMeasuredDimension(widthLimit, height);
  }

  @Override
  protected void onSizeChanged(int currentWidth, int currentHeight,
      int prevWidth, int prevHeight) {
    if (currentWidth != prevWidth) {
      resizeText(getText().toString(), currentWidth);
    }

  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int before,
      int after) {
    super.onTextChanged(text, start, before, after);
    resizeText(text.toString(), getWidth());
  }

}
