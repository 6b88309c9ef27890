package com.zenvetia.tipsmanager;

import android.os.Handler;

import com.zenvetia.ime.freewriter.R;

import java.util.LinkedList;

/**
 * Shows queued tips one at a time. When the user acknowledges a tip with its dismiss button, a
 * message with what == R.id.click_tips goes to the handler given here (the keyboard stores the
 * acknowledgement, so the tip is not shown again) and the next queued tip is shown.
 */
public class TipsManager {

    private final Handler mHandler;
    private final LinkedList<TipsWindow> mQueue = new LinkedList<>();
    private TipsWindow mCurrent = null;

    public TipsManager(Handler handler) {
        mHandler = handler;
    }

    public void add(TipsWindow tipsWindow) {
        mQueue.add(tipsWindow);
    }

    /**
     * Shows the next queued tip. While a tip is showing, the tips added since repeat it and are
     * dropped. A tip whose window cannot be shown now is dropped too; it is added again the next
     * time the keyboard starts, as long as it was not acknowledged.
     */
    public void play() {
        if (mCurrent != null && mCurrent.isShowing()) {
            mQueue.clear();
            return;
        }
        mCurrent = null;
        while (!mQueue.isEmpty()) {
            TipsWindow next = mQueue.poll();
            if (next.show(this)) {
                mCurrent = next;
                return;
            }
        }
    }

    /**
     * Called by a shown TipsWindow when it goes away: acknowledged by its button, or closed with
     * the window it was shown over (then the rest of the queue is dropped as well).
     */
    void onDismissed(TipsWindow tipsWindow, boolean acknowledged) {
        if (tipsWindow != mCurrent) {
            return;
        }
        mCurrent = null;
        if (acknowledged) {
            if (mHandler != null) {
                mHandler.obtainMessage(R.id.click_tips).sendToTarget();
            }
            play();
        } else {
            mQueue.clear();
        }
    }
}
