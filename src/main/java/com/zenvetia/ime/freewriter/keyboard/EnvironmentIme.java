/*
 * Holds screen size and candidate-area metrics in a lazily created shared instance.
 * onConfigurationChanged reads the display size and picks the portrait or landscape candidate
 * constants only when the orientation differs from the last stored Configuration, then records the
 * new configuration. The getters return the values from the most recent recomputation, so they
 * read 0 until that method has run with a changed orientation.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

/**
 * Environment settings for keyboard.
 *
 */
public class EnvironmentIme {
    final static boolean DEBUG = false;
    final static String TAG = "Environment";
    /**
     * These are fixed candidate-area values picked by onConfigurationChanged; portrait and
     * landscape differ only in the left gap, 20 versus 22.
     */
    private static final int CANDIDATES_AREA_HEIGHT_PORTRAIT = 54;
    private static final int CANDIDATES_AREA_LEFT_GAP_PORTRAIT = 20;
    private static final int CANDIDATES_AREA_TOP_GAP_PORTRAIT = 2;
    private static final int CANDIDATES_AREA_HEIGHT_LANDSCAPE = 54;
    private static final int CANDIDATES_AREA_LEFT_GAP_LANDSCAPE = 22;
    private static final int CANDIDATES_AREA_TOP_GAP_LANDSCAPE = 2;

    /**
     * Load the Configuration to check the orientation has been changed or not.
     */
    private Configuration mConfig = new Configuration();

    /**
     * Current display width in pixel.
     */
    private int mScreenWidth;

    /**
     * Current display height in pixel.
     */
    private int mScreenHeight;

    /**
     * Candidate area height in pixel.
     */
    private int mCandidatesAreaHeight;

    /**
     * Candidate area left gap in pixel.
     */
    private int mCandidatesAreaLeftGap;

    /**
     * Candidate area top gap in pixel.
     */
    private int mCandidatesAreaTopGap;

    /**
     * Key height in pixel;
     */
    private int mKeyHeight;

    private static EnvironmentIme mInstance;
    public EnvironmentIme() {

    }

    /**
     * The instance is created on the first call and the same one is returned afterwards; the
     * public constructor can still make separate instances that share nothing with it.
     */
    public static EnvironmentIme getInstance() {
        if (mInstance == null) {
            mInstance = new EnvironmentIme();
        }
        return mInstance;
    }

    public void onConfigurationChanged(final Configuration conf, Context context) {
        if (mConfig.orientation != conf.orientation) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            mScreenWidth = display.getWidth(); // Deprecated
            //noinspection deprecation
            mScreenHeight = display.getHeight(); // Deprecated

            // Orientation is judged from the display size, not from conf.orientation. A 1080x2340
            // display gives portrait, with height 54, left gap 20 and top gap 2, while a square
            // display counts as landscape.
            boolean portrait = (mScreenHeight > mScreenWidth);

            if (portrait) {
                mCandidatesAreaHeight = CANDIDATES_AREA_HEIGHT_PORTRAIT;
                mCandidatesAreaLeftGap = CANDIDATES_AREA_LEFT_GAP_PORTRAIT;
                mCandidatesAreaTopGap = CANDIDATES_AREA_TOP_GAP_PORTRAIT;
            } else {
                mCandidatesAreaHeight = CANDIDATES_AREA_HEIGHT_LANDSCAPE;
                mCandidatesAreaLeftGap = CANDIDATES_AREA_LEFT_GAP_LANDSCAPE;
                mCandidatesAreaTopGap = CANDIDATES_AREA_TOP_GAP_LANDSCAPE;
            }
        }
        // This runs after the comparison so the next call compares against this orientation; if it
        // ran first, the check above would never see a change.
        mConfig.updateFrom(conf);
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }
    public int getHeightForCandidates() {
        return mCandidatesAreaHeight;
    }

    public int getLeftGapForCandidates() {
        return mCandidatesAreaLeftGap;
    }

    public int getTopGapForCandidates() {
        return mCandidatesAreaTopGap;
    }

    public int getKeyHeight() {
        return mKeyHeight;
    }
}
