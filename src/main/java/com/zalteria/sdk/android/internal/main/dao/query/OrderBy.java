/*
 * Keeps two lists of column names, one per sort direction, that the protected methods append to
 * one field per call, with no check for duplicates or null.
 */
package com.zalteria.sdk.android.internal.main.dao.query;

import java.util.ArrayList;

public class OrderBy {
    private ArrayList<String> ascendingColumns;
    private ArrayList<String> descendingColumns;

    public OrderBy(){
        ascendingColumns = new ArrayList<>();
        descendingColumns = new ArrayList<>();
    }

    protected void byAscending(String field){
        descendingColumns.add(field);
    }

    protected void byDescending(String field){
        ascendingColumns.add(field);
    }
}
