package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ppbasicsupport.PPLog;

/**
 * The handwriting twin of Settings: the handwriting preferences and the enabled input methods
 * live in static fields shared by the whole process, and the instance only loads them from the
 * default SharedPreferences and counts users. Getters without a Context return the code defaults
 * until the first instance has been created.
 */
public class HWSettings {
    private static final String TAG = "HWSettings";

    private static final String HW_CONFS_RECOGREL_KEY = "Recogresult";
    private static final String HW_CONFS_PENCOLOR_KEY = "Pencolor";
    private static final String HW_CONFS_PENWIDTH_KEY = "Penwidth";
    private static final String HW_CONFS_WRITINGDELAY_KEY = "Writingdelay";
    private static final String HW_CONFS_PAD_MODE_KEY = "WritingPadMode";
    private static final String HW_CONFS_FULLSCREEN_MODE_KEY = "FullScreenMode";
    private static final String HW_CONFS_OVERLAP_WRITING_KEY = "OverlapWriting";
    private static final String HW_CONFS_LARGE_PAD_KEY = "UseLargePad";
    private static final String HW_CONFS_HKSCS_KEY = "SupplementHKSCS";
    private static final String HW_CONFS_PUA_CONVERTER_KEY = "PUAConverter";
    private static final String HW_CONFS_HW_KERNEL_KEY = "HwKernel";
    private static final String HW_CONFS_EMAIL_AREA_KEY = "SelectedEmailArea";

    private static HWSettings mInstance = null;
    private static int mRefCount;
    /**
     * Set by the first instance and kept after the count drops to zero, like Settings.
     */
    private static SharedPreferences mSharedPref;

    /**
     * Which input methods are enabled. The input-method screens write these fields directly; they
     * are loaded from, and written back to, the keys of that screen's checkboxes.
     */
    public static boolean mEnableHandWriteIM = true;
    public static boolean mEnableZhuyinIM = true;
    public static boolean mEnablePinyinIM = true;
    public static boolean mEnableCangjieIM = true;
    public static boolean mEnableQKCangjieIM = true;

    /**
     * Checkbox keys of the input-method screen, resolved by the first instance.
     */
    private static String mHandWriteIMKey;
    private static String mZhuyinIMKey;
    private static String mPinyinIMKey;
    private static String mCangjieIMKey;
    private static String mQKCangjieIMKey;

    /**
     * 0 Traditional only, 1 Simplified only, 2 both.
     */
    private static int mRecognizeResult = 0;
    /**
     * 0 black, 1 red, 2 green, 3 blue, 4 yellow.
     */
    private static int mPenColor = 0;
    /**
     * 0..4 for 2, 4, 6, 12 and 18 px.
     */
    private static int mPenWidth = 1;
    /**
     * 0..9; the pen-up delay is 200 ms times (value + 1).
     */
    private static int mWriteDelay = 2;
    /**
     * 0 single character, 1 overlap writing in the pad, 2 two frames.
     */
    private static int mWritingPadMode = 0;
    /**
     * Whether the pad mode has been chosen in this process. Until it has, and with nothing
     * stored, the first instance picks it from the screen size.
     */
    private static boolean mWritingPadModeChosen = false;
    /**
     * 0 single character, 1 single line (overlap), 2 several characters.
     */
    private static int mFullScreenMode = 0;
    private static boolean mOverlapWriting = true;
    /**
     * Nothing sets it: recognised ink is not kept waiting for more writing.
     */
    private static boolean mWaitWriting = false;
    private static boolean mUseLargePad = false;
    private static boolean mSupplementHKSCS = false;
    private static boolean mPUAConverter = false;
    /**
     * 0 Traditional Chinese kernel, 1 Japanese kernel; -1 until loaded.
     */
    private static int mHwKernel = -1;
    /**
     * Index of the e-mail suffix on the English keyboard's mail key.
     */
    private static int mSelectedEmailArea = 0;

    protected HWSettings(Context context, WindowManager windowManager) {
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        initConfs(context, windowManager);
    }

    /**
     * Every call must be matched by one releaseInstance. windowManager may be null; it gives the
     * screen size for the first-run pad mode.
     */
    public static HWSettings getInstance(Context context, WindowManager windowManager) {
        if (mInstance == null) {
            mInstance = new HWSettings(context, windowManager);
        }

        mRefCount++;
        return mInstance;
    }

    /**
     * A release without a matching getInstance does not take the count below zero. At zero only
     * the instance is dropped; the static values and mSharedPref stay.
     */
    public static void releaseInstance() {
        PPLog.releaseLog(TAG, "releaseInstance");
        if (mRefCount > 0) {
            mRefCount--;
        }
        if (mRefCount == 0) {
            mInstance = null;
        }
    }

