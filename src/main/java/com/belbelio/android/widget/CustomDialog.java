/*
 * Builds and shows a themed alert dialog whose whole body comes from one inflated layout.
 * CustomDialogBuilder collects the title, message, button texts, click listeners, cancelable flag
 * and title alignment. Its show() passes the builder to the private constructor, which inflates
 * the layout, fills the views, hides the title frame or button row when their text is missing, and
 * calls setView. Taps on the layout's buttons reach onClick, which picks a listener by the view's
 * tag, runs it, then dismisses. The dialog keeps the builder, so listeners are read from it at
 * click time, not copied at build time.
 */
package com.belbelio.android.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wantok.vtl.R;

/**
 * An AlertDialog whose body, title and buttons all come from the zalteria_custom_dialog layout.
 * Button clicks go through onClick rather than AlertDialog's own buttons. Instances are created
 * only through CustomDialogBuilder.show(), so a dialog is shown as soon as it exists.
 */
public class CustomDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnShowListener {

	/**
	 * Only the title view uses this alignment; the message text is not touched by it.
	 */
	public static enum TextAlignment {
		START,
		CENTER,
		END,
	}

	/**
	 * Setters return the builder for chaining, and each later call to a setter overwrites the
	 * earlier value.
	 */
	public static class CustomDialogBuilder {
	
		protected boolean cancelable = true;
		protected CharSequence title;
		protected CharSequence message;
		protected CharSequence positiveText;
		protected CharSequence negativeText;
		protected PositiveClickListener positiveListener;
		protected NegativeClickListener negativeListener;
		/**
		 * START unless changed; the constructor maps it to a text alignment or a gravity depending
		 * on the API level.
		 */
		protected TextAlignment gravity = TextAlignment.START;

		protected final Context context;
		
		public CustomDialogBuilder(Context context) {
			this.context = context;
		}

		/**
		 * Private, so a dialog can only come from show() and is shown as soon as it is built.
		 */
		private CustomDialog build() {
			return new CustomDialog(this);
		}

		public CustomDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public CustomDialogBuilder setMessage(int message) {
			return setMessage(this.context.getString(message));
		}

		public CustomDialogBuilder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}
		
	    public CustomDialogBuilder setNegativeButton(int negativeRes) {
	        // A zero or negative id is ignored and keeps any text set before;
	        // setPositiveButton(int) has no such check and passes every id to getString.
	        if (negativeRes <= 0) return this;
	        return setNegativeButton(context.getString(negativeRes));
	    }
	    
	    public CustomDialogBuilder setNegativeButton(CharSequence negativeBtnText) {
	        this.negativeText = negativeBtnText;
	        return this;
	    }
       
	    public CustomDialogBuilder setNegativeListener(NegativeClickListener buttonClickListener) {
	        this.negativeListener = buttonClickListener;
	        return this;
	    }
	    
	    public CustomDialogBuilder setPositiveListener(PositiveClickListener buttonClickListener) {
	        this.positiveListener = buttonClickListener;
	        return this;
	    }
		
		public CustomDialogBuilder setPositiveButton(int postiveRes) {
			return setPositiveButton(context.getString(postiveRes));
		}

		public CustomDialogBuilder setPositiveButton(CharSequence positiveText) {
			this.positiveText = positiveText;
			return this;
		}
			
		public CustomDialogBuilder setTitle(int title) {
			return setTitle(context.getString(title));
		}
		
		public CustomDialogBuilder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
		
