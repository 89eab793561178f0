/*
 * A ProgressBar whose indeterminate animation is replaced at construction by a
 * TypingIndicatorDrawable built with default builder settings. The one- and two-argument
 * constructors chain to the three-argument one, defaulting to the platform progressBarStyle, so
 * every construction path installs that drawable.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TypingProgressBar extends ProgressBar {

  public TypingProgressBar(Context context) {
    this(context, null);
  }

  public TypingProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.progressBarStyle);
  }

  public TypingProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Drawable progressDrawable = createIndeterminateDrawable(context);
    if (progressDrawable != null) {
      setIndeterminateDrawable(progressDrawable);
    }
  }

  private Drawable createIndeterminateDrawable(Context context) {
    return new TypingIndicatorDrawable.Builder()
        .build();
  }

}
