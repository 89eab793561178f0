package com.belbelio.android.widget;

import androidx.core.view.MotionEventCompat;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belbelio.android.util.ReflectionUtils;

import java.lang.reflect.Method;

/**
 * An extension of ZalteriaEditText that shrinks its text size to fit its width, down to half
 * of the initial text size, and keeps the soft keyboard hidden.
 */
@SuppressWarnings("unused")
public class KeypadlessAutoResizeableKeypad extends ZalteriaEditText {

	private float maxTextSize;
	private float minTextSize;
	private Context context;
	private TextPaint paint;
	private Rect hitRect = new Rect();
	private PasteListener pasteListener;
	
	/**
	 * Looked up once for all instances. When null, the keyboard is hidden directly instead.
	 */
	private static final Method SHOW_SOFT_INPUT_ON_FOCUS_METHOD =
			ReflectionUtils.findMethod(EditText.class, "setShowSoftInputOnFocus", boolean.class);

	public KeypadlessAutoResizeableKeypad(Context context) {
		super(context);
		this.context = context;
		applyTypefaceStyle();
	}
	
	public KeypadlessAutoResizeableKeypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyTypefaceStyle();
	}

	public KeypadlessAutoResizeableKeypad(Context context, AttributeSet as, int defStyle) {
		super(context, as, defStyle);
		this.context = context;
		applyTypefaceStyle();
	}
	
	private void applyTypefaceStyle(){
		paint = new TextPaint(this.getPaint());
		// The size at construction is the upper bound and half of it the lower, e.g. 40 px gives
		// 20 px.
		maxTextSize = getTextSize();
		minTextSize = maxTextSize/2;
		setSingleLine(true);

		synchronized (this) {
			setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			setFocusableInTouchMode(true);
		}
		
		// Keeps the soft keyboard from opening on focus. The cursor is then placed after any
		// existing text.
		setSoftInputShownOnFocus(false);
		
		setSelection(getText().length());
	}
	
	/**
	 * Shrink the text size until the text fits the given width
	 * @param textThis text to measure
	 * @param newWidth width of the view
	 */
	private void shrinkTextToFit(String textThis, int newWidth) {
		// A width of 0, as before the first layout, leaves the size unchanged.
		if (newWidth > 0) {

			// Subtract the padding from the text view's new width
			int availableWidth = newWidth - getPaddingLeft() - getPaddingRight();

			// Store the current text size
			float trySize = maxTextSize;

			// Set the text view's text paint object's text size with the current
			// text size
			paint.setTextSize(trySize);

			// Set the text view's text paint object's type face with the text
			// view's type face
			paint.setTypeface(getTypeface());

			// Loop until the text size equals the text view's minimum text size
			// or the text size no longer exceeds the available width
			while (trySize > minTextSize) {
				// Shrinks one pixel per step from the full size and stops at the first size that
				// fits, e.g. 40, 39, 38 px. It never goes below the minimum.
				if (paint.measureText(textThis) > availableWidth) {

					// Exceeds specified width; subtract a pixel
					if (--trySize <= minTextSize) {
						trySize = minTextSize;
					}

					// Set new text size
					paint.setTextSize(trySize);
				} else {
					break;
				}
			}

			// Text that still does not fit at the minimum size is cut at the start, so its end
			// stays visible.
			if (trySize == minTextSize) {
				setEllipsize(TextUtils.TruncateAt.START);
			} else {
				setEllipsize(null);
			}

			// The paint size is in pixels, so the unit is given; setTextSize otherwise takes sp.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(this)) {
			imm.hideSoftInputFromWindow(getApplicationWindowToken(), 	InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	private void setSoftInputShownOnFocus(boolean show) {
		if (SHOW_SOFT_INPUT_ON_FOCUS_METHOD != null) {
			ReflectionUtils.invokeMethod(SHOW_SOFT_INPUT_ON_FOCUS_METHOD, this, show);
		} else {
			hideKeyboard();
		}
	}
	
	
	/**
	 * Appends the whole of the given text.
	 */
	public final void appendText(CharSequence text) {
		// Appends the whole sequence; a null text throws.
		super.append(text, 0, text.length());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		final int action = MotionEventCompat.getActionMasked(ev);

		/* Get a rectangle in screen coordinate for the editor. */
		int[] location = new int[2];
		getLocationOnScreen(location);
		hitRect.left = location[0];
		hitRect.top = location[1];
		hitRect.right = location[0] + getWidth();
		hitRect.bottom = location[1] + getHeight();

		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			/* Check to see if the touch event occurred outside of this view. */
			if (!hitRect.contains(x, y)) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onFocusChanged(boolean, int,
	 * android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		hideKeyboard();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.EditText#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		// The text is fitted to the parent's width before that width becomes the measured width,
		// whatever the measure mode.
		shrinkTextToFit(getText().toString(), parentWidth);
		setMeasuredDimension(parentWidth, height);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.EditText#onSelectionChanged(int, int)
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			shrinkTextToFit(getText().toString(), w);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.EditText#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// Refits on every edit. Before layout getWidth() is 0 and nothing changes.
		shrinkTextToFit(text.toString(), getWidth());
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// The paste runs first, so the listener sees the pasted text already in the field.
		boolean consumed = super.onTextContextMenuItem(id);
		switch (id) {
		case android.R.id.paste:
			if (pasteListener != null) {
				pasteListener.onPaste();
			}
		}
		return consumed;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean handled = super.onTouchEvent(event);
		// Runs after the normal handling, so a tap can still place the cursor but leaves no
		// keyboard shown.
		hideKeyboard();
		return handled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.TextView#sendAccessibilityEventUnchecked(android.view.accessibility.AccessibilityEvent
	 * )
	 */
	@Override
	public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
		// Each text change is reduced to a single character so only that one is announced, e.g.
		// "123" to "1234" gives fromIndex 3 with one added, and "1234" to "123" gives fromIndex 3
		// with one removed. Equal counts, such as a replacement, send no event. The index assumes
		// the change was at the end.
		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
			// announce only the last added or removed character
			int addedChars = event.getAddedCount();
			int removedChars = event.getRemovedCount();
			int beforeText = event.getBeforeText().length();

			if (addedChars > removedChars) {
				event.setRemovedCount(0);
				event.setAddedCount(1);
				event.setFromIndex(beforeText);
			} else if (removedChars > addedChars) {
				event.setRemovedCount(1);
				event.setAddedCount(0);
				event.setFromIndex(beforeText - 1);
			} else {
				// nothing added or removed
				return;
			}
		} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
			// focus events are not sent
			return;
		}

		super.sendAccessibilityEventUnchecked(event);
	}

	/**
	 * Sets the listener that is notified on paste.
	 * @param onEditTextActionListener
	 */
	public void setOnEditTextActionListener(PasteListener onEditTextActionListener) {
		pasteListener = onEditTextActionListener;
	}
	
	/**
	 * custom keypad paste action listener
	 * 
	 */
	public interface PasteListener {
		void onPaste();
	}
}