		public CustomDialog show() {
			final CustomDialog dialog = this.build();
			dialog.show();
			return dialog;
		}
	}
	
	public static interface PositiveClickListener {
	    public void onClick();
	}

	public static interface NegativeClickListener {
	    public void onClick();
	}

	/**
	 * The view which contains all the content.
	 */
	private final View contentView;

	/**
	 * The listener which gets called when the dialog is shown.
	 */
	private OnShowListener showListener;

	/**
	 * Held for the dialog's life, so onClick sees listeners set on the builder even after show().
	 */
	private final CustomDialogBuilder builder;

	/**
	 * Tag to identify the positive button.
	 */
	private static final String POSITIVE_TAG = "positive";

	/**
	 * Tag to identify the negative button.
	 */
	private static final String NEGATIVE_TAG = "negative";

	
	private TextView titleView;
	
	private ImageView iconView;
	
	private View titleFrame;
	
	/**
	 * Both button fields stay null when neither button text was given.
	 */
	private View positiveButton;
	
	private View negativeButton;
	
	/**
     * Scales the set alpha by the factor.
     *
     * @param color          The color.
     * @param alphaPercent   The factor. Always smaller than 1.
     * @return The color with the scaled color.
     */
    private int scaleAlpha(int color, float alphaPercent) {
        // Only alpha is scaled. For example, an opaque color with alpha 255 and a factor of .4
        // gets round(102.0) = 102, while RGB is unchanged.
        int alpha = Math.round(Color.alpha(color) * alphaPercent);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
    
    /**
     * A newPrimaryColor of 0 falls back to the theme's textColorPrimary, which becomes transparent
     * when the attribute does not resolve.
     */
    private ColorStateList createTextColors(int newPrimaryColor) {
        int primaryDefault = resolveColorAttr(
                getContext(),
                android.R.attr.textColorPrimary
        );
        int primary = newPrimaryColor == 0 ? primaryDefault : newPrimaryColor;
        // States are matched in order, so the disabled entry must come before the empty catch-all
        // set, or it would never be picked.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };
        int[] colors = new int[]{
                scaleAlpha(primary, .4f),
                primary
        };
        return new ColorStateList(states, colors);
    }
    
    /**
     * Switching on a null alignment throws NullPointerException; default only catches non-null
     * values without their own case.
     */
    private static int toLegacyGravity(TextAlignment gravity) {
        switch (gravity) {
            case START:
            default:
                return Gravity.START;

            case CENTER:
                return Gravity.CENTER_HORIZONTAL;

            case END:
                return Gravity.END;
        }
    }
	
    /**
     * Called only behind the JELLY_BEAN_MR1 (API 17) check in the constructor, where View text
     * alignment exists.
     */
    @TargetApi(17)
	private static int toTextAlignment(TextAlignment gravity) {
        switch (gravity) {
            case START:
            default:
                return View.TEXT_ALIGNMENT_VIEW_START;

            case CENTER:
                return View.TEXT_ALIGNMENT_CENTER;

            case END:
                return View.TEXT_ALIGNMENT_VIEW_END;
        }
    }
    
    private int resolveColorAttr(Context context, int resId) {
        return resolveColorAttrOrDefault(context, resId, Color.TRANSPARENT);
    }

    private int resolveColorAttrOrDefault(Context context, int resId, int defaultColor) {
        int[] attrs = new int[]{resId};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        // The finally block recycles the TypedArray on both the return and the exception path.
        try {
            return ta.getColor(0, defaultColor);
        } finally {
            ta.recycle();
        }
    }
    
	@Override
	public void onClick(View v) {
		// Views without a tag give null, which matches neither branch, so a click on them does
		// nothing.
		final String tag = (String) v.getTag();
		
		// The tag is compared by reference against the same constant objects the constructor
		// stored with setTag.
		if (tag == POSITIVE_TAG) {
			final PositiveClickListener l = builder.positiveListener;
			if (l != null) {
				l.onClick();
			}
			// The listener runs before dismiss, so it still sees the dialog as showing.
			this.dismiss();
		}
		if (tag == NEGATIVE_TAG) {
			final NegativeClickListener l = builder.negativeListener;
			if (l != null) {
				l.onClick();
			}
			this.dismiss();
		}
	}


	@Override
	public void onShow(DialogInterface dialog) {
		if (showListener != null) {
            showListener.onShow(dialog);
        }
	}
	
	/**
	 * Keeps the listener for onShow to forward instead of handing it to AlertDialog.
	 */
	@Override
	public final void setOnShowListener(OnShowListener listener) {
		this.showListener = listener;
	}
	
	/**
	 * Writes straight to the title view, so a title frame hidden at build time for a blank title
	 * stays hidden.
	 */
	@Override
	public final void setTitle(CharSequence title) {
		this.titleView.setText(title);
	}
	
	private CustomDialog(CustomDialogBuilder builder) {
		// The theme wrapper becomes getContext(), so the inflater below and the theme-attribute
		// lookups use this style.
		super(new ContextThemeWrapper(builder.context, R.style.zaarkdialogfragment));

		this.builder = builder;
		
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated with no parent; setView at the end attaches it.
		contentView = inflater.inflate(R.layout.zalteria_custom_dialog, null);
		
		this.setCancelable(builder.cancelable);
		
		this.titleView = (TextView) contentView.findViewById(R.id.title);	
		this.iconView = (ImageView) contentView.findViewById(R.id.icon);	
		this.titleFrame = contentView.findViewById(R.id.titleFrame);
		
		final TextView contentText = (TextView) contentView.findViewById(R.id.content);
		contentText.setText(builder.message);
		contentText.setMovementMethod(new LinkMovementMethod());
		
		// API 17 and above aligns text relative to layout direction; older versions fall back to
		// gravity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    titleView.setTextAlignment(toTextAlignment(builder.gravity));
        } else {
        	titleView.setGravity(toLegacyGravity(builder.gravity));
        }
		
		iconView.setVisibility(View.GONE);
		
		// A whitespace-only title such as "  " trims to length 0 and hides the whole title frame,
		// like null does.
		if (builder.title == null || builder.title.toString().trim().length() == 0) {
			titleFrame.setVisibility(View.GONE);
		} else {
			titleView.setText(builder.title);
		}	
		
		// The button row is hidden only when both texts are null; otherwise each button is shown
		// or hidden on its own below.
		if (builder.positiveText == null && builder.negativeText == null) {
			contentView.findViewById(R.id.buttonFrame).setVisibility(View.GONE);
		} else {
			contentView.findViewById(R.id.buttonFrame).setVisibility(View.VISIBLE);
			
		positiveButton = contentView.findViewById(R.id.buttonPositive);	
		// The layout must give each button a FrameLayout whose first child is a TextView, or these
		// casts throw ClassCastException.
		if (builder.positiveText != null) {
			
			((TextView) ((FrameLayout) positiveButton).getChildAt(0)).setText(builder.positiveText);
			// The tag is what onClick uses to tell the two buttons apart.
			positiveButton.setTag(POSITIVE_TAG);
			positiveButton.setOnClickListener(this);
		} else {
			positiveButton.setVisibility(View.GONE);
		}
		
		negativeButton = contentView.findViewById(R.id.buttonNegative);
		if (builder.negativeText != null) {	
			((TextView) ((FrameLayout) negativeButton).getChildAt(0)).setText(builder.negativeText);
			negativeButton.setTag(NEGATIVE_TAG);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setOnClickListener(this);
		} else {
			negativeButton.setVisibility(View.GONE);
		}
		
		}
		
		// Must run before show() for the inflated content to replace AlertDialog's default body.
		setView(contentView);
	    // API 10 and below.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
	        // Old platforms get a light background, so the texts are drawn in black
	        setInverseBackgroundForced(true);
	        titleView.setTextColor(0xFF000000);
	        contentText.setTextColor(0xFF000000);
	    }
	}
}
