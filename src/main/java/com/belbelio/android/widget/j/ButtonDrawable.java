/*
 * Produces rounded-rectangle button backgrounds as state lists, building each state's layers from
 * a ShapeBuilder with a base color, a corner pattern and a translucent gradient overlay. The base
 * color comes from the theme or the caller and the corner radius from a dimension resource. The
 * rounded corners come from one of the setCorner methods, which must be called before
 * getStateDrawable or getFlatStateDrawable because the drawables are built at that point. The two
 * getters share the same disabled and pressed states and differ only in the resting enabled state.
 */
package com.belbelio.android.widget.j;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.widget.j.ShapeBuilder.Corner;
import com.wantok.vtl.R;

public class ButtonDrawable {
	private Context context;
	/**
	 * Both constructors replace these initial values, the radius with a dimension resource in
	 * pixels.
	 */
	private int cornerRadius = 3;
	private int color = Color.WHITE;
	private Corner corner = Corner.ALL;
	 
	public ButtonDrawable(Context context) {
		this.context = context;
		cornerRadius = VykeUtils.getResources().getDimensionPixelSize(R.dimen.default_cornor_radius);
		color = ThemeManager.getThemeBaseColor();
	}
	
	public ButtonDrawable(Context context,int baseColor){
		this.context = context;
		cornerRadius = VykeUtils.getResources().getDimensionPixelSize(R.dimen.default_cornor_radius);
		color = baseColor;
	}
	
	/**
	 * Light grey base under a top-to-bottom gradient from fully transparent to the black_10 color,
	 * drawn at ShapeBuilder's default gradient alpha of 50.
	 */
	private Drawable createDisabledDrawable() {
		ShapeBuilder shapeBuilder = new ShapeBuilder(context);
		shapeBuilder.setCornerRadius(cornerRadius);
		shapeBuilder.setColor(VykeUtils.getResources().getColor(R.color.light_grey));
		shapeBuilder.setCorner(corner);
		shapeBuilder.setGradientColors(new int[] {
				0, VykeUtils.getResources().getColor(R.color.black_10)});
		return shapeBuilder.build();
	}

	/**
	 * Both gradient stops are black_10, so the overlay is a uniform darkening drawn at alpha 50
	 * out of 255, roughly a fifth of its own opacity.
	 */
	private Drawable createPressedDrawable() {
		ShapeBuilder shapeBuilder = new ShapeBuilder(context);
		shapeBuilder.setCornerRadius(cornerRadius);
		shapeBuilder.setColor(color);
		shapeBuilder.setCorner(corner);
		shapeBuilder.setGradientColors(new int[] {
				VykeUtils.getResources().getColor(R.color.black_10),VykeUtils.getResources().getColor(R.color.black_10)});
		shapeBuilder.setAlpha(50);
		return shapeBuilder.build();
	}

	/**
	 * Same layers as the pressed state, but the gradient fades from transparent at the top to
	 * black_10 at the bottom.
	 */
	private Drawable createEnabledDrawable() {
		ShapeBuilder shapeBuilder = new ShapeBuilder(context);
		shapeBuilder.setCornerRadius(cornerRadius);
		shapeBuilder.setColor(color);
		shapeBuilder.setCorner(corner);
		shapeBuilder.setGradientColors(new int[] {
				0, VykeUtils.getResources().getColor(R.color.black_10)});
		shapeBuilder.setAlpha(50);
		return shapeBuilder.build();
	}

	/**
	 * buildShape gives only the solid rounded shape, with no gradient layer.
	 */
	private Drawable createFlatDrawable() {
		ShapeBuilder shapeBuilder = new ShapeBuilder(context);
		shapeBuilder.setCornerRadius(cornerRadius);
		shapeBuilder.setColor(color);
		shapeBuilder.setCorner(corner);
		return shapeBuilder.buildShape();
	}
	public Drawable getStateDrawable() {
		// The first added entry whose states match wins, so the disabled entry is checked before
		// any focus or press entry. The enabled entry comes last and catches every remaining
		// enabled state.
		StateListDrawable stateDrawable = new StateListDrawable();

		stateDrawable.addState(new int[] { -android.R.attr.state_enabled },
				createDisabledDrawable());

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
	 * Same disabled and pressed entries as getStateDrawable; only the resting enabled state is
	 * flat.
	 */
	public Drawable getFlatStateDrawable() {
		StateListDrawable stateDrawable = new StateListDrawable();

		stateDrawable.addState(new int[] { -android.R.attr.state_enabled },
				createDisabledDrawable());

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
				createFlatDrawable());

		return stateDrawable;
	}
	
	/**
	 * Each setter only changes the corner used by later builds; drawables already returned keep
	 * their corners.
	 */
	public void setCornerNone(){
		this.corner = Corner.NONE;
	}
	
	public void setCornerBottomLeft(){
		this.corner = Corner.BOTTOM_LEFT;
	}
	
	public void setCornerBottom(){
		this.corner = Corner.BOTTOM;
	}
	
	public void setCornerBottomRight(){
		this.corner = Corner.BOTTOM_RIGHT;
	}
	
	public void setCornerLeft(){
		this.corner = Corner.LEFT;
	}
	
	public void setCornerRight(){
		this.corner = Corner.RIGHT;
	}
}
