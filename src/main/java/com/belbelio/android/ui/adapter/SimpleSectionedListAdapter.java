package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.wantok.vtl.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a list adapter and puts a title row (layout list_section_header) in front of each
 * section's first row. Positions seen by the list count the title rows; the wrapped adapter
 * keeps its own positions. Title rows are not enabled, so they take no clicks.
 */
public class SimpleSectionedListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ListAdapter mBaseAdapter;
    private Section[] mSections = new Section[0];

    /**
     * A section starts at firstPosition of the wrapped adapter. Sections sharing a first
     * position get their title rows in the order they were given.
     */
    public static class Section {
        private final int firstPosition;
        private final String title;
        private int sectionPosition;

        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        /** The title row's position in the sectioned list, known once setSections has run. */
        public int getSectionPosition() {
            return sectionPosition;
        }
    }

    public SimpleSectionedListAdapter(Context context, ListAdapter baseAdapter) {
        mInflater = LayoutInflater.from(context);
        mBaseAdapter = baseAdapter;
        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Sorts the sections by first position and gives each its title row's position: the n-th
     * section (from 0) sits at firstPosition + n.
     */
    public void setSections(Section[] sections) {
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].sectionPosition = sorted[i].firstPosition + i;
        }
        mSections = sorted;
        notifyDataSetChanged();
    }

    /**
     * The title row's position of the first section titled title (case ignored), or -1 when no
     * section has that title, which ListView.setSelection ignores.
     */
    public int getSectionPosition(String title) {
        for (int i = 0, shown = shownSections(); i < shown; i++) {
            if (mSections[i].title.equalsIgnoreCase(title)) {
                return mSections[i].sectionPosition;
            }
        }
        return -1;
    }

    /**
     * How many sections are shown: those starting inside the wrapped adapter's rows, so sections
     * left from an earlier cursor do not outnumber a smaller or reset one.
     */
    private int shownSections() {
        int baseCount = mBaseAdapter.getCount();
        int shown = 0;
        while (shown < mSections.length && mSections[shown].firstPosition < baseCount) {
            shown++;
        }
        return shown;
    }

    private Section sectionAt(int position) {
        for (int i = 0, shown = shownSections(); i < shown; i++) {
            if (mSections[i].sectionPosition == position) {
                return mSections[i];
            }
        }
        return null;
    }

    /** The wrapped adapter's position for a row of the wrapped adapter. */
    private int basePosition(int position) {
        int before = 0;
        for (int shown = shownSections(); before < shown; before++) {
            if (mSections[before].sectionPosition > position) {
                break;
            }
        }
        return position - before;
    }

    @Override
    public int getCount() {
        return mBaseAdapter.getCount() + shownSections();
    }

    @Override
    public Object getItem(int position) {
        Section section = sectionAt(position);
        return section != null ? section : mBaseAdapter.getItem(basePosition(position));
    }

    @Override
    public long getItemId(int position) {
        Section section = sectionAt(position);
        // Title rows count down from Integer.MAX_VALUE, clear of the wrapped adapter's row ids.
        return section != null ? Integer.MAX_VALUE - position
                : mBaseAdapter.getItemId(basePosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return mBaseAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + 1;
    }

    /** Title rows take the type after the wrapped adapter's own types. */
    @Override
    public int getItemViewType(int position) {
        return sectionAt(position) != null ? mBaseAdapter.getViewTypeCount()
                : mBaseAdapter.getItemViewType(basePosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return sectionAt(position) == null && mBaseAdapter.isEnabled(basePosition(position));
    }

    @Override
    public boolean isEmpty() {
        return mBaseAdapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = sectionAt(position);
        if (section == null) {
            return mBaseAdapter.getView(basePosition(position), convertView, parent);
        }
        TextView titleView = (TextView) convertView;
        if (titleView == null) {
            titleView = (TextView) mInflater.inflate(R.layout.list_section_header, parent, false);
        }
        titleView.setText(section.title);
        return titleView;
    }
}
