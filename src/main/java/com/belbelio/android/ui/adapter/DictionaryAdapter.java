/*
 * Serves a fixed index of 27 labels, "#" then A to Z, both as list rows and as fast-scroll
 * sections. It turns a section into a list position by asking the parent sectioned adapter where
 * that label's section starts. Rows are inflated from a static layout with no data bound.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.wantok.vtl.R;

import java.util.Arrays;
import java.util.List;

public class DictionaryAdapter extends ArrayAdapter<String> implements SectionIndexer
{

   private Context mContext;

    private SimpleSectionedListAdapter mParentAdapter;

    public DictionaryAdapter(Context context, int textViewResourceId, SimpleSectionedListAdapter adapter)
    {
        super(context, textViewResourceId);
        this.mContext = context;
        this.mParentAdapter = adapter;
    }

    /**
     * getCount, getItem and getSections all read this one array, so rows and sections line up one
     * to one.
     */
    private static final String[] DICTIONARY_INDEX = new String[]{"#",
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public static List<String> getDictionaryIndex()
    {
        // Arrays.asList gives a fixed-size list backed by the shared static array, so a set on it
        // changes the index for every instance.
        return Arrays.asList(DICTIONARY_INDEX);
    }

    @Override
    public int getCount()
    {
        return DICTIONARY_INDEX.length;
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
        // Out-of-range sections are clamped; for example 30 becomes 26 ("Z") and -1 becomes 0
        // ("#").
        if (sectionIndex >= DICTIONARY_INDEX.length)
            sectionIndex = DICTIONARY_INDEX.length - 1;
        else if (sectionIndex < 0)
            sectionIndex = 0;
        return mParentAdapter.getSectionPosition(DICTIONARY_INDEX[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int i)
    {
        // Every position reports section 0.
        return 0;
    }

    @Override
    public Object[] getSections()
    {
        return DICTIONARY_INDEX;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            view = View.inflate(mContext, R.layout.contacts_dictionary_row, null);
        }

        return view;
    }

    @Override
    public String getItem(int position)
    {
        return DICTIONARY_INDEX[position];
    }
}