    /**
     * Each read uses the current static value as its default, so a value set before the first
     * instance stays when nothing is stored.
     */
    private void initConfs(Context context, WindowManager windowManager) {
        PPLog.releaseLog(TAG, "initConfs");
        mHandWriteIMKey = context.getString(R.string.setting_ime_handwrite_key);
        mZhuyinIMKey = context.getString(R.string.setting_ime_zhuyin_key);
        mPinyinIMKey = context.getString(R.string.setting_ime_pinyin_key);
        mCangjieIMKey = context.getString(R.string.setting_ime_cangjie_key);
        mQKCangjieIMKey = context.getString(R.string.setting_ime_qkcangjie_key);

        mEnableHandWriteIM = mSharedPref.getBoolean(mHandWriteIMKey, mEnableHandWriteIM);
        mEnableZhuyinIM = mSharedPref.getBoolean(mZhuyinIMKey, mEnableZhuyinIM);
        mEnablePinyinIM = mSharedPref.getBoolean(mPinyinIMKey, mEnablePinyinIM);
        mEnableCangjieIM = mSharedPref.getBoolean(mCangjieIMKey, mEnableCangjieIM);
        mEnableQKCangjieIM = mSharedPref.getBoolean(mQKCangjieIMKey, mEnableQKCangjieIM);

        mRecognizeResult = mSharedPref.getInt(HW_CONFS_RECOGREL_KEY, mRecognizeResult);
        mPenColor = mSharedPref.getInt(HW_CONFS_PENCOLOR_KEY, mPenColor);
        mPenWidth = mSharedPref.getInt(HW_CONFS_PENWIDTH_KEY, mPenWidth);
        mWriteDelay = mSharedPref.getInt(HW_CONFS_WRITINGDELAY_KEY, mWriteDelay);
        mFullScreenMode = mSharedPref.getInt(HW_CONFS_FULLSCREEN_MODE_KEY, mFullScreenMode);
        mOverlapWriting = mSharedPref.getBoolean(HW_CONFS_OVERLAP_WRITING_KEY, mOverlapWriting);
        mUseLargePad = mSharedPref.getBoolean(HW_CONFS_LARGE_PAD_KEY, mUseLargePad);
        mSupplementHKSCS = mSharedPref.getBoolean(HW_CONFS_HKSCS_KEY, mSupplementHKSCS);
        mPUAConverter = mSharedPref.getBoolean(HW_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
        mSelectedEmailArea = mSharedPref.getInt(HW_CONFS_EMAIL_AREA_KEY, mSelectedEmailArea);

        // The Japanese kernel is the default only in the Japan environment.
        if (mHwKernel == -1) {
            mHwKernel = Utility.isJapanEnv(context) ? 1 : 0;
        }
        mHwKernel = mSharedPref.getInt(HW_CONFS_HW_KERNEL_KEY, mHwKernel);

        // First run: a screen of 5 inches or less writes one character at a time, a larger one
        // gets two frames.
        if (mSharedPref.contains(HW_CONFS_PAD_MODE_KEY)) {
            mWritingPadMode = mSharedPref.getInt(HW_CONFS_PAD_MODE_KEY, mWritingPadMode);
            mWritingPadModeChosen = true;
        } else if (!mWritingPadModeChosen) {
            mWritingPadMode = getScreenInches(context, windowManager) <= 5 ? 0 : 2;
            mWritingPadModeChosen = true;
        }
    }

    /**
     * Diagonal of the screen in inches, from the pixel counts and the dpi of each axis.
     */
    private static double getScreenInches(Context context, WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * country must be non-null. A recognition result is chosen only when none is stored: TW gives
     * 0, CN gives 1 and any other country 2.
     */
    public static void setLocaleSetting(String country) {
        PPLog.releaseLog(TAG, "setLocaleSetting");
        int recog = mSharedPref.getInt(HW_CONFS_RECOGREL_KEY, -1);
        if (recog == -1) {
            if (country.compareToIgnoreCase("TW") == 0) {
                setRecognizeResult(Const.RESULT.TRADITIONAL);
            } else if (country.compareToIgnoreCase("CN") == 0) {
                setRecognizeResult(Const.RESULT.SIMPLIFIED);
            } else {
                setRecognizeResult(Const.RESULT.ALL);
            }
            writeBack();
        }
    }

    /**
     * Stores every handwriting value and the enabled input methods. Does nothing before the first
     * instance has set mSharedPref.
     */
    public static void writeBack() {
        PPLog.releaseLog(TAG, "writeBack");
        if (mSharedPref != null) {
            SharedPreferences.Editor edit_confs = mSharedPref.edit();
            edit_confs.putBoolean(mHandWriteIMKey, mEnableHandWriteIM);
            edit_confs.putBoolean(mZhuyinIMKey, mEnableZhuyinIM);
            edit_confs.putBoolean(mPinyinIMKey, mEnablePinyinIM);
            edit_confs.putBoolean(mCangjieIMKey, mEnableCangjieIM);
            edit_confs.putBoolean(mQKCangjieIMKey, mEnableQKCangjieIM);

            edit_confs.putInt(HW_CONFS_RECOGREL_KEY, mRecognizeResult);
            edit_confs.putInt(HW_CONFS_PENCOLOR_KEY, mPenColor);
            edit_confs.putInt(HW_CONFS_PENWIDTH_KEY, mPenWidth);
            edit_confs.putInt(HW_CONFS_WRITINGDELAY_KEY, mWriteDelay);
            edit_confs.putInt(HW_CONFS_PAD_MODE_KEY, mWritingPadMode);
            edit_confs.putInt(HW_CONFS_FULLSCREEN_MODE_KEY, mFullScreenMode);
            edit_confs.putBoolean(HW_CONFS_OVERLAP_WRITING_KEY, mOverlapWriting);
            edit_confs.putBoolean(HW_CONFS_LARGE_PAD_KEY, mUseLargePad);
            edit_confs.putBoolean(HW_CONFS_HKSCS_KEY, mSupplementHKSCS);
            edit_confs.putBoolean(HW_CONFS_PUA_CONVERTER_KEY, mPUAConverter);
            edit_confs.putInt(HW_CONFS_HW_KERNEL_KEY, mHwKernel);
            edit_confs.putInt(HW_CONFS_EMAIL_AREA_KEY, mSelectedEmailArea);
            edit_confs.commit();
        }
    }

    // 手寫板模式
    public static int getWritingPadMode() {
        return mWritingPadMode;
    }

    /**
     * Memory only; the value reaches storage on the next writeBack.
     */
    public static void setWritingPadMode(int mode) {
        mWritingPadMode = mode;
        mWritingPadModeChosen = true;
    }

    // 全螢幕模式
    public static int getFullScreenMode() {
        return mFullScreenMode;
    }

    public static void setFullScreenMode(int mode) {
        mFullScreenMode = mode;
    }

    // 重疊書寫
    public static boolean getOverlapWritingState() {
        return mOverlapWriting;
    }

    public static void setOverlapWritingState(boolean bl) {
        mOverlapWriting = bl;
    }

    public static boolean getWaitWriting() {
        return mWaitWriting;
    }

    // Recognize Result
    public static int getRecognizeResult() {
        return mRecognizeResult;
    }

    public static void setRecognizeResult(int idx) {
        mRecognizeResult = idx;
    }

    // Pen Color
    public static int getPenColor() {
        return mPenColor;
    }

    public static void setPenColor(int idx) {
        mPenColor = idx;
    }

    // Pen width
    public static int getPenWidth() {
        return mPenWidth;
    }

    public static void setPenWidth(int value) {
        mPenWidth = value;
    }

    // writing Delay
    public static int getWriteDelay() {
        return mWriteDelay;
    }

    public static void setWriteDelay(int value) {
        mWriteDelay = value;
    }

    // 放大手寫板
    public static boolean getUseLargePad() {
        return mUseLargePad;
    }

    public static void setUseLargePad(boolean bl) {
        mUseLargePad = bl;
    }

    // 香港增補字符集
    public static boolean getSupplementHKSCS(Context context) {
        getInstance(context, null);
        boolean value = mSupplementHKSCS;
        releaseInstance();
        return value;
    }

    public static void setSupplementHKSCS(boolean bl) {
        mSupplementHKSCS = bl;
    }

    // Unicode PUA 轉換
    public static boolean getPUAConverter(Context context) {
        getInstance(context, null);
        boolean value = mPUAConverter;
        releaseInstance();
        return value;
    }

    public static void setPUAConverter(boolean bl) {
        mPUAConverter = bl;
    }

    // 辨識核心
    public static int getHwKernel(Context context) {
        getInstance(context, null);
        int value = mHwKernel;
        releaseInstance();
        return value;
    }

    public static void setHwKernel(int kernel) {
        mHwKernel = kernel;
    }

    // Email 區碼
    public static int getSelectedEmailArea(Context context) {
        getInstance(context, null);
        int value = mSelectedEmailArea;
        releaseInstance();
        return value;
    }

    /**
     * Stored at once, since no writeBack follows the English keyboard's call.
     */
    public static void setSelectedEmailArea(int index) {
        mSelectedEmailArea = index;
        if (mSharedPref != null) {
            SharedPreferences.Editor edit_confs = mSharedPref.edit();
            edit_confs.putInt(HW_CONFS_EMAIL_AREA_KEY, index);
            edit_confs.commit();
        }
    }
}
