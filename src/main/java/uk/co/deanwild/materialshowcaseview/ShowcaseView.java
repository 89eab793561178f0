package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An overlay over the whole activity window (a child of its decor view): the mask colour
 * everywhere except a rounded hole around the target view, with the content (a layout, or a
 * text and a dismiss text) on top. It fades in and out; with dismiss-on-touch a touch anywhere
 * dismisses it, and it swallows all touches so the screen below can't be used meanwhile. The
 * detached listener hears when it leaves the window and whether a dismissal took it off.
 */
public class ShowcaseView extends FrameLayout {

  static final long DEFAULT_FADE_DURATION = 300;

  private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF holeRect = new RectF();
  private final int[] location = new int[2];
  private final int holePadding;
  private View target;
  private int maskColour = 0xcc000000;
  private boolean dismissOnTouch = false;
  private long fadeDuration = DEFAULT_FADE_DURATION;
  private boolean wasDismissed = false;
  private IDetachedListener detachedListener;

  public ShowcaseView(Context context) {
    super(context);
    holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    holePadding = (int) (8 * getResources().getDisplayMetrics().density);
  }

  public void setConfig(ShowcaseConfig config) {
    fadeDuration = config.getFadeDuration();
  }

  public void setDetachedListener(IDetachedListener detachedListener) {
    this.detachedListener = detachedListener;
  }

  public void show(Activity activity) {
    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
    decorView.addView(this, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setAlpha(0f);
    animate().alpha(1f).setDuration(fadeDuration);
  }

  /** Fades out, leaves the window and then tells the listener it was dismissed. */
  public void hide() {
    if (wasDismissed) {
      return;
    }
    wasDismissed = true;
    animate().alpha(0f).setDuration(fadeDuration).withEndAction(new Runnable() {
      @Override
      public void run() {
        if (getParent() instanceof ViewGroup) {
          ((ViewGroup) getParent()).removeView(ShowcaseView.this);
        }
        notifyDetached();
      }
    });
  }

  private void notifyDetached() {
    IDetachedListener listener = detachedListener;
    detachedListener = null;
    if (listener != null) {
      listener.onShowcaseDetached(this, wasDismissed);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A dismissal reports once it has been removed; any other detach (the activity going) here.
    if (!wasDismissed) {
      notifyDetached();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
      hide();
    }
    return true;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
    canvas.drawColor(maskColour);
    if (target != null && target.isShown()) {
      getLocationInWindow(location);
      int left = -location[0];
      int top = -location[1];
      target.getLocationInWindow(location);
      left += location[0];
      top += location[1];
      holeRect.set(left - holePadding, top - holePadding,
        left + target.getWidth() + holePadding, top + target.getHeight() + holePadding);
      // Half the shorter side rounds a square target into a circle and a wide one into a pill.
      float radius = Math.min(holeRect.width(), holeRect.height()) / 2;
      canvas.drawRoundRect(holeRect, radius, radius, holePaint);
    }
    canvas.restoreToCount(saved);
    super.dispatchDraw(canvas);
  }

  private void addTextContent(CharSequence contentText, CharSequence dismissText) {
    LinearLayout column = new LinearLayout(getContext());
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    column.setPadding(holePadding * 3, 0, holePadding * 3, 0);
    if (contentText != null) {
      TextView content = new TextView(getContext());
      content.setText(contentText);
      content.setTextColor(Color.WHITE);
      content.setTextSize(18);
      content.setGravity(Gravity.CENTER);
      column.addView(content);
    }
    if (dismissText != null) {
      TextView dismiss = new TextView(getContext());
      dismiss.setText(dismissText);
      dismiss.setTextColor(Color.WHITE);
      dismiss.setTextSize(16);
      dismiss.setTypeface(Typeface.DEFAULT_BOLD);
      dismiss.setPadding(holePadding * 2, holePadding * 2, holePadding * 2, holePadding * 2);
      dismiss.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          hide();
        }
      });
      column.addView(dismiss);
    }
    addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public static class ShowcaseViewBuilder {

    private final ShowcaseView showcaseView;
    private CharSequence contentText;
    private CharSequence dismissText;

    /** A showcase whose content is the texts given to the builder. */
    public ShowcaseViewBuilder(Activity activity) {
      showcaseView = new ShowcaseView(activity);
    }

    /** A showcase whose content is the given layout, filling the window. */
    public ShowcaseViewBuilder(Activity activity, int layoutResId) {
      this(activity);
      LayoutInflater.from(activity).inflate(layoutResId, showcaseView, true);
    }

    public ShowcaseViewBuilder setTarget(View target) {
      showcaseView.target = target;
      return this;
    }

    public ShowcaseViewBuilder setDismissOnTouch(boolean dismissOnTouch) {
      showcaseView.dismissOnTouch = dismissOnTouch;
      return this;
    }

    public ShowcaseViewBuilder setMaskColour(int maskColour) {
      showcaseView.maskColour = maskColour;
      return this;
    }

    public ShowcaseViewBuilder setContentText(CharSequence contentText) {
      this.contentText = contentText;
      return this;
    }

    public ShowcaseViewBuilder setDismissText(CharSequence dismissText) {
      this.dismissText = dismissText;
      return this;
    }

    public ShowcaseView build() {
      if (contentText != null || dismissText != null) {
        showcaseView.addTextContent(contentText, dismissText);
      }
      return showcaseView;
    }
  }
}
