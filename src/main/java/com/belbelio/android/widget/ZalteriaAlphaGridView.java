/*
 * Lays out ZalteriaAlphaGridRow children stacked from the top, slices the items string across
 * them, and draws dividers: a horizontal line at the bottom of each row and vertical lines at the
 * cell edges of the second row. Row clicks arrive through onItemClick and reach the
 * OnAlphaClickListener only for non-empty characters. setItems zeroes the cached width so the next
 * measure recomputes the row height, then asks for layout and redraw.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.wantok.vtl.R;

/**
 * Grid of ZalteriaAlphaGridRow rows, each a sixth of the height. The characters of items fill the
 * rows in order.
 */
public class ZalteriaAlphaGridView extends ViewGroup implements ZalteriaAlphaGridRow.AlphaItemListener {
    private final Paint dividerPaint = new Paint();
    private OnAlphaClickListener clickListener;
    private String items = null;
    private int lastWidth;
    private int rowHeight = 0;

    public interface OnAlphaClickListener {
        public void onClickAlpha(final String itemClicked);
    }

    public ZalteriaAlphaGridView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        dividerPaint.setColor(getResources().getColor(R.color.divider_one_solid_color));
    }

    @Override
    public void onItemClick(final String item) {
        if (!TextUtils.isEmpty(item) && clickListener != null) {
            clickListener.onClickAlpha(item);
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        // Uses the second row's cells as the template for full-height vertical dividers, so this
        // needs at least two rows; no line is drawn after the last cell.
        final ViewGroup row = (ViewGroup) getChildAt(1);
        final int bottom = getBottom();
        for (int i = 0; i < row.getChildCount() - 1; i++) {
            final float x = row.getChildAt(i).getRight();
            canvas.drawLine(x, 0, x, bottom, dividerPaint);
        }
    }

    @Override
    protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
        final boolean result = super.drawChild(canvas, child, drawingTime);
        // One pixel above the bottom so the line falls inside the child's own last pixel row.
        final float childRectY = (child.getBottom() - 1);
        canvas.drawLine(child.getLeft(), childRectY, child.getRight(), childRectY, dividerPaint);
        return result;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int passedItems = items == null ? 0 : items.length();
        final int cc = getChildCount();
        int rowTop = 0;
        for (int i = 0; i < cc; i++) {
            final ZalteriaAlphaGridRow child = (ZalteriaAlphaGridRow) getChildAt(i);
            // The listener is reassigned on every layout pass, so rows added later are wired up
            // too.
            child.setListener(this);
            if (items != null) {
                // Each row takes as many characters as it has cells; with 5 cells and 12 items,
                // row 0 gets 0-5, row 1 gets 5-10, and row 2's end of 15 is past the string, so it
                // gets 10-12.
                final int rowStart = i * child.getChildCount();
                // Rows that start beyond the string's length receive no new item and keep their
                // previous one.
                if (passedItems > rowStart) {
                    final int rowEnd = (i + 1) * child.getChildCount();
                    child.setItem(items
                            .substring(rowStart, rowEnd > items.length() - 1 ? passedItems : rowEnd));
                }
            }
            child.layout(l, rowTop, r, rowTop + rowHeight);
            rowTop += rowHeight;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // The row height is recomputed only when the width differs from the last measured width;
        // setItems forces this by zeroing lastWidth.
        if (lastWidth == width) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            return;
        }
        // otherwise measure again
        lastWidth = width;
        // Integer division: a height of 605 gives rows of 100, leaving 5 pixels below the sixth
        // row.
        rowHeight = height / 6;
        setMeasuredDimension(width, height);
    }

    public void setItems(final String items) {
        this.items = items;
        lastWidth = 0;
        requestLayout();
        invalidate();
    }

    public void setOnItemClickListener(final OnAlphaClickListener onAlphaItemClickListener) {
        this.clickListener = onAlphaItemClickListener;
    }
}
