/*
 * Targets one child view inside a visible ListView row, found by list id, visible index and child
 * id when constructed and again on refreshTarget. The centre, bounds and size are read from that
 * child on every call, in window coordinates, so they match its current layout rather than a
 * stored snapshot.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

/**
 * ListViewChildTarget indicates that we would like to focus on a child view of a visible row in a list view.
 * Note that：
 * The row must be on screen now，or it will crash or become a null pointer.
 *
 */
public class ListViewChildTarget implements Target {

    private View mView;
    private View mRowView;

    private Activity mActivity = null;
    private Integer mListViewId = null;
    private Integer mVisiblePosition = null;
    private Integer mChildComponentId = null;
    private ListView mListView;
    public ListViewChildTarget(int listViewId, int visiblePosition, int componentId, Activity activity) {

        mListViewId = listViewId;
        mVisiblePosition = visiblePosition;
        mChildComponentId = componentId;
        mActivity = activity;

        mListView = this.mActivity.findViewById(mListViewId);
        // getChildAt counts only visible rows, with index 0 being the first row on screen. An
        // index past the last visible row yields null, and the next line then throws.
        mRowView = mListView.getChildAt(mVisiblePosition);
        mView = mRowView.findViewById(mChildComponentId);
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        // The centre is the window location plus half the size. A child at (40, 300) sized 100x50
        // gives (90, 325).
        int x = location[0] + mView.getWidth() / 2;
        int y = location[1] + mView.getHeight() / 2;
        return new Point(x, y);
    }

    @Override
    public Rect getRect() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        return new Rect(x, y, mView.getWidth() + x, y + mView.getHeight());
    }

    @Override
    public int getWidth() {
        return mView.getWidth();
    }

    @Override
    public int getHeight() {
        return mView.getHeight();
    }

    @Override
    public void refreshTarget() {
        if (mActivity != null && mListViewId != null && mVisiblePosition != null && mChildComponentId != null) {
            mListView = mActivity.findViewById(mListViewId);
            // All three lookups are repeated, so the target picks up whichever row now occupies
            // this visible index and that row's child.
            mRowView = mListView.getChildAt(mVisiblePosition);
            mView = mRowView.findViewById(mChildComponentId);
        }
    }
}
