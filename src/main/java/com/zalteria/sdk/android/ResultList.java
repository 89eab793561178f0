/*
 * Generic accessor for results of type P, singly or as lists by count or range.
 */
package com.zalteria.sdk.android;

import java.util.ArrayList;

public interface ResultList<P> {

    public P get();

    public ArrayList<P> getList(int count);

    public ArrayList<P> getList();

    public ArrayList<P> getList(int start, int count);

}
