/*
 * Builds button backgrounds with only the bottom-right corner rounded, using a green color
 * resource for the pressed and enabled layers and a flat cancel color for the disabled one.
 * getBottomRightStateDrawable instead delegates to ButtonDrawable. Its result therefore uses the
 * theme base color and ButtonDrawable's darkening layers rather than this class's green and white
 * ones.
 */
package com.belbelio.android.widget.j;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.j.ShapeBuilder.Corner;
import com.wantok.vtl.R;

public class GreenButtonDrawable {
	private Context context;
	private int cornerRadius = 3;
	private int color = Color.WHITE;
	 
	public GreenButtonDrawable(Context context) {
		this.context = context;
		cornerRadius = VykeUtils.getResources().getDimensionPixelSize(R.dimen.default_cornor_radius);
		color = VykeUtils.getColorById(R.color.green_button_color);
		
	}

	
	/**
	 * Both gradient stops are white_10, so the pressed overlay is a uniform lightening at alpha
	 * 50.
	 */
	private Drawable createPressedDrawable() {
		ShapeBuilder shapeBuilder = new ShapeBuilder(context);
		shapeBuilder.setCornerRadius(cornerRadius);
		shapeBuilder.setColor(color);
		shapeBuilder.setCorner(Corner.BOTTOM_RIGHT);
		shapeBuilder.setGradientColors(new int[] {
				VykeUtils.getResources().getColor(R.color.white_10),VykeUtils.getResources().getColor(R.color.white_10)});
		shapeBuilder.setAlpha(50);
		return shapeBuilder.build();
	}

	/**
	 * The gradient fades from transparent at the top to white_10 at the bottom over the green
	 * base.
	 */
	private Drawable createEnabledDrawable() {
		ShapeBuilder shapeBuilder = new ShapeBuilder(context);
		shapeBuilder.setCornerRadius(cornerRadius);
		shapeBuilder.setColor(color);
		shapeBuilder.setCorner(Corner.BOTTOM_RIGHT);
		shapeBuilder.setGradientColors(new int[] {
				0, VykeUtils.getResources().getColor(R.color.white_10)});
		shapeBuilder.setAlpha(50);
		return shapeBuilder.build();
	}
	@Deprecated
	public Drawable getStateDrawable() {
		// The first matching entry wins, so the disabled cancel shape is listed before the focus
		// and press entries, and the enabled entry comes last.
		StateListDrawable stateDrawable = new StateListDrawable();

		stateDrawable.addState(new int[] { -android.R.attr.state_enabled },
				createCancelDrawable());

		stateDrawable.addState(new int[] { android.R.attr.state_focused,
				-android.R.attr.state_pressed }, createPressedDrawable());

		stateDrawable.addState(new int[] { android.R.attr.state_focused,
				android.R.attr.state_pressed }, createPressedDrawable());// When
																			// used
																			// with
																			// Button
																			// view

		stateDrawable.addState(new int[] { -android.R.attr.state_focused,
				android.R.attr.state_pressed }, createPressedDrawable());// When
																			// used
																			// with
																			// button
																			// without
																			// focus
																			// impl.
																			// such
																			// as
																			// imageButton

		stateDrawable.addState(new int[] { android.R.attr.state_enabled },
				createEnabledDrawable());

		return stateDrawable;
	}
	
	/**
	 * A new ButtonDrawable is built on each call. setCornerBottomRight must run before
	 * getStateDrawable because the corner is read while the layers are built.
	 */
	public Drawable getBottomRightStateDrawable(){
		ButtonDrawable buttonDrawable = new ButtonDrawable(context);
		buttonDrawable.setCornerBottomRight();
		return buttonDrawable.getStateDrawable();
	}

	/**
	 * A single solid shape with no gradient, tinted with the cancel button color.
	 */
	private Drawable createCancelDrawable() {
		ShapeBuilder shapeBuilder = new ShapeBuilder(context);
		shapeBuilder.setCornerRadius(cornerRadius);
		shapeBuilder.setColor(VykeUtils.getResources().getColor(R.color.cancel_button_color));
		shapeBuilder.setCorner(Corner.BOTTOM_RIGHT);
		return shapeBuilder.buildShape();
	}

	
}
