/*
 * Collects a color, corner radius, corner pattern, gradient colors and alpha through setters, then
 * turns them into drawables. buildShape makes a solid anti-aliased rounded rectangle,
 * buildGradient makes a translucent top-to-bottom gradient with the same corners, and build stacks
 * the gradient over the shape. Each build call reads the current settings, so the setters must run
 * first.
 */
package com.belbelio.android.widget.j;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ThemeManager;
import com.wantok.vtl.R;

public class ShapeBuilder{
	private Context context;
	private int cornerRadius = 5;
	private int[] gradientColors = null;
	/**
	 * Applied to the gradient layer only, on a 0 to 255 scale.
	 */
	private int alpha = 50;
	private int color;
	private Corner corner;
	
	protected ShapeBuilder(Context context) {
		this(ThemeManager.getThemeBaseColor(),context);
	}
	
	protected ShapeBuilder(int color , Context context){
		this.color = color;
		this.context = context;
		cornerRadius = VykeUtils.getResources().getDimensionPixelSize(R.dimen.default_cornor_radius);
		this.corner = Corner.ALL;
	}
	public Drawable build() {
		// The layer order puts the gradient over the solid shape.
		Drawable array[] = {buildShape(),buildGradient()};
		return new LayerDrawable(array);
	}
	
	public Drawable buildGradient(){
		GradientDrawable gradientDrawable;
		// Without gradient colors, the overlay fades from fully transparent to white.
		if(gradientColors == null){
			gradientDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
					 0,Color.WHITE});
		} else {
			gradientDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, gradientColors);
		}
		
		gradientDrawable.setCornerRadii(getCornerRadii(corner));
		gradientDrawable.setAlpha(alpha);
		return gradientDrawable;
	}
	
	/**
	 * Returns four x,y radius pairs in the order top-left, top-right, bottom-right, bottom-left,
	 * as RoundRectShape and GradientDrawable expect. For example, with radius 6, LEFT gives
	 * {6,6,0,0,0,0,6,6}, rounding only the two left corners. A null corner throws from the switch.
	 */
	public float[] getCornerRadii(Corner c) {
		float r[];
		
		switch (c) {
		case NONE:
			r = new float[] { 0, 0,0,0,0,0,0,0 };
			break;
			
		case ALL:
			r = new float[] { cornerRadius, cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius };
			break;
			
		case LEFT:
			r = new float[] { cornerRadius, cornerRadius, 0, 0,0,0,cornerRadius,cornerRadius };
			break;
			
		case RIGHT:
			r = new float[] { 0, 0, cornerRadius, cornerRadius,cornerRadius,cornerRadius,0,0 };
			break;
			
		case TOP:
			r = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius,0,0,0,0 };
			break;
			
		case BOTTOM:
			r = new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius,cornerRadius,cornerRadius };
			break;
			
		case TOP_LEFT:
			r = new float[] { cornerRadius,cornerRadius, 0, 0, 0, 0,0,0 };
			break;
		case TOP_RIGHT:
			r = new float[] { 0,0,cornerRadius,cornerRadius, 0, 0,0,0 };
			break;
		case BOTTOM_RIGHT:
			r = new float[] { 0,0,0,0,cornerRadius,cornerRadius, 0, 0 };
			break;
		case BOTTOM_LEFT:
			r = new float[] { 0,0,0,0,0,0,cornerRadius, cornerRadius };
			break;
		// Reached only by an enum constant without its own case, which then gets all corners
		// rounded.
		default:
			r = new float[] { cornerRadius, cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius };
			break;
		}
		
		return r;
	}

	public Drawable buildShape() {

		RoundRectShape roundRectShape = new RoundRectShape(getCornerRadii(corner), null,
				null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);

		shapeDrawable.getPaint().setColor(color);
		shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
		shapeDrawable.getPaint().setAntiAlias(true);
		// setFlags replaces all paint flags with just the anti-alias flag, which setAntiAlias has
		// already set.
		shapeDrawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
		return shapeDrawable;
	}
	
	/**
	 * Radius in pixels; each constructor has already set it from the default dimension resource.
	 */
	public void setCornerRadius(int r){
		cornerRadius = r;
	}
	
	public void setAlpha(int a){
		alpha = a;
	}
	
	public void setGradientColors(int[] c){
		gradientColors = c;
	}
	
	public void setCorner(Corner c){
		corner = c;
	}
	
	public void setColor(int c){
		color = c;
	}
	
	public enum Corner{
		ALL,LEFT,RIGHT,TOP,BOTTOM,TOP_LEFT,TOP_RIGHT,BOTTOM_RIGHT,BOTTOM_LEFT,NONE
	}
}
