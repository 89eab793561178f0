/*
 * A ListView that draws the section titles of a SectionIndexer adapter as a column of letters and
 * turns touches into jumps to the matching list position. setAdapter caches the titles. onDraw
 * splits the padded height into equal slots and stores the slot size in sectionHeight.
 * onTouchEvent divides the touch y by that size to get a section index, asks the adapter for its
 * list position, tells the listener, then selects that row. onDraw needs an indexer adapter set
 * first.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.belbelio.android.util.TypefaceCache;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

public class FastSearchListView extends ListView {
	private float indexWidth = 20;	
	private Paint paint;
	private String[] sectionTitles;
	private int sectionHeight;
	public OnSectionMoveListener sectionListener;

	
	public interface OnSectionMoveListener {
		
		public void onMove(int pos);
		
	}

	public FastSearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public FastSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}


	public FastSearchListView(Context context, String keyList) {
		super(context);
		initPaint();
	}
	
	private void initPaint(){
		
		paint = new Paint();		
		paint.setColor(VykeUtils.getResources().getColor(R.color.section_indexer_color));
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);		
		paint.setTypeface(TypefaceCache.getBoldTypeface());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Text size is half the view width; with CENTER alignment, a width of 40 gives size 20 and
		// x = 40 - 10 - 2 = 28, a column near the right edge.
		paint.setTextSize(this.getWidth()/2);
		// Integer division, for example height 1000 with padding 20 top and 20 bottom and 26
		// titles gives (1000-20-20-10)/26 = 36, so the first baseline sits at 20+36 = 56.
		sectionHeight = (this.getHeight()-this.getPaddingTop()-this.getPaddingBottom()-10) / sectionTitles.length;
		for (int i = 0; i < sectionTitles.length; i++) {			
			canvas.drawText(sectionTitles[i].toUpperCase(), (this.getWidth()- paint.getTextSize()/2) - 2, (this.getPaddingTop()+sectionHeight * (i + 1)), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:{
				// Here the raw y is used without padding: y = 100 with a slot of 36 gives section
				// 2.
				int sectionPos = (int) Math.floor((event.getY()) / sectionHeight);
				int listPos = ((SectionIndexer) this.getAdapter()).getPositionForSection(sectionPos);
				if(sectionListener!=null){
					sectionListener.onMove(listPos);
				}				
				setSelection(listPos);
			}break;
			
			case MotionEvent.ACTION_DOWN:{
				// On down, both paddings are subtracted from y before dividing: y = 100 with 20+20
				// padding and a slot of 36 gives section 1.
				int sectionPos = (int) Math.floor((event.getY()-this.getPaddingTop()-this.getPaddingBottom()) / sectionHeight);
				int listPos = ((SectionIndexer) this.getAdapter()).getPositionForSection(sectionPos);
				
				if(sectionListener!=null){
					sectionListener.onMove(listPos);
				}				
				setSelection(listPos);
			}break;			
		}
		// Every touch is consumed and super.onTouchEvent is never called, so ListView's own
		// scrolling and item clicks do not run from here.
		return true;
	}
	
	public void setListSeectionListoner(OnSectionMoveListener list){
		sectionListener = list;
	}
	
    @Override
    public void setAdapter(ListAdapter adapter) {
    	super.setAdapter(adapter);
    	if (adapter instanceof SectionIndexer) {
    		// The cast requires getSections to return a String array; an adapter that is not an
    		// indexer leaves the earlier titles in place.
    		sectionTitles = (String[]) ((SectionIndexer) adapter).getSections();
    	}
    }

}
