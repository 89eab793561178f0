/*
 * A row view that splits its width into equal cells, one per child, and shows one character of a
 * string in each child. The parent grid calls setItem and setListener during its own layout. On
 * each draw the row copies character i of the item into child i, and a click on a child is
 * forwarded to the listener with that child's character.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class ZalteriaAlphaGridRow extends ViewGroup implements View.OnClickListener {

	private String item = new String();
	private AlphaItemListener listener;

	public interface AlphaItemListener {
		public void onItemClick(String item);
	}

	public ZalteriaAlphaGridRow(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(final View child, final int index, final LayoutParams params) {
		// Children must be ZalteriaAlphaTextView, because draw and layout cast to it. Their clicks
		// are routed to this row.
		child.setOnClickListener(this);
		((ZalteriaTextView) child).setGravity(Gravity.CENTER);
		super.addView(child, index, params);
	}

	/**
	 * Children are drawn first, then the values are updated; setValue invalidates each child, so
	 * new characters show on the following frame.
	 */
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
		final int cc = getChildCount();
		for (int i = 0; i < cc; i++) {
			final ZalteriaAlphaTextView textView = (ZalteriaAlphaTextView) getChildAt(i);
			// If the item is shorter than the child count, the extra children keep whatever value
			// and tag they had before.
			if (item != null && item.length() > i) {
				final String curItem = String.valueOf(item.charAt(i));
				textView.setValue(curItem.toUpperCase());
				// The tag keeps the character's original case while the displayed value is
				// upper-cased; onClick reports the tag.
				textView.setTag(curItem);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		if (listener != null) {
			// The tag is null for a child that was never given a character.
			listener.onItemClick((String) v.getTag());
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int height = b - t;
		final int width = r - l;
		final int cc = getChildCount();
		for (int i = 0; i < cc; i++) {
			final ZalteriaAlphaTextView child = (ZalteriaAlphaTextView) getChildAt(i);
			// Integer division spreads the remainder across cells and makes the last cell end
			// exactly at the width; for example, width 300 with 7 children gives cells 0-42,
			// 42-85, … 257-300.
			final int cellLeft = (i + 0) * width / cc;
			final int cellRight = ((i + 1) * width / cc);
			child.layout(cellLeft, 0, cellRight, height);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int cc = getChildCount();
		for (int i = 0; i < cc; i++) {
			final View child = getChildAt(i);
			final int l = (i + 0) * width / cc;
			final int r = ((i + 1) * width / cc);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), height);
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * No invalidate here; the new item is applied on the next dispatchDraw.
	 */
	public void setItem(String item) {
		this.item = item;
	}

	public void setListener(AlphaItemListener listener) {
		this.listener = listener;
	}

}
