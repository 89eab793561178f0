package com.belbelio.android.stickylist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for a StickyHeadersAdapter. The first row of each section shows the section header
 * above itself, and the header of the topmost visible section stays drawn at the top edge until
 * the next section's header pushes it out. Any other adapter is shown as in a plain ListView.
 */
public class ZalteriaHeadersListView extends ListView {

    private StickyHeadersAdapter mStickyAdapter;
    /** The pinned header, rebound on each draw; it is drawn, never attached. */
    private View mPinnedHeader;

    public ZalteriaHeadersListView(Context context) {
        super(context);
    }

    public ZalteriaHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZalteriaHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mPinnedHeader = null;
        if (adapter instanceof StickyHeadersAdapter) {
            mStickyAdapter = (StickyHeadersAdapter) adapter;
            super.setAdapter(new SectionAdapter(mStickyAdapter));
        } else {
            mStickyAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mStickyAdapter == null || getChildCount() == 0) {
            return;
        }
        int count = mStickyAdapter.getCount();
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (first < 0 || first >= count) {
            return;
        }
        long headerId = mStickyAdapter.getHeaderId(first);
        mPinnedHeader = mStickyAdapter.getHeaderView(first, mPinnedHeader, this);
        if (mPinnedHeader == null) {
            return;
        }
        if (mPinnedHeader.getLayoutParams() == null) {
            mPinnedHeader.setLayoutParams(generateDefaultLayoutParams());
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mPinnedHeader.getMeasuredHeight();
        mPinnedHeader.layout(0, 0, width, height);

        // The first visible row of the next section carries that section's header; once it
        // reaches the pinned header it pushes it up.
        int top = getPaddingTop();
        for (int i = 1; i < getChildCount() && first + i < count; i++) {
            if (mStickyAdapter.getHeaderId(first + i) != headerId) {
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }

        int save = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width,
                getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        mPinnedHeader.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Shows the wrapped adapter's rows one for one, each in a SectionRow that adds the section
     * header when the row starts a section. Observers, ids and view types are the wrapped
     * adapter's own.
     */
    private static final class SectionAdapter implements ListAdapter, Filterable {

        private final StickyHeadersAdapter mAdapter;

        SectionAdapter(StickyHeadersAdapter adapter) {
            mAdapter = adapter;
        }

        private boolean startsSection(int position) {
            return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionRow row = convertView instanceof SectionRow
                    ? (SectionRow) convertView : new SectionRow(parent.getContext());
            row.setItem(mAdapter.getView(position, row.mItem, row));
            if (startsSection(position)) {
                row.setHeader(mAdapter.getHeaderView(position, row.mHeader, row));
            } else if (row.mHeader != null) {
                // Kept for the next time this row starts a section.
                row.mHeader.setVisibility(View.GONE);
            }
            return row;
        }

        @Override
        public Filter getFilter() {
            return mAdapter instanceof Filterable ? ((Filterable) mAdapter).getFilter() : null;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }
    }

    /** A list row: an optional section header above the adapter's own row view. */
    private static final class SectionRow extends LinearLayout {

        View mHeader;
        View mItem;

        SectionRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void setItem(View item) {
            if (item == mItem) {
                return;
            }
            if (mItem != null) {
                removeView(mItem);
            }
            mItem = item;
            addView(item);
        }

        void setHeader(View header) {
            if (header != mHeader) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                mHeader = header;
                addView(header, 0);
            }
            header.setVisibility(View.VISIBLE);
        }
    }
}
