/*
 * Targets a whole visible row of a ListView, found by list id and visible index, with geometry
 * read live from the row view in window coordinates. Every getter dereferences the row, so the row
 * must be on screen when the target is built or refreshed.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

public class ListViewTarget implements Target {


    private View mView = null;

    private Activity mActivity = null;
    private Integer mListViewId = null;
    private Integer visiblePosition = null;
    private ListView mListView = null;
    public ListViewTarget(int listViewId, int position, Activity activity) {

        mActivity = activity;
        mListViewId = listViewId;
        visiblePosition = position;
        mListView = mActivity.findViewById(mListViewId);
        // The given position counts from the first visible row, which is child 0. If no child
        // exists there, mView is null and later calls throw.
        mView = mListView.getChildAt(visiblePosition);
    }

    @Override
    public void refreshTarget() {
        if (mActivity != null && mListViewId != null && visiblePosition != null) {
            mListView = mActivity.findViewById(mListViewId);
            // The lookup is repeated so the target follows whichever row now sits at this visible
            // index.
            mView = mListView.getChildAt(visiblePosition);
        }
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        // A row at window location (0, 400) sized 1080x120 gives centre (540, 460).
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
        // The right and bottom edges are location plus size, matching what getWidth and getHeight
        // report.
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

}
