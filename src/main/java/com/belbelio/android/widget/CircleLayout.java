package com.belbelio.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out evenly on a circle, the first at the top and the rest clockwise. Each
 * child is measured into a square cell of the child size and centred on its point of the circle;
 * the layout wants twice the radius plus one cell each way.
 */
public class CircleLayout extends ViewGroup {

	private int radiusOfCircle;
	private int childSize;

	public CircleLayout(Context context) {
		super(context);
	}

	public void setRadiusOfCircle(int radiusOfCircle) {
		this.radiusOfCircle = radiusOfCircle;
		requestLayout();
	}

	public void setChildSize(int childSize) {
		this.childSize = childSize;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cellSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(cellSpec, cellSpec);
			}
		}
		int size = 2 * radiusOfCircle + childSize;
		setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int centerX = getPaddingLeft() + (r - l - getPaddingLeft() - getPaddingRight()) / 2;
		int centerY = getPaddingTop() + (b - t - getPaddingTop() - getPaddingBottom()) / 2;
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != GONE) {
				count++;
			}
		}
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			double angle = -Math.PI / 2 + 2 * Math.PI * index++ / count;
			int x = centerX + (int) Math.round(radiusOfCircle * Math.cos(angle));
			int y = centerY + (int) Math.round(radiusOfCircle * Math.sin(angle));
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			child.layout(x - width / 2, y - height / 2, x - width / 2 + width, y - height / 2 + height);
		}
	}
}
