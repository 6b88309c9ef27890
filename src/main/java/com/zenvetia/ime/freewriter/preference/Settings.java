/*
 * Keeps the input method's user settings in static fields backed by a SharedPreferences store,
 * along with recent emoji, kaomoji and GIF lists, their page indexes, and activation and licensing
 * values. getInstance creates the single Settings object on its first call. That stores the
 * preference object and loads the main fields through initConfs; later calls only raise a
 * reference count that releaseInstance lowers, and the instance is dropped at zero so the next
 * getInstance reloads from storage. Many Context-taking accessors wrap their storage work in a
 * getInstance/releaseInstance pair around the default shared preferences and commit each change at
 * once. The context-free setters change memory only and rely on writeBack to persist the fields it
 * covers, so such changes must be written back before a reload through initConfs overwrites them.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All state is static, so the object serves only to mark whether preferences have been loaded;
 * every accessor is static and works on the shared fields directly.
 */
public class Settings {
    private static final String TAG = "PPSettings";

    /**
     * Each string is the name a value is stored under, so changing one leaves values already saved
     * under the old name unread.
     */
    private static final String ANDPY_CONFS_KEYSOUND_KEY = "Sound";
    private static final String ANDPY_CONFS_VIBRATE_KEY = "Vibrate";
    private static final String ANDPY_CONFS_VOICE_KEY = "Voice";
    private static final String ANDPY_CONFS_BLUETOOTH_PEN_KEY = "BluetoothPen";

    private static final String ANDPY_CONFS_UIMODE_KEY = "UIMode";
    private static final String ANDPY_CONFS_AUTOSPACE_KEY = "AutoSpace";
    private static final String ANDPY_CONFS_CONTACTS_SEARCH_KEY = "CONTACTS_SEARCH_FOR_PHRASE";
    private static final String ANDPY_CONFS_WORDWIDTH_KEY = "Wordwidth";
    private static final String ANDPY_CONFS_RECOGREL_KEY = "Recogresult";
    private static final String ANDPY_CONFS_PENCOLOR_KEY = "Pencolor";
    private static final String ANDPY_CONFS_PENWIDTH_KEY = "Penwidth";
    private static final String ANDPY_CONFS_WRITINGDELAY_KEY = "Writingdelay";
    private static final String ANDPY_CONFS_INFINITEDELAY_KEY = "InfiniteDelay";
    /**
     * Read by initConfs and getUseFullScreen only when the HW_USE_FULL_SCREEN key is absent; no
     * method here writes it, so once setUseFullScreen has stored the other key this one is no
     * longer consulted.
     */
    private static final String ANDPY_CONFS_FULLSCREEN_KEY = "UseFullScreen";
    private static final String ANDPY_CONFS_LVLVALID_KEY = "LVLCheckValid";

    private static final String ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY = "RecentEmojiSet";
    private static final String ANDPY_CONFS_RECENT_EMOJI_COUNT_KEY = "RecentEmojiCount";
    private static final String ANDPY_CONFS_AVAILABLE_EMOJI_ARRAY_KEY = "AvailableEmojiSet";
    private static final String ANDPY_CONFS_AVAILABLE_EMOJI_VERSION_KEY = "AvailableEmojiVersion";
    /**
     * The three page-index keys are each read back as -1 until the matching save_page method has
     * stored a value.
     */
    private static final String ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY = "CurrentEmojiPage";

    private static final String ANDPY_CONFS_RECENT_KAOMOJI_ARRAY_KEY = "RecentKaomojiSet";
    private static final String ANDPY_CONFS_RECENT_KAOMOJI_COUNT_KEY = "RecentKaomojiCount";
    private static final String ANDPY_CONFS_RECENT_KAOMOJI_PAGE_INDEX_KEY = "CurrentKaomojiPage";

    /**
     * The five GIF keys hold parallel JSON arrays written together by save_recent_gif, where index
     * i in every array describes the same GIF.
     */
    private static final String ANDPY_CONFS_RECENT_GIF_ARRAY_KEY = "RecentGifSet";
    private static final String ANDPY_CONFS_RECENT_GIF_FILENAME_KEY = "RecentGifFileName";
    private static final String ANDPY_CONFS_RECENT_GIF_CONTENT_URI_KEY = "RecentGifCotentUri";
    private static final String ANDPY_CONFS_RECENT_GIF_LINK_URI_KEY = "RecentGifLinkUri";
    private static final String ANDPY_CONFS_RECENT_GIF_RATIO_KEY = "RecentGifRatio";
    private static final String ANDPY_CONFS_RECENT_GIF_COUNT_KEY = "RecentGifCount";
    private static final String ANDPY_CONFS_RECENT_GIF_PAGE_INDEX_KEY = "CurrentGifPage";

    private static final String SETTINGS_CONFS_UI_STYLE = "UserInterfaceStyle";

