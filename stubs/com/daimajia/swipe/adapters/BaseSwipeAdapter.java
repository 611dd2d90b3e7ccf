// Stand-in for the unserved library com.daimajia.swipe (AndroidSwipeLayout), written from its callers
// in this app (SwipeBoomarkListViewAdapter): a BaseAdapter whose rows hold a SwipeLayout. A new row
// comes from generateView, every shown row is filled by fillValues; at most one row is open at a
// time, and a recycled row shows closed unless its position is the open one.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private int openPosition = -1;
    private SwipeLayout openLayout;

    /** The id of the SwipeLayout inside the row of this position. */
    public abstract int getSwipeLayoutResourceId(int position);

    /** Builds a new row; it is filled afterwards by fillValues. */
    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        bind(position, v);
        fillValues(position, v);
        return v;
    }

    private void bind(int position, View row) {
        View found = row.findViewById(getSwipeLayoutResourceId(position));
        if (!(found instanceof SwipeLayout)) {
            return;
        }
        final SwipeLayout swipeLayout = (SwipeLayout) found;
        if (!(swipeLayout.getTag(getSwipeLayoutResourceId(position)) instanceof int[])) {
            final int[] boundPosition = new int[1];
            swipeLayout.setTag(getSwipeLayoutResourceId(position), boundPosition);
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    if (openLayout != null && openLayout != layout) {
                        openLayout.close();
                    }
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    openPosition = boundPosition[0];
                    openLayout = layout;
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    if (openLayout == layout) {
                        openPosition = -1;
                        openLayout = null;
                    }
                }
            });
        }
        ((int[]) swipeLayout.getTag(getSwipeLayoutResourceId(position)))[0] = position;
        if (position == openPosition) {
            openLayout = swipeLayout;
            swipeLayout.open(false);
        } else {
            if (openLayout == swipeLayout) {
                openLayout = null;
            }
            swipeLayout.close(false);
        }
    }
}
