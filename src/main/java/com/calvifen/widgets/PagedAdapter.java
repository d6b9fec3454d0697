package com.calvifen.widgets;

import android.widget.BaseAdapter;

/**
 * Supplies the pages of a PagedView: one view per position, made or rebound in getView (the view
 * passed back in is one the PagedView no longer shows, or null). notifyDataSetChanged makes the
 * PagedView rebind the pages it shows.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