    private static final String ANDPY_CONFS_ACTIVATION_DATE = "ActivationDate";
    private static final String ANDPY_CONFS_ACTIVATION_CODE = "ActivationCode";
    private static final String ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT = "ActivationEMailAccount";
    private static final String ANDPY_CONFS_ACTIVATION_LICENSE_MODE = "ActivationLicenseMode";
    private static final String ANDPY_CONFS_LITE_EVALUATION_COUNT = "LiteVersionEvaluationCount";
    private static final String ANDPY_CONFS_FORCE_LVL_CHECK_TIME = "ForceLVLCheckTime";
    /**
     * Written by setUseFullScreen and preferred over the UseFullScreen key whenever both exist.
     */
    private static final String ANDPY_CONFS_USE_FULL_SCREEN = "HW_USE_FULL_SCREEN";

    private static final String ANDPY_CONFS_PAD_CHECK_FIRST_TIP_KEY = "PAD_CHECK_FIRST_TIP";
    private static final String ANDPY_CONFS_FULLSCREEN_CHECK_FIRST_TIP_KEY = "FULLSCREEN_CHECK_FIRST_TIP";

    public static final int TRADITIONAL_STYLE = 0;
    public static final int FLAT_STYLE_GRAY = 1;
    /**
     * Exclusive upper bound checked by setUIStyle, so accepted styles run from 0 to
     * MAX_UI_STYLE-1.
     */
    public static final int MAX_UI_STYLE = 2;    //目前使用的風格的個數，有增加時請手動修改

    /**
     * Non-null while at least one getInstance call is unreleased; whether it is null decides if
     * the next getInstance reloads the fields through initConfs.
     */
    private static Settings mInstance = null;

    /**
     * Initial values double as the fallbacks initConfs passes to SharedPreferences, so they apply
     * when a key was never stored, e.g. mVoice, mAutoSpace and mContactsSearch start true and
     * mUIMode starts at 1.
     */
    private static int mUIMode = 1;
    /**
     * Set by the constructor and never cleared, even after the instance is released;
     * setLocaleSetting needs it already set, and writeBack does nothing while it is null.
     */
    private static SharedPreferences mSharedPref;

    private static boolean mAutoSpace = true;
    /**
     * These fields through mWaitWriting live only in memory: neither writeBack nor initConfs
     * stores or loads them.
     */
    private static boolean mFullWordWidth;
    private static int mRcognizeResult;
    private static int mPenColor;
    private static int mWriteDelay;
    private static int mPenWidth;
    private static boolean mWaitWriting;
    private static boolean mKeySound;
    private static boolean mBluetoothPenReady;
    private static boolean mVoice = true;
    /**
     * Cached copy; getUseFullScreen recomputes it from storage and overlay permission on each
     * call.
     */
    private static boolean mUseFullScreen;
    private static boolean mContactsSearch = true;
    /**
     * Number of getInstance calls not yet matched by releaseInstance.
     */
    private static int mRefCount;
    /**
     * Stays -1 until a stored value is loaded or setLVLValid runs.
     */
    private static int mLVLValid = -1;
    private static int mDefaultUIStyle = 0;
    private static String mActivationDate = "";
    private static String mActivationCode = "";
    private static String mActivationAccount = "";
    private static int mActivationLicenseMode;
    private static int mLiteEvaluationCount;
    /**
     * Not loaded by initConfs; getForceLVLCheck fills it from storage on demand.
     */
    private static String mForceLVLCheckTime = "";
    /**
     * Both tip flags are loaded on demand by their getters, not by initConfs, and stay false until
     * then.
     */
    private static boolean mPadCheckFirstTips;
    private static boolean mFullScreenCheckFirstTips;

    /**
     * Protected so that instances come from getInstance; the given preferences replace the static
     * store before initConfs reloads the fields from it.
     */
    protected Settings(Context context, SharedPreferences default_sp) {
        mSharedPref = default_sp;
        initConfs(context);
    }

    /**
     * Only a call made while no instance exists uses default_sp; later calls ignore both arguments
     * and just count another reference, which the caller must balance with releaseInstance.
     */
    public static Settings getInstance(Context context, SharedPreferences default_sp) {
        if (mInstance == null) {
            mInstance = new Settings(context, default_sp);
        }

        // The count rises on every call, including the creating one, so a first call leaves it at
        // 1.
        mRefCount++;
        return mInstance;
    }

    /**
     * Picks a default recognize result from a region code only when none is stored: the key reads
     * as -1 when absent, then "TW" in any letter case selects traditional, "CN" selects
     * simplified, and anything else selects all. area must be non-null when that branch runs, and
     * mSharedPref must already be set by getInstance.
     */
    public static void setLocaleSetting(String area) {
        PPLog.releaseLog(TAG, "setLocaleSetting");
        int recog = mSharedPref.getInt(ANDPY_CONFS_RECOGREL_KEY, -1);
        if (recog == -1) {
            if (area.compareToIgnoreCase("TW") == 0) {
                setRecognizeResult(Const.RESULT.TRADITIONAL);
            } else if (area.compareToIgnoreCase("CN") == 0) {
                setRecognizeResult(Const.RESULT.SIMPLIFIED);
            } else {
                setRecognizeResult(Const.RESULT.ALL);
            }
            // Persists the chosen result together with every other field writeBack covers, and
            // only in the branch where a default was picked.
            writeBack();
        }
    }

