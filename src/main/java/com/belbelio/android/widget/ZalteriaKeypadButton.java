/*
 * A dial-pad key that draws its own face instead of its text: symbol and action keys show an icon,
 * digit keys show the digit with letters below it. The two-argument constructor reads the label
 * from android:text into keyText, and the view's own text is cleared. Touches go to a
 * KeyClickListener set with setKeyClickListener, together with a separate view whose background
 * shows the pressed state. A press reports a down event and schedules a long-press check after 500
 * ms; release reports an up event unless the long press already fired.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belbelio.android.contract.ScreenIds;
import com.belbelio.android.util.TypefaceCache;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import java.util.HashMap;

public class ZalteriaKeypadButton extends TextView implements ScreenIds {

	private KeyClickListener listener;
	/**
	 * Gets the pressed and normal backgrounds and is the view passed to the listener; its Integer
	 * tag decides which keys support long press.
	 */
	private View keyView;
	/**
	 * Created on the constructing thread and used only to run longPressRunnable.
	 */
	Handler handler = new Handler();
	/**
	 * True from down until up or cancel; it shifts the face down 2 px or adds a ring, depending on
	 * the theme.
	 */
	private boolean pressed = false;
	/**
	 * Set by longPressRunnable so the next up skips the click report; cleared on up and cancel.
	 */
	private boolean longClickFired = false;

	private Paint smallFont;
	private Paint largerFont;
	private String keyText;
	private Paint paintIcon;
	private Paint transparentCircleFont;
	/**
	 * Localised action-key labels, set only by the two-argument constructor; a keyText matching
	 * one of them, or # or *, is drawn as an icon.
	 */
	private String addLabel;
	private String callLabel;
	private String cancelLabel;

	public ZalteriaKeypadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public ZalteriaKeypadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		addLabel = VykeUtils.getString(R.string.DIALPAD_KEYBOARD_add);
		callLabel = VykeUtils.getString(R.string.DIALPAD_KEYBOARD_call);
		cancelLabel = VykeUtils.getString(R.string.COMMON_cancel);
		// A plain label is kept as is; any other text is read as a resource reference, an @
		// followed by decimal digits, with the @ stripped and the number looked up as a string id.
		if (attrs.getAttributeCount() > 0) {
			String text = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android", "text");
			if (!TextUtils.isEmpty(text)) {
				if (text.equalsIgnoreCase("#") || text.equalsIgnoreCase("*") ||
						text.equalsIgnoreCase(addLabel) || text.equalsIgnoreCase(callLabel) ||
						text.equalsIgnoreCase(cancelLabel) ) {
					keyText = text;
				} else {
					int key = Integer.parseInt(text.replace("@", ""));
					if (key != -1) {
						keyText = VykeUtils.getString(key);
					}
				}
			}

		}
		initPaints(context);
	}

	public ZalteriaKeypadButton(Context context) {
		super(context, null);
		initPaints(context);
	}

	/**
	 * Rebuilt on each call and keyed by the localised digit strings, so keyText must equal one of
	 * them to get letters. Zero maps to the DIALPAD_KEYBOARD_plus string and one to an empty
	 * string; other keys, such as labels, get null. Empty and null both mean nothing is drawn
	 * below the digit.
	 */
	private String getLetters(final String numberKey) {
		HashMap<String, String> digitMap = new HashMap<String, String>();
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_zero), getString(R.string.DIALPAD_KEYBOARD_plus));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_two), getString(R.string.DIALPAD_KEYBOARD_alphabet_abc));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_three), getString(R.string.DIALPAD_KEYBOARD_alphabet_def));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_four), getString(R.string.DIALPAD_KEYBOARD_alphabet_ghi));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_five), getString(R.string.DIALPAD_KEYBOARD_alphabet_jkl));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_six), getString(R.string.DIALPAD_KEYBOARD_alphabet_mno));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_seven), getString(R.string.DIALPAD_KEYBOARD_alphabet_pqrs));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_eight), getString(R.string.DIALPAD_KEYBOARD_alphabet_tuv));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_nine), getString(R.string.DIALPAD_KEYBOARD_alphabet_wxyz));
		digitMap.put(getString(R.string.DIALPAD_KEYBOARD_digit_one), "");

		return digitMap.get(numberKey);
	}

	private String getString(int key) {
		return VykeUtils.getString(key);
	}

	/**
	 * Sets up the paints for digits, letters, icon tint and the pressed ring. The text sizes set
	 * here are replaced in onDraw by sizes taken from the view height.
	 */
	private void initPaints(final Context context) {
		smallFont = new Paint();
		smallFont.setColor(VykeUtils.getResources().getColor(
				R.color.dialpad_keyboard_digit_color));
		smallFont.setAntiAlias(true);
		smallFont.setTextSize(VykeUtils.getResources()
				.getDimensionPixelSize(R.dimen.dialpad_keyboard_digit_textsize));
		smallFont.setStyle(Paint.Style.FILL);
		smallFont.setTextAlign(Paint.Align.CENTER);
		smallFont.setTypeface(TypefaceCache.getItalicTypeface());

		paintIcon = new Paint();
		int colorI = getResources().getColor(R.color.dialpad_keyboard_digit_color);
		// SRC_IN recolours every visible icon pixel to the digit colour while keeping its alpha.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(colorI,
				PorterDuff.Mode.SRC_IN);
		paintIcon.setColorFilter(filter);

		largerFont = new Paint();
		largerFont.setColor(VykeUtils.getResources().getColor(
				R.color.dialpad_keyboard_alphabet_color));
		largerFont.setAntiAlias(true);
		largerFont.setTextSize(VykeUtils.getResources().getDimensionPixelSize(
				R.dimen.dialpad_keyboard_alphabet_textsize));
		largerFont.setStyle(Paint.Style.FILL);
		largerFont.setTextAlign(Paint.Align.CENTER);
		largerFont.setTypeface(TypefaceCache.getItalicTypeface());
        largerFont.setFakeBoldText(true);

		transparentCircleFont = new Paint();
		transparentCircleFont.setColor(VykeUtils.getResources().getColor(
				R.color.menu_list_item_bg_pressed_color));
		transparentCircleFont.setAntiAlias(true);
		transparentCircleFont.setStyle(Paint.Style.STROKE);
		transparentCircleFont.setTextAlign(Paint.Align.CENTER);
		// The 5 px outline drawn around a pressed key on the alternate theme.
		transparentCircleFont.setStrokeWidth(5);

		// Clears the inherited text so TextView draws nothing under the custom face; keyText keeps
		// the real label.
		setText("");
	}

	public void setKeyClickListener(View view, KeyClickListener listener) {
		this.keyView = view;
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// These hold the full width and height; the centre is found by halving them where used.
		final int cenX = getWidth();
		final int cenY = getHeight();

		// A key with no label falls through to the digit branch and draws empty text.
		if (keyText == null) {
			keyText = "";
		}

		if (keyText.equalsIgnoreCase("#") || keyText.equalsIgnoreCase("*") ||
				keyText.equalsIgnoreCase(addLabel) || keyText.equalsIgnoreCase(callLabel) ||
				keyText.equalsIgnoreCase(cancelLabel) ) {

			Bitmap icon = null;
			if (keyText.equalsIgnoreCase("#")) {
				icon = BitmapFactory.decodeResource(
						VykeUtils.getResources(),
						R.drawable.dialpad_keyboard_hash);
			} else if (keyText.trim().equalsIgnoreCase("*")) {
				icon = BitmapFactory.decodeResource(
						VykeUtils.getResources(),
						R.drawable.dialpad_keyboard_star);
			} else if(keyText.trim().equalsIgnoreCase(addLabel)) {
				icon = BitmapFactory.decodeResource(VykeUtils.getResources(),
						R.drawable.dialpad_keyboard_add_contact_icon);
			} else if(keyText.trim().equalsIgnoreCase(callLabel)) {
				icon = BitmapFactory.decodeResource(VykeUtils.getResources(),
						R.drawable.dialpad_keyboard_call_button);
			} else if(keyText.trim().equalsIgnoreCase(cancelLabel)) {
				icon = BitmapFactory.decodeResource(VykeUtils.getResources(),
						R.drawable.dialpad_keyboard_backspace);
			}
			
			// Icons are centred; when pressed on the default theme they drop 2 px to look pushed
			// in.
			if (icon != null) {
				canvas.drawBitmap(
						icon,
						getWidth() / 2 - (icon.getWidth() / 2),
						(pressed && !VykeUtils.isAlternateTheme()) ? (getHeight() / 2 + 2) - icon.getHeight() / 2
								: getHeight() / 2 - icon.getHeight() / 2,
						paintIcon);
			}
			
			// The call icon is drawn again in the same place with the caller icon colour, so that
			// tint is the one that shows.
			if(keyText.trim().equalsIgnoreCase(callLabel)) {
				Paint whiteColorPaint = new Paint();
				int whiteColorI = getResources().getColor(R.color.dialpad_keyboard_caller_icon_color);
				PorterDuffColorFilter filter = new PorterDuffColorFilter(whiteColorI,
						PorterDuff.Mode.SRC_IN);
				whiteColorPaint.setColorFilter(filter);
				canvas.drawBitmap(
						icon,
						getWidth() / 2 - (icon.getWidth() / 2),
						(pressed && !VykeUtils.isAlternateTheme()) ? (getHeight() / 2 + 2) - icon.getHeight() / 2
								: getHeight() / 2 - icon.getHeight() / 2,
						whiteColorPaint);
			}

		} else {

			// The digit uses 45% of the height, rounded: a 100 px key gets 45.5 truncated to 45
			// px, with the baseline at 58 px.
			int smallFontSize = (int) (cenY * 0.45f + 0.5f);
			smallFont.setTextSize(smallFontSize);
			final float y = (float) (cenY * 0.58);

			final String number = keyText;
			canvas.drawText(number, cenX / 2,
					(pressed && !VykeUtils.isAlternateTheme()) ? y + 2 : y, smallFont);

			final String alphabets = getLetters(keyText);

			if (!TextUtils.isEmpty(alphabets)) {
				int textSize;
				final float followingY;
				// Letters use 18% of the height with the baseline at 66% plus that size: on a 100
				// px key, 18 px at 84 px. The plus sign is larger, 35 px at 66 + 25 = 91 px.
				if (!"+".equalsIgnoreCase(alphabets)) {
					textSize = (int) (cenY * 0.18f);
					followingY = (float) (cenY * .66 + textSize);
				} else {
					textSize = (int) (cenY * .35f);
					followingY = (float) (cenY * .66 + (textSize - 10));
				}
				largerFont.setTextSize(textSize);
				canvas.drawText(alphabets, cenX / 2,
						(pressed && !VykeUtils.isAlternateTheme()) ? followingY + 2 : followingY,
						largerFont);

			}
		}

		// On the alternate theme the pressed feedback is this ring instead of the 2 px shift; the
		// call key gets no ring.
		if (pressed && VykeUtils.isAlternateTheme() && !keyText.equalsIgnoreCase(callLabel)) {
			canvas.drawCircle(cenX / 2, cenY / 2, cenY / 2 - 2,
					transparentCircleFont);
		}
	}

	/**
	 * Always returns true, so the key keeps the whole gesture; without both a listener and a key
	 * view, touches change nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			if (keyView != null && listener != null) {				
				pressed = true;
				if(!keyText.trim().equalsIgnoreCase(callLabel)) {
					keyView.setBackgroundResource(R.drawable.btn_dialpad_pressed);
				}			
				// The down is reported at once with actionUp false; the matching up report comes
				// on release.
				listener.onZarkKeyclick(keyView, false);
				// If the finger lifts or the gesture is cancelled within 500 ms, the check is
				// removed before it runs.
				handler.postDelayed(longPressRunnable, 500);

				invalidate();
			}

		} else if (action == MotionEvent.ACTION_UP) {
			if (keyView != null && listener != null) {				
				pressed = false;
				if(!keyText.trim().equalsIgnoreCase(callLabel)) {
					keyView.setBackgroundResource(R.drawable.btn_dialpad_normal);
				}	
				handler.removeCallbacks(longPressRunnable);
				// A fired long press replaces the normal release report.
				if (!longClickFired) {
					listener.onZarkKeyclick(keyView, true);
				}
				longClickFired = false;

				invalidate();
			}

		} else if (action == MotionEvent.ACTION_CANCEL) {
			// Cancel restores the normal background without reporting an up event.
			if (keyView != null && listener != null) {
				pressed = false;
				if(!keyText.trim().equalsIgnoreCase(callLabel)) {
					keyView.setBackgroundResource(R.drawable.btn_dialpad_normal);
				}
				handler.removeCallbacks(longPressRunnable);
				longClickFired = false;

				invalidate();
			}

		}
		return true;
	}

	/**
	 * Only keys whose view tag is the Integer 0 or 12 get a long press; for other keys this does
	 * nothing, and the release is reported as usual.
	 */
	Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (longClickFired) {
				return;
			}
			if (keyView.getTag() instanceof Integer) {
				switch ((Integer) keyView.getTag()) {
				case 0:
					longClickFired = true;
					listener.onZalteriaLongClick(keyView);
					break;

				case 12:
					longClickFired = true;
					listener.onZalteriaLongClick(keyView);
					break;

				}
			}

		}
	};

	/**
	 * onZarkKeyclick gets false on touch down and true on a release that was not a long press.
	 */
	public static interface KeyClickListener {
		public void onZarkKeyclick(View view, boolean actionUp);

		public void onZalteriaLongClick(View view);

	}

}
