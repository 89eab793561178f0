package com.belbelio.android.widget.google.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.belbelio.android.ui.fragments.MsgContactSelectionFragment.KeyPadHideListener;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.google.chips.b.RecipientChipSpan;
import com.wantok.vtl.R;

import java.util.ArrayList;

/**
 * The "To" field of the new-message screens. Recipients show as chips (RecipientChipSpan) ahead
 * of the text being typed, which is the search for the contact list below. Contacts picked in that
 * list come in through addRecipient/removeRecipient. In SMS mode a typed phone number also becomes
 * a chip, once a comma, semicolon or Enter follows it, the keyboard is put away or the field loses
 * focus. Deleting into a chip removes the whole chip; the listener hears of every change the user
 * makes here.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

	private KeyPadHideListener mListener;
	private boolean mSmsMode = false;
	/** Every chip in the field, in text order. */
	private final ArrayList<RecipientChipSpan> mChips = new ArrayList<RecipientChipSpan>();
	/** The chips made from typed numbers, a subset of mChips. */
	private final ArrayList<RecipientChipSpan> mTypedChips = new ArrayList<RecipientChipSpan>();
	/** Set while this class changes the text, so the watcher leaves those changes alone. */
	private boolean mInternalChange = false;
	private String mLastQuery = "";

	public RecipientEditTextView(Context context) {
		this(context, null);
	}

	public RecipientEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new RecipientTextWatcher());
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					return commitTypedNumber();
				}
				return false;
			}
		});
	}

	public void setOnHideListener(KeyPadHideListener listener) {
		mListener = listener;
	}

	/**
	 * Lets typed phone numbers become recipients (the SMS screens); otherwise typed text only
	 * searches.
	 */
	public void enableSmsMode() {
		mSmsMode = true;
	}

	/**
	 * Adds a chip for a contact's number picked outside the field. The typed search text is
	 * replaced by the chip. A number already in the field for the same contact is not added twice.
	 */
	public void addRecipient(String displayName, String number, long contactId) {
		if (TextUtils.isEmpty(number) || findChip(number, contactId) != null) {
			return;
		}
		String label = TextUtils.isEmpty(displayName) ? number : displayName;
		appendChip(RecipientEntry.fromContact(label, number, true, contactId), label);
	}

	/**
	 * Removes the chip of that number and contact, when there is one. The listener is not told:
	 * the caller made the change.
	 */
	public void removeRecipient(String number, long contactId) {
		RecipientChipSpan chip = findChip(number, contactId);
		if (chip != null) {
			removeChip(chip);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			commitTypedNumber();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The back key that puts the keyboard away ends the typing too.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			commitTypedNumber();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	private RecipientChipSpan findChip(String number, long contactId) {
		for (RecipientChipSpan chip : mChips) {
			if (chip.getContactId() == contactId && TextUtils.equals(chip.getValue(), number)) {
				return chip;
			}
		}
		return null;
	}

	/**
	 * Where the typed text starts: after the last chip and the space that follows it.
	 */
	private int getQueryStart(Editable text) {
		int start = 0;
		for (RecipientChipSpan chip : mChips) {
			start = Math.max(start, text.getSpanEnd(chip));
		}
		while (start < text.length() && text.charAt(start) == ' ') {
			start++;
		}
		return start;
	}

	/**
	 * The typed text without separators around it.
	 */
	private String getQuery() {
		Editable text = getText();
		return text.subSequence(getQueryStart(text), text.length()).toString()
				.replaceAll("^[\\s,;]+|[\\s,;]+$", "");
	}

	/**
	 * In SMS mode, turns the typed text into a chip when it is a phone number. Returns whether it
	 * did.
	 */
	private boolean commitTypedNumber() {
		if (!mSmsMode) {
			return false;
		}
		String number = PhoneNumberUtils.stripSeparators(getQuery());
		if (!VykeUtils.isValidPhoneNumber(number) || findChip(number, RecipientEntry.NO_ID) != null) {
			return false;
		}
		RecipientChipSpan chip = appendChip(RecipientEntry.fromPhoneNumber(number, true), number);
		mTypedChips.add(chip);
		if (mListener != null) {
			mListener.addedEnteredNumber(number);
			mListener.updateList();
		}
		return true;
	}

	/**
	 * Replaces the typed text with a chip for the entry, followed by a space, and reports the now
	 * empty search.
	 */
	private RecipientChipSpan appendChip(RecipientEntry entry, String label) {
		label = label.trim();
		String chipText = label + ",";
		RecipientChipSpan chip = new RecipientChipSpan(createChipDrawable(label), entry);
		chip.setText(chipText);
		Editable text = getText();
		int start = getQueryStart(text);
		mInternalChange = true;
		text.replace(start, text.length(), chipText + " ");
		text.setSpan(chip, start, start + chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mInternalChange = false;
		mChips.add(chip);
		setSelection(text.length());
		reportQuery();
		return chip;
	}

	private void removeChip(RecipientChipSpan chip) {
		Editable text = getText();
		int start = text.getSpanStart(chip);
		int end = text.getSpanEnd(chip);
		mInternalChange = true;
		text.removeSpan(chip);
		if (start >= 0) {
			// The space after the chip goes with it.
			if (end < text.length() && text.charAt(end) == ' ') {
				end++;
			}
			text.delete(start, end);
		}
		mInternalChange = false;
		mChips.remove(chip);
		mTypedChips.remove(chip);
	}

	private void reportQuery() {
		String query = getQuery();
		if (!query.equals(mLastQuery)) {
			mLastQuery = query;
			if (mListener != null) {
				mListener.searchText(query);
			}
		}
	}

	/**
	 * A chip whose text the user has cut into (or deleted entirely) is removed as a whole.
	 */
	private void removeDamagedChips() {
		Editable text = getText();
		boolean removed = false;
		for (RecipientChipSpan chip : new ArrayList<RecipientChipSpan>(mChips)) {
			int start = text.getSpanStart(chip);
			int end = text.getSpanEnd(chip);
			if (start >= 0 && text.subSequence(start, end).toString().equals(chip.getText().toString())) {
				continue;
			}
			boolean typed = mTypedChips.contains(chip);
			removeChip(chip);
			removed = true;
			if (mListener != null) {
				if (typed) {
					mListener.removeEnteredNumber(chip.getValue().toString());
				} else {
					mListener.removeSelectedContact(chip.getContactId());
				}
			}
		}
		if (removed && mListener != null) {
			if (mChips.isEmpty() && text.length() == 0) {
				mListener.removeAll();
			}
			mListener.updateList();
		}
	}

	private Drawable createChipDrawable(String label) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setColor(Color.WHITE);
		int padding = getResources().getDimensionPixelSize(R.dimen.default_cornor_radius) * 2;
		int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * padding;
		CharSequence shown = maxWidth > 0 ? TextUtils.ellipsize(label, paint, maxWidth, TextUtils.TruncateAt.END) : label;
		ChipDrawable drawable = new ChipDrawable(shown.toString(), paint, ThemeManager.getThemeBaseColor(), padding);
		drawable.setBounds(0, 0, (int) Math.ceil(paint.measureText(shown.toString())) + 2 * padding, getLineHeight());
		return drawable;
	}

	private class RecipientTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mInternalChange) {
				return;
			}
			removeDamagedChips();
			int length = s.length();
			if (length > 0) {
				char last = s.charAt(length - 1);
				if ((last == ',' || last == ';' || last == '\n') && commitTypedNumber()) {
					return;
				}
			}
			reportQuery();
		}
	}

	/**
	 * A rounded label in the theme colour, drawn at its bounds.
	 */
	private static class ChipDrawable extends Drawable {

		private final String mLabel;
		private final TextPaint mTextPaint;
		private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int mPadding;

		ChipDrawable(String label, TextPaint textPaint, int color, int padding) {
			mLabel = label;
			mTextPaint = textPaint;
			mBackgroundPaint.setColor(color);
			mPadding = padding;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float radius = bounds.height() / 2f;
			canvas.drawRoundRect(new RectF(bounds), radius, radius, mBackgroundPaint);
			Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
			float baseline = bounds.centerY() - (metrics.ascent + metrics.descent) / 2;
			canvas.drawText(mLabel, bounds.left + mPadding, baseline, mTextPaint);
		}

		@Override
		public void setAlpha(int alpha) {
			mBackgroundPaint.setAlpha(alpha);
			mTextPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			mBackgroundPaint.setColorFilter(colorFilter);
			mTextPaint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