    /**
     * Copies the cached fields to storage in one synchronous commit, so memory-only setters such
     * as setAutoSpace, setContactsSearch and setUIMode survive a reload only if this runs first.
     */
    public static void writeBack() {
        PPLog.releaseLog(TAG, "writeBack");
        if (mSharedPref != null) {
            SharedPreferences.Editor edit_confs = mSharedPref.edit();
            edit_confs.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
            edit_confs.putBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);

            edit_confs.putBoolean(ANDPY_CONFS_AUTOSPACE_KEY, mAutoSpace);

            edit_confs.putBoolean(ANDPY_CONFS_CONTACTS_SEARCH_KEY, mContactsSearch);

            edit_confs.putInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);

            edit_confs.putBoolean(ANDPY_CONFS_BLUETOOTH_PEN_KEY, mBluetoothPenReady);
            edit_confs.putInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);

            edit_confs.putInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
            edit_confs.putString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
            edit_confs.putString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
            edit_confs.putString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
            edit_confs.putInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);

            // Guarded by the same lite-build check as initConfs, so non-lite builds neither read
            // nor write the evaluation count here.
            if (Const.isLiteVersion)
                edit_confs.putInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);

            // commit writes synchronously; its boolean result is ignored.
            edit_confs.commit();
        }
    }

    /**
     * Pairs with getInstance. When the count reaches zero the object is dropped, but the static
     * fields and mSharedPref remain, so cached getters still answer and the next getInstance
     * reloads from storage.
     */
    public static void releaseInstance() {
        PPLog.releaseLog(TAG, "releaseInstance");
        mRefCount--;
        if (mRefCount == 0) {
            mInstance = null;
        }
    }

    /**
     * Returns the cached flag without touching storage; the context is not used.
     */
    public static boolean getContactsSearch(Context context) {
        return mContactsSearch;
    }

    /**
     * Every read passes the field's current value as the fallback, so a missing key keeps the
     * initial value on a first load or the last in-memory value on a reload.
     */
    private void initConfs(Context context) {
        PPLog.releaseLog(TAG, "initConfs");
        mKeySound = mSharedPref.getBoolean(ANDPY_CONFS_KEYSOUND_KEY, mKeySound);
        mVoice = mSharedPref.getBoolean(ANDPY_CONFS_VOICE_KEY, mVoice);
        mAutoSpace = mSharedPref.getBoolean(ANDPY_CONFS_AUTOSPACE_KEY, mAutoSpace);
        mContactsSearch = mSharedPref.getBoolean(ANDPY_CONFS_CONTACTS_SEARCH_KEY, mContactsSearch);
        mUIMode = mSharedPref.getInt(ANDPY_CONFS_UIMODE_KEY, mUIMode);
        mLVLValid = mSharedPref.getInt(ANDPY_CONFS_LVLVALID_KEY, mLVLValid);
        mDefaultUIStyle = mSharedPref.getInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
        mActivationDate = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
        mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
        mActivationAccount = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
        mActivationLicenseMode = mSharedPref.getInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);

        // 統一使用全屏幕設定
        if (mSharedPref.contains(ANDPY_CONFS_FULLSCREEN_KEY) && !mSharedPref.contains(ANDPY_CONFS_USE_FULL_SCREEN)) {
            // The UseFullScreen key is used only when it exists and HW_USE_FULL_SCREEN does not;
            // e.g. a store holding just UseFullScreen=true yields true, while a store holding both
            // uses HW_USE_FULL_SCREEN.
            mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_FULLSCREEN_KEY, mUseFullScreen);
        } else {
            mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_USE_FULL_SCREEN, mUseFullScreen);
        }
        // Loaded only in lite builds, matching writeBack, which stores it only there.
        if (Const.isLiteVersion)
            mLiteEvaluationCount = mSharedPref.getInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
    }

    // 鍵盤音
    public static boolean getKeySound(Context context) {
        // Returns the value loaded by initConfs or set by setKeySound, without reading storage.
        return mKeySound;
    }

    /**
     * Updates memory and commits only this key, inside its own getInstance/releaseInstance pair so
     * it works even when no other caller holds the instance; if it created the instance, the
     * release at the end drops it again.
     */
    public static void setKeySound(Context context, boolean bl) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mKeySound = bl;
        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        edit_confs.putBoolean(ANDPY_CONFS_KEYSOUND_KEY, Settings.mKeySound);
        edit_confs.commit();
        releaseInstance();
    }

    //    震動回饋
    public static String getVibrate(Context context) {
        // Read straight from storage on each call rather than cached; "0" comes back when nothing
        // was stored.
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        String vibrate = mSharedPref.getString("setting_vibrate_key", "0");
        releaseInstance();

        return vibrate;
    }

    /**
     * Stores the string under the same key getVibrate reads and leaves every cached field
     * unchanged.
     */
    public static void setVibrate(Context context, String vibrate) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        edit_confs.putString("setting_vibrate_key", vibrate);
        edit_confs.commit();
        releaseInstance();
    }


    // 語音
    public static boolean getVoice(Context context) {
        return mVoice;
    }

    /**
     * Same pattern as setKeySound: the field is updated and only the voice key is committed.
     */
    public static void setVoice(Context context, boolean bl) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mVoice = bl;
        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        edit_confs.putBoolean(ANDPY_CONFS_VOICE_KEY, Settings.mVoice);
        edit_confs.commit();
        releaseInstance();
    }

    //自動空格
    public static boolean getAutoSpace(Context context) {
        // Cached value only, persisted by writeBack rather than by its setter.
        return mAutoSpace;
    }

    public static int getLVLValid(Context context) {
        return mLVLValid;
    }

    /**
     * Updates both the cached field and storage, so getLVLValid reflects the change without a
     * reload.
     */
    public static void setLVLValid(Context context, int valid) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        mLVLValid = valid;
        edit_confs.putInt(ANDPY_CONFS_LVLVALID_KEY, valid);
        edit_confs.commit();
        releaseInstance();
    }

    /**
     * Memory only; the value reaches storage through writeBack, and a reload before that restores
     * the stored value.
     */
    public static void setAutoSpace(boolean bl) {
        mAutoSpace = bl;
    }

    //搜尋聯絡人
    public static void setContactsSearch(boolean bl) {
        // Memory only, like setAutoSpace; writeBack stores it.
        mContactsSearch = bl;
    }

    //    全形字大小
    public static boolean getFullWordWidth() {
        return mFullWordWidth;
    }

    /**
     * Not persisted by any method here, so the flag resets to false in a new process.
     */
    public static void setFullWordWidth(boolean bl) {
        mFullWordWidth = bl;
    }

    //    Recognize Result
    public static int getRecognizeResult() {
        return mRcognizeResult;

    }

    /**
     * Memory only; setLocaleSetting calls it to apply a region default.
     */
    public static void setRecognizeResult(int idx) {
        mRcognizeResult = idx;
    }

    public static void setRecogHKPref(int idx) {
    }

    //    Pen Color
    public static int getPenColor() {
        return mPenColor;
    }

    public static void setPenColor(int idx) {
        mPenColor = idx;
    }

    //    writing Delay
    public static int getWriteDelay() {
        return mWriteDelay;
    }

    public static void setWriteDelay(int value) {
        mWriteDelay = value;
    }

    //    Pen width
    public static int getPenWidth() {
        return mPenWidth;
    }

    public static void setPenWidth(int value) {
        mPenWidth = value;
    }

    //   Wait for writing
    public static boolean getWaitWriting() {
        return mWaitWriting;
    }

    public static void setWaitWriting(boolean bl) {
        mWaitWriting = bl;
    }

    //    FullScreen
    public static boolean getUseFullScreen(Context context) {
        // Re-reads the preference on each call with false as the fallback, instead of returning
        // mUseFullScreen, so values written to storage by setUseFullScreen are always seen.
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        // 統一使用全屏幕設定
        if (mSharedPref.contains(ANDPY_CONFS_FULLSCREEN_KEY) && !mSharedPref.contains(ANDPY_CONFS_USE_FULL_SCREEN)) {
            mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_FULLSCREEN_KEY, false);
        } else {
            mUseFullScreen = mSharedPref.getBoolean(ANDPY_CONFS_USE_FULL_SCREEN, false);
        }

        // 沒有懸浮視窗權限時不能使用全屏幕
        boolean bl = android.provider.Settings.canDrawOverlays(context);
        // The override changes only memory and storage keeps true, so once overlay permission is
        // granted the next call returns true again.
        if (mUseFullScreen && !bl) mUseFullScreen = false;

        releaseInstance();
        return mUseFullScreen;
    }

    /**
     * Always writes HW_USE_FULL_SCREEN, which from then on takes precedence over the UseFullScreen
     * key in both readers.
     */
    public static void setUseFullScreen(Context context, boolean bl) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor edit_sp = mSharedPref.edit();
        mUseFullScreen = bl;
        edit_sp.putBoolean(ANDPY_CONFS_USE_FULL_SCREEN, bl);
        edit_sp.commit();
        releaseInstance();
    }

    /**
     * Memory only; writeBack stores the mode and initConfs restores it.
     */
    public static void setUIMode(int mode) {
        mUIMode = mode;
    }

    public static int getUIMode() {
        return mUIMode;
    }

    /**
     * Serialises the whole array, null slots included, as one JSON string so positions survive the
     * round trip. number is stored under its own key, but read_recent_emoji works out its count
     * from the array instead of reading it.
     */
    public static void save_recent_emoji(Context context, String[] emoji_ary, int number) {
        SharedPreferences default_sp;
        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();
        try {
            JSONArray ary = new JSONArray(emoji_ary);
            String value = ary.toString();

            editor.putString(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY, value);
            editor.putInt(ANDPY_CONFS_RECENT_EMOJI_COUNT_KEY, number);
            editor.commit();
            releaseInstance();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills emoji_ary from storage and returns the number of non-null entries found, so emoji_ary
     * needs at least as many slots as the larger of len and the stored array length. getAll is
     * checked first because the key may hold either a JSON string or a string set, and each needs
     * its own reader; when the key is absent neither branch runs, 0 is returned and the array is
     * left as it was.
     */
    public static int read_recent_emoji(Context context, String[] emoji_ary, int len) {
        SharedPreferences default_sp;
        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);
        int retsize = 0;
        try {
            Map<String, ?> map = mSharedPref.getAll();
            // getAll yields a map of every stored entry, used here only to test the runtime type
            // of the emoji value.
            if (map.get(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY) instanceof java.lang.String) {
                // 以 JSON 字串儲存
                String value = mSharedPref.getString(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY, null);

                if (null == value) {
                    for (int i = 0; i < emoji_ary.length; i++) {
                        emoji_ary[i] = null;
                    }
                    releaseInstance();
                    return 0;
                }

                // Example: stored ["a",null,"b"] with len 5 gives a, null, b, null, null and
                // returns 2; null slots come back as the text "null" and are reset to null at
                // their index, so positions are kept while the count skips them.
                JSONArray ary = new JSONArray(value);
                for (int i = 0; i < ary.length(); i++) {
                    if (!ary.getString(i).equals("null")) {
                        emoji_ary[i] = ary.getString(i);
                        retsize++;
                    } else {
                        emoji_ary[i] = null;
                    }
                }

                for (int i = ary.length(); i < len; i++) {
                    emoji_ary[i] = null;
                }
            } else if (map.get(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY) instanceof Set) {
                // 以 Set 儲存
                HashSet<String> value = (HashSet<String>) mSharedPref.getStringSet(ANDPY_CONFS_RECENT_EMOJI_ARRAY_KEY, null);

                if (null == value) {
                    for (int i = 0; i < emoji_ary.length; i++) {
                        emoji_ary[i] = null;
                    }
                    return 0;
                }

                // Set entries are packed from index 0, skipping null or empty strings, and stop
                // after len are taken; their order follows the set's iteration order, not the
                // order they were added in.
                for (Iterator<String> itr = value.iterator(); itr.hasNext(); ) {
                    String emoji = itr.next();

                    if (null != emoji && !emoji.isEmpty()) {
                        emoji_ary[retsize] = emoji;
                        retsize++;
                        if (retsize >= len) {
                            break;
                        }
                    }
                }

                for (int i = retsize; i < len; i++) {
                    emoji_ary[i] = null;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        releaseInstance();
        return retsize;
    }

    /**
     * Stores each list as its own JSON string under the array key plus its index, e.g.
     * AvailableEmojiSet0 and AvailableEmojiSet1, with the version under a separate key, all in one
     * commit. Keys from earlier saves with indexes at or beyond lists.size() are left in place.
     */
    public static void save_available_emoji(Context context, ArrayList<String[]> lists, int version) {
        SharedPreferences default_sp;
        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();
        try {
            editor.putInt(ANDPY_CONFS_AVAILABLE_EMOJI_VERSION_KEY, version);
            for (int i = 0; i < lists.size(); i++) {
                JSONArray ary = new JSONArray(lists.get(i));
                String list = ary.toString();
                editor.putString(ANDPY_CONFS_AVAILABLE_EMOJI_ARRAY_KEY + i, list);
            }

            editor.commit();
            releaseInstance();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads indexes 0 to len-1 and inserts each parsed list at position index in lists; indexes
     * with nothing stored are skipped.
     */
    public static void read_available_emoji(Context context, ArrayList<String[]> lists, int len, int limit) {
        SharedPreferences default_sp;
        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        try {
            mSharedPref.getInt(ANDPY_CONFS_AVAILABLE_EMOJI_VERSION_KEY, 0);
            for (int index = 0; index < len; index++) {
                String value = mSharedPref.getString(ANDPY_CONFS_AVAILABLE_EMOJI_ARRAY_KEY + index, null);
                if (null == value)
                    continue;

                JSONArray ary = new JSONArray(value);
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < ary.length(); i++) {
                    list.add(ary.getString(i));
                }

                lists.add(index, list.toArray(new String[0]));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        releaseInstance();
    }

    public static void save_page_emoji(Context context, int page) {
        SharedPreferences default_sp;
        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY, page);
        editor.commit();
        releaseInstance();
    }

    public static int read_page_emoji(Context context) {
        SharedPreferences default_sp;

        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        // -1 means save_page_emoji has never run.
        int value = mSharedPref.getInt(ANDPY_CONFS_RECENT_EMOJI_PAGE_INDEX_KEY, -1);
        releaseInstance();
        return value;
    }

    /**
     * Same format as save_recent_emoji: one JSON array with null slots kept, plus a separately
     * stored count that read_recent_kaomoji does not use.
     */
    public static void save_recent_kaomoji(Context context, String[] kaomoji_ary, int number) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        try {
            JSONArray ary = new JSONArray(kaomoji_ary);
            String value = ary.toString();

            editor.putString(ANDPY_CONFS_RECENT_KAOMOJI_ARRAY_KEY, value);
            editor.putInt(ANDPY_CONFS_RECENT_KAOMOJI_COUNT_KEY, number);
            editor.commit();
            releaseInstance();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles only the JSON-string format; a missing key clears every slot of kaomoji_ary and
     * returns 0.
     */
    public static int read_recent_kaomoji(Context context, String[] kaomoji_ary, int len) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);
        String value = mSharedPref.getString(ANDPY_CONFS_RECENT_KAOMOJI_ARRAY_KEY, null);
        int retsize = 0;

        try {
            if (null == value) {
                for (int i = 0; i < kaomoji_ary.length; i++) {
                    kaomoji_ary[i] = null;
                }
                releaseInstance();
                return 0;
            }

            JSONArray ary = new JSONArray(value);
            // An entry saved as null comes back as the text "null" and is stored as null at its
            // index; only the other entries add to the returned count.
            for (int i = 0; i < ary.length(); i++) {
                if (!ary.getString(i).equals("null")) {
                    kaomoji_ary[i] = ary.getString(i);
                    retsize++;
                } else {
                    kaomoji_ary[i] = null;
                }
            }

            for (int i = retsize; i < len; i++) {
                kaomoji_ary[i] = null;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        releaseInstance();
        return retsize;
    }

    public static void save_page_kaomoji(Context context, int page) {
        SharedPreferences default_sp;

        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(ANDPY_CONFS_RECENT_KAOMOJI_PAGE_INDEX_KEY, page);
        editor.commit();
        releaseInstance();
    }

    public static int read_page_kaomoji(Context context) {
        SharedPreferences default_sp;

        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        int value = mSharedPref.getInt(ANDPY_CONFS_RECENT_KAOMOJI_PAGE_INDEX_KEY, -1);
        releaseInstance();
        return value;
    }

    /**
     * Writes five parallel JSON arrays, one per attribute, plus the count, in a single commit so
     * they stay aligned; the input arrays should match in length because read_recent_gif reads all
     * five at the same index.
     */
    public static void save_recent_gif(Context context, String[] gif_ary, String[] gif_fn_ary, String[] content_uri_ary, String[] link_uri_ary, String[] ratio_ary, int number) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        try {
            JSONArray ary = new JSONArray(gif_ary);
            String gif = ary.toString();
            ary = new JSONArray(gif_fn_ary);
            String gif_fn = ary.toString();
            ary = new JSONArray(content_uri_ary);
            String gif_content_uri = ary.toString();
            ary = new JSONArray(link_uri_ary);
            String gif_link_uri = ary.toString();
            ary = new JSONArray(ratio_ary);
            String gif_ratio = ary.toString();

            editor.putString(ANDPY_CONFS_RECENT_GIF_ARRAY_KEY, gif);
            editor.putString(ANDPY_CONFS_RECENT_GIF_FILENAME_KEY, gif_fn);
            editor.putString(ANDPY_CONFS_RECENT_GIF_CONTENT_URI_KEY, gif_content_uri);
            editor.putString(ANDPY_CONFS_RECENT_GIF_LINK_URI_KEY, gif_link_uri);
            editor.putString(ANDPY_CONFS_RECENT_GIF_RATIO_KEY, gif_ratio);
            editor.putInt(ANDPY_CONFS_RECENT_GIF_COUNT_KEY, number);
            editor.commit();
            releaseInstance();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks only the GIF array for absence; when it is missing, all five output arrays are
     * cleared over the length of gif_ary and 0 is returned. The other four keys are parsed
     * alongside it, so they must come from the same save_recent_gif call.
     */
    public static int read_recent_gif(Context context, String[] gif_ary, String[] gif_fn_ary, String[] content_uri_ary, String[] link_uri_ary, String[] ratio_ary, int len) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);
        String gif = mSharedPref.getString(ANDPY_CONFS_RECENT_GIF_ARRAY_KEY, null);
        String gif_fn = mSharedPref.getString(ANDPY_CONFS_RECENT_GIF_FILENAME_KEY, null);
        String gif_content_uri = mSharedPref.getString(ANDPY_CONFS_RECENT_GIF_CONTENT_URI_KEY, null);
        String gif_link_uri = mSharedPref.getString(ANDPY_CONFS_RECENT_GIF_LINK_URI_KEY, null);
        String gif_ratio = mSharedPref.getString(ANDPY_CONFS_RECENT_GIF_RATIO_KEY, null);
        int retsize = 0;

        try {
            if (null == gif) {
                for (int i = 0; i < gif_ary.length; i++) {
                    gif_ary[i] = null;
                    gif_fn_ary[i] = null;
                    content_uri_ary[i] = null;
                    link_uri_ary[i] = null;
                    ratio_ary[i] = null;
                }
                releaseInstance();
                return 0;
            }

            JSONArray gif_array = new JSONArray(gif);
            JSONArray gif_fn_array = new JSONArray(gif_fn);
            JSONArray content_uri_array = new JSONArray(gif_content_uri);
            JSONArray link_uri_array = new JSONArray(gif_link_uri);
            JSONArray ratio_Array = new JSONArray(gif_ratio);
            for (int i = 0; i < gif_array.length(); i++) {
                // The GIF entry alone decides each slot: a stored null clears that slot in all
                // five arrays, otherwise all five take their entry at the same index.
                if (!gif_array.getString(i).equals("null")) {
                    gif_ary[i] = gif_array.getString(i);
                    gif_fn_ary[i] = gif_fn_array.getString(i);
                    content_uri_ary[i] = content_uri_array.getString(i);
                    link_uri_ary[i] = link_uri_array.getString(i);
                    ratio_ary[i] = ratio_Array.getString(i);
                    retsize++;
                } else {
                    gif_ary[i] = null;
                    gif_fn_ary[i] = null;
                    content_uri_ary[i] = null;
                    link_uri_ary[i] = null;
                    ratio_ary[i] = null;
                }
            }

            for (int i = retsize; i < len; i++) {
                gif_ary[i] = null;
                gif_fn_ary[i] = null;
                content_uri_ary[i] = null;
                link_uri_ary[i] = null;
                ratio_ary[i] = null;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        releaseInstance();
        return retsize;
    }

    public static void save_page_gif(Context context, int page) {
        SharedPreferences default_sp;

        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(ANDPY_CONFS_RECENT_GIF_PAGE_INDEX_KEY, page);
        editor.commit();
        releaseInstance();
    }

    public static int read_page_gif(Context context) {
        SharedPreferences default_sp;

        default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        // -1 means save_page_gif has never run.
        int value = mSharedPref.getInt(ANDPY_CONFS_RECENT_GIF_PAGE_INDEX_KEY, -1);
        releaseInstance();
        return value;
    }

    /**
     * Styles outside 0 to MAX_UI_STYLE-1 are ignored with no change; with MAX_UI_STYLE at 2, style
     * 2 or -1 is dropped while 1 is cached and committed.
     */
    public static void setUIStyle(Context context, int style) {
        if (style >= MAX_UI_STYLE || style < 0)
            return;

        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        mDefaultUIStyle = style;
        edit_confs.putInt(SETTINGS_CONFS_UI_STYLE, style);
        edit_confs.commit();

        releaseInstance();
    }

    /**
     * Reads storage only while mSharedPref has never been set; after any getInstance it returns
     * the cached value from initConfs or setUIStyle, so a value written to storage by other code
     * is not picked up.
     */
    public static int getUIStyle(Context context) {
        if (null == mSharedPref) {
            SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            getInstance(context, default_sp);

            mDefaultUIStyle = mSharedPref.getInt(SETTINGS_CONFS_UI_STYLE, mDefaultUIStyle);
            releaseInstance();
        }
        return mDefaultUIStyle;
    }

    // 目前使用日期
    public static void setCurrentDate(Context context, String value) {
        // Writes the activation-date key and mActivationDate together; writeBack also stores this
        // field.
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        mActivationDate = value;
        editor.putString(ANDPY_CONFS_ACTIVATION_DATE, value);

        editor.commit();
        releaseInstance();
    }

    /**
     * Refreshes the cache from storage on each call, falling back to the cached value when the key
     * is absent.
     */
    public static String getCurrentDate(Context context) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mActivationDate = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_DATE, mActivationDate);
        releaseInstance();

        return mActivationDate;
    }

    // 產品序號
    public static void setProductSNCode(Context context, String value) {
        // Shares the activation-code key and field with setActiveLicenseActiveCode, so the two
        // setters overwrite each other's value.
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        mActivationCode = value;
        editor.putString(ANDPY_CONFS_ACTIVATION_CODE, value);
        editor.commit();
        releaseInstance();
    }

    /**
     * Reads the same key as getActiveLicenseActiveCode, so both return the same code.
     */
    public static String getProductSNCode(Context context) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
        releaseInstance();

        return mActivationCode;
    }

    // 帳號
    public static void setAccount(Context context, String value) {
        // Null or empty values are ignored, so this method cannot clear a stored account.
        if (null == value || value.isEmpty())
            return;
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        mActivationAccount = value;
        editor.putString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, value);
        editor.commit();
        releaseInstance();
    }

    public static String getAccount(Context context) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        // Falls back to the cached account, initially empty, when nothing is stored.
        mActivationAccount = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_EMAIL_ACCOUNT, mActivationAccount);
        releaseInstance();

        return mActivationAccount;
    }

    // 授權模式
    public static void setActiveLicenseMode(Context context, int value) {
        // Committed immediately; writeBack also writes this key from the same field.
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        mActivationLicenseMode = value;
        editor.putInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, value);
        editor.commit();
        releaseInstance();
    }

    public static int getActiveLicenseMode(Context context) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mActivationLicenseMode = mSharedPref.getInt(ANDPY_CONFS_ACTIVATION_LICENSE_MODE, mActivationLicenseMode);
        releaseInstance();

        return mActivationLicenseMode;
    }

    /**
     * Same key and field as setProductSNCode.
     */
    public static void setActiveLicenseActiveCode(Context context, String value) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        mActivationCode = value;
        editor.putString(ANDPY_CONFS_ACTIVATION_CODE, value);
        editor.commit();
        releaseInstance();
    }

    public static String getActiveLicenseActiveCode(Context context) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mActivationCode = mSharedPref.getString(ANDPY_CONFS_ACTIVATION_CODE, mActivationCode);
        releaseInstance();

        return mActivationCode;
    }

    /**
     * Outside lite builds, only a reset (count 0) gets through. A zero count resets the total and
     * any other count is added, e.g. a total of 3 plus a count of 2 commits 5, and a negative
     * count lowers it.
     */
    public static void setEvaluationCount(Context context, int count) {
        if (false == Const.isLiteVersion && count != 0)
            return;

        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        // The addition starts from the in-memory total, which initConfs loads in lite builds and
        // getEvaluationCount refreshes.
        if (count == 0)
            mLiteEvaluationCount = 0;
        else
            mLiteEvaluationCount += count;

        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        edit_confs.putInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
        edit_confs.commit();
        releaseInstance();
    }

    /**
     * Non-lite builds get 0 without touching storage; lite builds re-read the stored total each
     * time.
     */
    public static int getEvaluationCount(Context context) {
        if (false == Const.isLiteVersion) return 0;

        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mLiteEvaluationCount = mSharedPref.getInt(ANDPY_CONFS_LITE_EVALUATION_COUNT, mLiteEvaluationCount);
        releaseInstance();
        return mLiteEvaluationCount;
    }

    public static void setForceLVLCheck(Context context, String value) {
        // Null or empty values are ignored, so a stored time can only be replaced, never cleared,
        // here.
        if (null == value || value.isEmpty())
            return;
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        mForceLVLCheckTime = value;
        editor.putString(ANDPY_CONFS_FORCE_LVL_CHECK_TIME, value);
        editor.commit();
        releaseInstance();
    }

    /**
     * Returns an empty string until a value has been stored, since initConfs never loads this key.
     */
    public static String getForceLVLCheck(Context context) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        mForceLVLCheckTime = mSharedPref.getString(ANDPY_CONFS_FORCE_LVL_CHECK_TIME, mForceLVLCheckTime);
        releaseInstance();

        return mForceLVLCheckTime;
    }

    // permission state
    public static void setPermissionState(Context context, String tag, String value) {
        // The caller's tag is used directly as the key in the same default store, so it must not
        // match any key above or it will overwrite that setting.
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor editor = mSharedPref.edit();

        editor.putString(tag, value);
        editor.commit();
        releaseInstance();
    }

    public static String getPermissionState(Context context, String tag) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        // An empty string means no state was stored for this tag.
        String str = mSharedPref.getString(tag, "");
        releaseInstance();

        return str;
    }

    /**
     * With a context, refreshes the cached flag from storage, falling back to the cached value,
     * which starts false. With a null context, logs and returns the cached value unchanged.
     */
    public static boolean getPadCheckFirstTips(Context context) {
        if (context != null) {
            SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            getInstance(context, default_sp);
            mPadCheckFirstTips = mSharedPref.getBoolean(ANDPY_CONFS_PAD_CHECK_FIRST_TIP_KEY, mPadCheckFirstTips);
            releaseInstance();
        } else {
            PPLog.debugLog("Tester20180725", "getPadCheckFirstTips內部, Context 已經不存在了, 不能取得設定值");
        }
        return mPadCheckFirstTips;
    }

    /**
     * Unlike the getter, this needs a non-null context; it updates the cached flag and commits it.
     */
    public static void setPadCheckFirstTips(Context context, boolean bl) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        mPadCheckFirstTips = bl;
        edit_confs.putBoolean(ANDPY_CONFS_PAD_CHECK_FIRST_TIP_KEY, bl);
        edit_confs.commit();
        releaseInstance();
    }

    /**
     * Same handling as getPadCheckFirstTips, for the full-screen tip flag and its own key.
     */
    public static boolean getFullScreenCheckFirstTips(Context context) {

        if (context != null) {
            SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            getInstance(context, default_sp);
            mFullScreenCheckFirstTips = mSharedPref.getBoolean(ANDPY_CONFS_FULLSCREEN_CHECK_FIRST_TIP_KEY, mFullScreenCheckFirstTips);
            releaseInstance();
        } else {
            PPLog.debugLog("Tester20180725", "mFullScreenCheckFirstTips內部, Context 已經不存在了, 不能取得設定值");
        }
        return mFullScreenCheckFirstTips;
    }

    /**
     * Needs a non-null context; the cached flag and storage are updated together.
     */
    public static void setFullScreenCheckFirstTips(Context context, boolean bl) {
        SharedPreferences default_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        getInstance(context, default_sp);

        SharedPreferences.Editor edit_confs = mSharedPref.edit();
        mFullScreenCheckFirstTips = bl;
        edit_confs.putBoolean(ANDPY_CONFS_FULLSCREEN_CHECK_FIRST_TIP_KEY, bl);
        edit_confs.commit();
        releaseInstance();
    }
}
