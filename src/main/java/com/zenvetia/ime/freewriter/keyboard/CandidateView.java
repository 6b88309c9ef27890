/*
 * Horizontal scroll strip that, while it is dragged, tells its CandidateController which paging
 * buttons to enable, asks it to append more buttons near the end and reports the scroll offset.
 * setService must be called before the first drag, because moves use mController without a null
 * check.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.zenvetia.ppbasicsupport.PPLog;

public class CandidateView extends HorizontalScrollView {

    private static final String TAG = "CandidateView";

    private CandidateController mController;
    public CandidateView(Context context) {
        super(context);
    }

    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setService(CandidateController controller) {
        mController = controller;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PPLog.releaseLog(TAG, "onTouchEvent");
        // A disabled view consumes touches without scrolling.
        if (!isEnabled()) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // At the left edge the front button is disabled; at the right end (scrollX equal
                // to range minus width) the next button is disabled; in between both are enabled.
                if (getScrollX() == 0) {
                    mController.setFrontBtn(false);
                } else if (getScrollX() == computeHorizontalScrollRange() - getWidth()) {
                    mController.setNextBtn(false);
                } else {
                    mController.setFrontBtn(true);
                    mController.setNextBtn(true);
                }
                // More buttons are appended once the view is within two widths of the end.
                // Example: with a range of 3000 and a width of 500, this happens from scrollX
                // 2000.
                if (getScrollX() >= computeHorizontalScrollRange() - (getWidth() * 2)) {
                    mController.addButtonToScrollView();
                }
                mController.setCurrentBtn(getScrollX());
                break;
        }
        return super.onTouchEvent(event);
    }
}
