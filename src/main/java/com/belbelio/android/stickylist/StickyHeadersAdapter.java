package com.belbelio.android.stickylist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * List adapter whose rows fall into sections. Rows of one section must be next to each other and
 * share a header id; ZalteriaHeadersListView shows a section's header above its first row and keeps
 * the header of the topmost visible section pinned to the top.
 */
public interface StickyHeadersAdapter extends ListAdapter {

    /**
     * The header of the section holding this row. convertView is an earlier header view from this
     * adapter (or null) to rebind.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Equal for all rows of one section, different between neighbouring sections.
     */
    long getHeaderId(int position);
}
