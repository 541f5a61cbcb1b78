package com.selnotro.cube.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * general for module list elements
 *
 */
public interface ListElement{
    /**
     * get the element view
     */
    public View getViewForListElement(LayoutInflater inflater, Context context, View convertView, ViewGroup parent,
                                      int position);

    /**
     * get a title
     * @return
     */
    public Object getTitle();

    /**
     * Layout id of the element. getViewForListElement may get a recycled convertView from another
     * position, so views must be fully rebound.
     */
    public int getLayoutId();

    /**
     * determine whether to click
     * @return
     */
    public boolean isClickable();

}
