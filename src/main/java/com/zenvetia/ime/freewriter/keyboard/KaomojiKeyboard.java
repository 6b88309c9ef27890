/*
 * Provides a soft-keyboard view of kaomoji sorted into fifteen pages: Recent first, then fourteen
 * categories read from string-array resources. onStartInputView inflates the layout and loads the
 * arrays. BuildList then turns each array into a RecyclerView of four-button rows kept in
 * mListViewList, and MyPageAdapter shows those views in a ViewPager under a row of title tabs,
 * where a cursor image follows the selected page. Tapping a button commits its text, then a posted
 * Runnable moves that text to the front of the static recent array, saves it through Settings and
 * rebuilds page 0. The touch and click listeners share mFunctionKeyLocked and
 * mFunctionKeyLockedView so only the pressed button can fire, and a page drag takes the same lock;
 * onFinishInputView saves state and drops the views so the next start rebuilds them.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.SoundManager;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.DateTimeUtil;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Also serves as its own touch and long-click listener. onTouch commits the inherited SecondChoice
 * preview text when the finger lifts. onLongClick only dismisses and clears that preview.
 */
public class KaomojiKeyboard extends BaseKeyboard implements View.OnTouchListener,
        View.OnLongClickListener {

    private static final String TAG = "KaomojiKeyboard";
    /**
     * Capacity of the recent list. kaomoji_recent is sized to it, and update_recent_kaomoji stops
     * mUsedRecent at it, so once 20 entries are stored each new one pushes the oldest out.
     */
    private static final int MAX_ALLOWED_KAOMOJI_RECENT = 20;
    /**
     * Filled once from R.array.kaomoji_categories while still empty. The tab loop reads entries 1
     * to 14, and getPageTitle reads any entry by category id.
     */
    private static String[] mCategoryTitles = {};
    /**
     * Sizes the adapter, tab and title arrays and limits MyOnClickListener indices. BuildList
     * fills category indices 0 to 14, so this count has to match its number of addKaomojiToList
     * calls.
     */
    private static int mCategories = 15;
    /**
     * Static, so recents outlive a single keyboard instance. Slots at and after mUsedRecent can be
     * null, and addKaomojiToList skips those nulls when it packs the Recent page.
     */
    private static String[] kaomoji_recent = new String[MAX_ALLOWED_KAOMOJI_RECENT];
    /**
     * Number of leading filled slots in kaomoji_recent, from 0 to 20. read_recent_kaomoji sets it
     * from what Settings returns.
     */
    private static int mUsedRecent = 0;
    /**
     * Each category array starts empty. loadKaomoji replaces it from resources on every
     * onStartInputView, before BuildList packs it into rows.
     */
    private static String[] kaomoji_basic = {};
    private static String[] kaomoji_joy = {};
    private static String[] kaomoji_love = {};
    private static String[] kaomoji_embarrassment = {};
    private static String[] kaomoji_dissatisfaction = {};
    private static String[] kaomoji_anger = {};
    private static String[] kaomoji_sadness = {};
    private static String[] kaomoji_fear = {};
    private static String[] kaomoji_indifference = {};
    private static String[] kaomoji_confusion = {};
    private static String[] kaomoji_surprise = {};
    private static String[] kaomoji_action = {};
    private static String[] kaomoji_animal = {};
    private static String[] kaomoji_other = {};

    View rootView;
    ViewPager myViewPager;
    ZenvetiaSkb mCurrentSkb;
    ZenvetiaSkb mFunctionSkb;
    ZenvetiaSkbView mInputView;
    ZenvetiaSkb.SkbKey mEnterKey;
    ZenvetiaSkbView mFunctionView;
    MyPageAdapter adapter;
    ImageView cursorView;
    /**
     * One adapter per category. addKaomojiToList replaces the entry at its index on every rebuild,
     * including each Recent refresh.
     */
    HashMapAdapter[] mListViewAdapter = new HashMapAdapter[mCategories];
    /**
     * Tab views by page: slot 0 is the Recent image, and slots 1 to 14 are the title TextViews
     * added in onStartInputView.
     */
    private View[] label_array = new View[mCategories];
    /**
     * Rows gathered while building pages. getPageTitle searches them for a matching "button1" to
     * recover a category id. Only the first 15 rows are inserted, and each goes in at its category
     * index. After that, only index 0 is overwritten, by rows from a Recent rebuild.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<>();
    /**
     * Created lazily in onStartInputView and only cleared afterwards. Slot i holds category i's
     * RecyclerView, and MyPageAdapter uses this same list as its pages.
     */
    private ArrayList<RecyclerView> mListViewList = null;
    /**
     * Set on ACTION_DOWN by onTouchListener and on a pager drag by SetIfKeyLocked. While it is
     * true, onKey drops every code and onClickListener ignores every button except
     * mFunctionKeyLockedView.
     */
    private boolean mFunctionKeyLocked;
    /**
     * The button that took the lock on ACTION_DOWN. Only its own UP or CANCEL, or its click,
     * releases the lock; SetIfKeyLocked(false) does not clear it.
     */
    private View mFunctionKeyLockedView;
    /**
     * Font used for every button and for measuring text in calcTextSize. It is recreated on each
     * start and set to null on finish.
     */
    Typeface df2 = null;
    /**
     * Zero means the cell sizes are not measured yet. onStartInputView, onConfigurationChanged and
     * onFinishInputView reset all four, and the next onBindViewHolder measures them again.
     */
    private int parent_height = 0;
    private int parent_width = 0;
    private int child_height = 0;
    private int child_width = 0;
    /**
     * Text size in sp given to buttons with no kaomoji. Measured buttons use calcTextSize instead.
     */
    private int current_sp = 12;
    /**
     * Divides the pager height into cell rows: 3 in landscape, 4 otherwise.
     */
    private int display_lines = 4;
    private int offset = 0;
    /**
     * Index of the selected page, restored from Settings. onPageSelected reads it as the previous
     * tab before it overwrites it.
     */
    private int currIndex = 0;
    /**
     * Width of the current tab, taken in InitImageView. While it is 0, onPageScrolled repeats the
     * cursor setup and jumps the pager to currIndex.
     */
    private int bmpW = 0;

    private HorizontalScrollView scroller;
    private LinearLayout titleLayout;
    private ImageView recent_view;
    private LinearLayout mPagerLayout = null;

    /**
     * Gates all of PlaySoundAndVibrate, before any check of the sound and vibrate settings.
     */
    private boolean mPressSound = true;
    private SoundManager mSoundManager = null;
    private Vibrator mVibrator = null;

    public KaomojiKeyboard() {
    }

    /**
     * Moves value to the front of the recents. Example with [A,B,C], where mUsedRecent is 3:
     * tapping C finds slot 2, shifts to [A,A,B] and writes C, giving [C,A,B]. A new D raises the
     * count to 4, shifts to [A,A,B,C] and writes D, giving [D,A,B,C]. Null or empty values change
     * nothing.
     */
    private void update_recent_kaomoji(String value) {

        if (value == null) {
            PPLog.debugLog(TAG, "******** skip null entry");
            return;
        } else if (value.isEmpty()) {
            PPLog.debugLog(TAG, "******** skip null entry");
            return;
        }
        int found_same = -1;
        // The code point before length() exists because value was proven non-empty above.
        PPLog.debugLog(TAG, "******** onClick, value = " + Integer.toHexString(value.codePointBefore(value.length())));
        for (int k = 0; k < mUsedRecent; k++) {
            // Matching ignores case, so a kaomoji that differs only in letter case counts as a
            // duplicate, and the new spelling takes its place.
            if (value.equalsIgnoreCase(kaomoji_recent[k])) {
                found_same = k;
                break;
            }
        }
        PPLog.debugLog(TAG, "******** Found same = " + found_same);
        if (found_same != -1) {
            // Only the slots above the duplicate shift down, so the entries after it keep their
            // places.
            for (int m = found_same; m > 0; m--) {
                kaomoji_recent[m] = kaomoji_recent[m - 1];
            }
        } else {
            // At capacity the count stays at 20, and the shift below overwrites slot 19, which
            // drops the oldest entry.
            if (mUsedRecent < MAX_ALLOWED_KAOMOJI_RECENT) {
                mUsedRecent++;
            }

            for (int m = (mUsedRecent - 1); m > 0; m--) {
                kaomoji_recent[m] = kaomoji_recent[m - 1];
            }
        }
        kaomoji_recent[0] = value;
        // Persists the new order and rebuilds page 0 at once.
        update_Recent_Page();
    }

    /**
     * Returns false when the ringer is silent or vibrate-only and true in every other ringer mode.
     * PlaySoundAndVibrate needs both this and the key-sound setting before it plays a sound.
     */
    private boolean GetKeySoundEnable() {
        PPLog.debugLog(TAG, "GetKeySoundEnable ");
        AudioManager audioManager = (AudioManager) mInputMethodService.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) // For
        // mute
        // mode
        {
            PPLog.debugLog(TAG, "GetKeySoundEnable bSilentMode");
            PPLog.debugLog(TAG, "GetKeySoundEnable Is bSilentMode");
            return false;
        }
        return true;
    }

    /**
     * Sound and vibration are decided separately. The sound needs the key-sound setting and a
     * ringer that allows it. Vibration only needs the vibrate setting to be something other than
     * "0".
     */
    private void PlaySoundAndVibrate() {
        PPLog.debugLog(TAG, "********KaomojiKeyboard : PlaySoundAndVibrate(), mPressSound = " + mPressSound);
        if (mPressSound) {
            PPLog.debugLog(TAG, "********KaomojiKeyboard : PlaySoundAndVibrate(), Settings.getKeySound(mInputMethodService) = " + Settings.getKeySound(mInputMethodService) + " GetKeySoundEnable()= " + GetKeySoundEnable());
            if (Settings.getKeySound(mInputMethodService) == true
                    && GetKeySoundEnable() == true) {
                if (mSoundManager != null) {
                    mSoundManager.playKeyDown(); // 按鍵按下音效
                }
            }
            PPLog.debugLog(TAG, "********KaomojiKeyboard : PlaySoundAndVibrate(), Settings.getVibrate(mInputMethodService) = " + Settings.getVibrate(mInputMethodService));
            if (!Settings.getVibrate(
                    mInputMethodService).equals("0")) {
                // The setting is a string, parsed with Integer.valueOf, so it must hold a decimal
                // integer. The value is passed to Vibrator.vibrate as a duration in milliseconds.
                int vibrate = Integer.valueOf(
                        Settings.getVibrate(mInputMethodService))
                        .intValue();
                if (mVibrator != null) {
                    mVibrator.vibrate(vibrate);
                }
            }
        }
    }

    /**
     * Saves first, then rebuilds index 0. Slot 0 already exists by then, so addKaomojiToList hands
     * the new adapter to the RecyclerView the pager is already showing.
     */
    private void update_Recent_Page() {
        save_recent_kaomoji();
        addKaomojiToList(kaomoji_recent, "Recent", 0);
    }

    /**
     * Builds the page for one category. Entries are packed four per row into maps keyed "belongs",
     * "id" and "button1".."button4", and rows are keyed "Page0", "Page1"... in order. A new
     * RecyclerView for them is appended at slot index of mListViewList, or the view already in
     * that slot takes them. Returns the array length, nulls included, so Recent always counts 20.
     */
    private int addKaomojiToList(String[] kaomojiList, String belongsTo, int index) {
        LinkedHashMap<String, Object> lhash = new LinkedHashMap<>();
        int i = 0;
        int kaomojiCount = 0;
        int page = 0;

        // Each pass makes one row. Example: 10 non-null entries give rows of 4, 4 and 2, and the
        // last row gets null for button3 and button4. An empty array skips the loop, so the page
        // has no rows but still takes its slot.
        while (kaomojiCount < kaomojiList.length) {
            // single page
            HashMap<String, String> keyboard = new HashMap<>();
            keyboard.put("belongs", belongsTo);
            keyboard.put("id", Integer.toString(index));
            // null entries are skipped and do not take a key slot
            i = 0;
            while (i < 4 && kaomojiCount < kaomojiList.length) {
                int numbers = i + 1;
                String button = "button";

                // Numbers here only go up to 4, so only the first branch runs. The char branch
                // would turn 10 into "buttonA", because 10 + '7' is 'A'.
                if (numbers < 10) {
                    button += Integer.toString(numbers);
                } else {
                    button += String.valueOf((char) (numbers + '7'));
                }
                String key = kaomojiList[kaomojiCount];
                if (key != null) {
                    keyboard.put(button, key); // single key
                    i = numbers;
                }
                kaomojiCount++; // next contents
            }

            // Fills the rest of the row with null keys, so every row has button1 to button4.
            // onBindViewHolder shows those as empty, disabled buttons.
            for (; i < 4; i++) {
                int numbers = i + 1;
                String button = "button";

                if (numbers < 10) {
                    button += Integer.toString(numbers);
                } else {
                    button += String.valueOf((char) (numbers + '7'));
                }
                keyboard.put(button, null); // single key
            }
            if (list.size() < mCategories) {
                list.add(index, keyboard);
            } else {
                if (index == 0) {
                    list.set(index, keyboard);
                }
            }

            // Add page to pages.
            lhash.put("Page" + page, keyboard); // single page
            page++;
        }

        RecyclerView view = new RecyclerView(mInputMethodService);
        // One vertical span gives one row item per line.
        final StaggeredGridLayoutManager layoutManager = new WrapContentStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        view.setLayoutManager(layoutManager);
        mListViewAdapter[index] = new HashMapAdapter(lhash, index);
        view.setAdapter(mListViewAdapter[index]);
        mListViewAdapter[index].notifyDataSetChanged();

        // Slots must be filled in ascending index order, starting from an empty list, because
        // add(index, ...) throws when index exceeds the size. Later calls for an existing index,
        // as from update_Recent_Page, give the new rows to that slot's view, the one the pager shows.
        if (mListViewList.size() > index) {
            mListViewList.get(index).setAdapter(mListViewAdapter[index]);
            Objects.requireNonNull(mListViewList.get(0).getAdapter()).notifyDataSetChanged();
        } else {
            mListViewList.add(index, view);
            Objects.requireNonNull(mListViewList.get(index).getAdapter()).notifyDataSetChanged();
        }

        return kaomojiList.length;
    }

    /**
     * Rebuilds every page from scratch. It reads the saved recents and page index first, then adds
     * categories in ascending index order, as addKaomojiToList requires. The summed count is only
     * logged, and Recent always adds 20 to it.
     */
    private void BuildList() {

        list.clear();
        mListViewList.clear();
        int count = 0;
        read_recent_kaomoji();
        count += addKaomojiToList(kaomoji_recent, "Recent", 0);
        count += addKaomojiToList(kaomoji_basic, "Basic", 1);
        count += addKaomojiToList(kaomoji_joy, "Joy", 2);
        count += addKaomojiToList(kaomoji_love, "Love", 3);
        count += addKaomojiToList(kaomoji_embarrassment, "Embarrassment", 4);
        count += addKaomojiToList(kaomoji_dissatisfaction, "Dissatisfaction", 5);
        count += addKaomojiToList(kaomoji_anger, "Anger", 6);
        count += addKaomojiToList(kaomoji_sadness, "Sadness", 7);
        count += addKaomojiToList(kaomoji_fear, "Fear", 8);
        count += addKaomojiToList(kaomoji_indifference, "Indifference",9);
        count += addKaomojiToList(kaomoji_confusion, "Confusion", 10);
        count += addKaomojiToList(kaomoji_surprise, "Surprise", 11);
        count += addKaomojiToList(kaomoji_action, "Action", 12);
        count += addKaomojiToList(kaomoji_animal, "Animal", 13);
        count += addKaomojiToList(kaomoji_other, "Other", 14);

        PPLog.debugLog(TAG, "******** total kaomoji_count = " + count);
    }

    /**
     * Saves both the recents and currIndex. Without a service it saves nothing.
     */
    private void save_recent_kaomoji() {
        if (mInputMethodService != null) {
            Settings.save_recent_kaomoji(mInputMethodService, kaomoji_recent, mUsedRecent);
            Settings.save_page_kaomoji(mInputMethodService, currIndex);
        }
    }

    /**
     * Restores the recent array with its count and the saved page index. Without a service the
     * static values stay as they are.
     */
    private void read_recent_kaomoji() {
        if (mInputMethodService != null) {
            mUsedRecent = Settings.read_recent_kaomoji(mInputMethodService, kaomoji_recent, MAX_ALLOWED_KAOMOJI_RECENT);
            currIndex = Settings.read_page_kaomoji(mInputMethodService);
        }
    }

    /**
     * Saves page 0 whenever any recent exists, so the next start opens Recent; otherwise it saves
     * the current page. onFinishInputView calls this after save_recent_kaomoji, so this value is
     * the one left stored.
     */
    private void save_current_kaomoji_page() {
        if (mInputMethodService != null) {
            if (mUsedRecent > 0) { // always stays on recent
                Settings.save_page_kaomoji(mInputMethodService, 0);
            } else {
                Settings.save_page_kaomoji(mInputMethodService, currIndex);
            }
        }
    }

    /**
     * Reads only the page index; the recent array is left as is.
     */
    private void read_current_kaomoji_page() {
        if (mInputMethodService != null) {
            currIndex = Settings.read_page_kaomoji(mInputMethodService);
        }
    }

    /**
     * Finds the cursor image, sizes it to the tab at index and shifts it by that tab's x plus 4,
     * the same 4 onPageSelected adds. A tab that is not laid out yet has width 0, so bmpW stays 0
     * and onPageScrolled runs this again on a later callback.
     */
    private void InitImageView(View rootView, int index) {

        cursorView = rootView.findViewById(R.id.cursor);

        if (titleLayout != null) {
            View view = titleLayout.getChildAt(index);
            if (view != null) {
                int text_width = view.getWidth();
                int text_pos = (int)view.getX();
                bmpW = text_width;
                Log.d(TAG, "InitImageView: " + text_width);
                Log.d(TAG, "InitImageView: " + text_pos);

                Matrix image_matrix = new Matrix(cursorView.getImageMatrix());
                image_matrix.reset();
                image_matrix.postTranslate(text_pos + 4, 0);

                ViewGroup.LayoutParams params = cursorView.getLayoutParams();
                params.width = text_width;
                cursorView.setScaleType(ImageView.ScaleType.MATRIX);
                cursorView.setImageMatrix(image_matrix);
            }
        }

    }

    /**
     * Locking only sets the flag. Unlocking also cancels drag-and-drop, pending long press,
     * pending input events and animation on the view that holds the lock.
     */
    private void SetIfKeyLocked(boolean lock) {
        mFunctionKeyLocked = lock;
        if (lock == false) {
            if (mFunctionKeyLockedView != null) {
                mFunctionKeyLockedView.cancelDragAndDrop();
                mFunctionKeyLockedView.cancelLongPress();
                mFunctionKeyLockedView.cancelPendingInputEvents();
                mFunctionKeyLockedView.clearAnimation();
            }
        }
    }

    private boolean GetIfKeyLocked() {
        return mFunctionKeyLocked;
    }

    /**
     * Left empty: this keyboard commits each kaomoji directly and keeps no composing text.
     */
    @Override
    public void resetComposingText() {

    }

    /**
     * Raises a Paint text size in pixels by one from 6 until the string's width reaches the
     * shorter cell side, then picks that size or the one before it. It converts the result to sp
     * and clamps it to 6..20. Example: with a 60 px side, if size 15 is first to reach 60 px, size
     * 15 is kept only if its overshoot is below the last gap and below 6 px; otherwise 14 is used,
     * and at scaledDensity 2 that gives 7 sp.
     */
    private int calcTextSize(String data) {
        Paint text_paint = new Paint();
        Rect text_bounds = new Rect();
        int select_size = 6; // min size is 6, sp
        int check_size = select_size;
        int density = 160;
        double least_diff = 0.0f;

        DisplayMetrics metrics = mInputMethodService.getResources().getDisplayMetrics();
        density = (int) (metrics.density * 160);

        text_paint.setTypeface(df2);
        text_paint.setTextSize(select_size);
        PPLog.debugLog(TAG, "******** density = " + metrics.density);
        PPLog.debugLog(TAG, "******** densityDpi = " + density);
        PPLog.debugLog(TAG, "******** metrics.scaledDensity = " + metrics.scaledDensity);

        // When the cells are not measured yet, measured_size is 0 and the loop never runs. The
        // size then falls to 5 px, which converts and clamps to 6 sp.
        double measured_size = child_width;
        if (child_width >= child_height)
            measured_size = child_height;

        double spec_distance = measured_size * 0.1;

        // Stops either when the text fills the side or when the size in pixels reaches the side
        // itself.
        while (check_size < measured_size) {

            if(text_paint.measureText(data) >= measured_size)
                break;

            double diff = Math.abs(text_paint.measureText(data) - measured_size);

            least_diff = diff;
            check_size++;
            text_paint.setTextSize(check_size);
        }

        // pick value closer to measured_size
        double diff = Math.abs(text_paint.measureText(data) - measured_size);
        if (diff < least_diff && diff < spec_distance) {
            select_size = check_size;
        } else {
            select_size = check_size - 1;
        }

        PPLog.debugLog(TAG, "******** select_size = " + select_size);
        // convert px to sp
        select_size = (int) (select_size / metrics.scaledDensity + 0.5);
        PPLog.debugLog(TAG, "******** current_sp = " + select_size);

        if (select_size < 6)
            select_size = 6;
        else if (select_size > 20)
            select_size = 20;

        return select_size;
    }

    /**
     * Order matters here. The lists and titles exist before pages are built, recents and the page
     * index are read before the pager appears, and the tabs exist before the page listener can
     * move the cursor. setInputView runs before super.onStartInputView.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {

        // Kept across views: onFinishInputView only clears this list. MyPageAdapter reads the same
        // instance.
        if (mListViewList == null)
            mListViewList = new ArrayList<>();

        if (mCategoryTitles.length == 0) {
            mCategoryTitles = mInputMethodService.getResources().getStringArray(R.array.kaomoji_categories);
        }
        mSoundManager = SoundManager.getInstance(mInputMethodService);
        mVibrator = (Vibrator)mInputMethodService.getSystemService(Context.VIBRATOR_SERVICE);

        rootView = mInputMethodService.getLayoutInflater().inflate(
                R.layout.kaomoji_keyboard_view, null);

        // fix navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (Utility.isPortrait(mInputMethodService)) {
                LinearLayout ll = rootView.findViewById(R.id.ime_base_skb);
                if (Utility.isSamsungOneUI()) {
                    ll.setPadding(0, 0, 0, 0);
                } else {
                    if (Utility.getNavBarInteractionMode(mInputMethodService) == 0) {
                        ll.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService));
                    } else {
                        ll.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
                    }
                }
            } else {
                LinearLayout ll = rootView.findViewById(R.id.ime_base_skb);
                if (Utility.isSamsungOneUI()) {
                    ll.setPadding(0, 0, 0, 0);
                } else {
                    if (Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
                        ll.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
                    }
                }
            }
        }

        mFunctionView = rootView.findViewById(R.id.kaomoji_func_keyboard);
        mPagerLayout = rootView.findViewById(R.id.viewpager_container);

        Configuration conf = mInputMethodService.getResources().getConfiguration();
        parent_height = 0;
        parent_width = 0;
        child_height = 0;
        child_width = 0;

        if (conf != null && conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            display_lines = 3;
        } else {
            display_lines = 4;
        }

        // Falls back to Typeface.DEFAULT if create returns null.
        df2 = Typeface.create("Droid-sans", Typeface.NORMAL);
        PPLog.debugLog(TAG, "******** if droid-sans available? " + (df2 != null));
        if(df2 == null) {
            df2 = Typeface.DEFAULT;
            PPLog.debugLog(TAG, "******** Use default font, family is : " + df2.toString());
        }
        // The arrays load on every start, but pages are built only when list is empty.
        // onFinishInputView clears list, so each start after a finish builds them again.
        loadKaomoji(rootView);
        if (list.isEmpty()) {
            BuildList();
        }
        // BuildList already read the index, but it is skipped when list still holds rows, so this
        // read covers that case.
        read_current_kaomoji_page();

        myViewPager = new ViewPager(mInputMethodService);
        PPLog.releaseLog(TAG,
                "mCategoryViewPager initialized, on Time : " +
                        DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS") +
                        ", mCategoryViewPager = " + myViewPager);
        DisplayMetrics metricsB = mInputMethodService.getResources().getDisplayMetrics();
        // The pager is as wide as the screen and one third of the screen height; onBindViewHolder
        // later measures cells from it.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                metricsB.widthPixels, metricsB.heightPixels / 3);
        myViewPager.setLayoutParams(lp);
        mPagerLayout.addView(myViewPager);
        // The adapter holds the same mListViewList instance, so the pages are exactly the
        // RecyclerViews BuildList placed there.
        adapter = new MyPageAdapter(mInputMethodService, R.layout.kaomoji_symbols_view, mListViewList);
        scroller = rootView.findViewById(R.id.kaomoji_scroller);
        titleLayout = rootView.findViewById(R.id.kaomoji_titlebtn_layout);

        recent_view = rootView.findViewById(R.id.kaomoji_recent_used);
        recent_view.setOnClickListener((new MyOnClickListener(0)));
        label_array[0] = recent_view;
        // Tab i+1 takes title i+1 and is appended. titleLayout child n is tab n only when the
        // layout starts with exactly one child, and onPageSelected relies on that match.
        for (int i = 0; i < mCategories - 1; i++) {
            TextView tb = (TextView)mInputMethodService.getLayoutInflater().inflate(R.layout.kaomoji_title_view, null);
            tb.setText(mCategoryTitles[i + 1]);
            tb.setTextSize(14);
            tb.setTypeface(Typeface.DEFAULT_BOLD);
            tb.setOnClickListener((new MyOnClickListener(i + 1)));

            titleLayout.addView(tb, titleLayout.getChildCount());
            label_array[i + 1] = titleLayout.getChildAt(i + 1);
        }

        myViewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // && binds tighter than ||, so this reads (no recents and page 0) or page -1. Either case
        // moves to page 1. Example: with empty recents and a saved page 0, the keyboard opens on
        // the first category.
        if ((mUsedRecent == 0) && (currIndex == 0) || (currIndex == -1)) {
            currIndex = 1;
        }

        // The pager is not moved here. The bmpW == 0 branch of onPageScrolled posts
        // setCurrentItem(currIndex) once a scroll callback arrives.
        myViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        PPLog.debugLog(TAG, "******** KaomojiKeyboard : mInputView = " + mInputView);
        // Builds the function row from R.xml.emoji_page and attaches it to mFunctionView; its key
        // presses come back through onKey.
        mFunctionSkb = new ZenvetiaSkb(mInputMethodService, R.xml.emoji_page);
        initKeyStyle(mFunctionSkb);
        mFunctionView.setOnKeyboardActionListener(this);
        setKeyboardTo(mFunctionView, mFunctionSkb);
        PPLog.debugLog(TAG, "******** before setInputView");
        mInputMethodService.setInputView(rootView);
        PPLog.debugLog(TAG, "******** before super.onStartInputView");
        super.onStartInputView(attribute, restarting);
        PPLog.debugLog(TAG, "******** before postDelayed");
    }

    /**
     * Drops every code while a button or a page drag holds the lock. Otherwise each code always
     * reaches super.onKey after its own handling.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        PPLog.debugLog(TAG, "******** primaryCode = " + primaryCode + " keyCodes = " + keyCodes);
        if (mFunctionKeyLocked) {
            return;
        }
        // These codes persist recents before switching keyboards, and KEYCODE_KAOMOJI only persists. Any
        // other code that is not a function key is committed as one char.
        if (primaryCode == Const.KEYCODE_MODE_MAIN_SKB) {
            save_recent_kaomoji();
            mInputMethodService.emojiSwitchBack();
        } else if (primaryCode == Const.KEYCODE_EMOJI) {
            save_recent_kaomoji();
            mInputMethodService.switchToEmojiKeyboard();
        } else if (primaryCode == Const.KEYCODE_KAOMOJI) {
            save_recent_kaomoji();
        } else if (primaryCode == Const.KEYCODE_GIF) {
            save_recent_kaomoji();
            mInputMethodService.switchToGifKeyboard();

        } else {
            if (!isFunctionKey(primaryCode)) {
                mInputMethodService.getCurrentInputConnection().commitText(
                        String.valueOf((char) primaryCode), 1);
            }
        }
        super.onKey(primaryCode, keyCodes);
    }

    /**
     * Saves recents first, even when it then returns early because skb or mInputView is null.
     * Otherwise it makes skb current, shows it and refreshes the enter icon from its KEYCODE_ENTER
     * key.
     */
    private void setKeyboardTo(ZenvetiaSkb skb) {
        PPLog.debugLog(TAG, "******** setKeyboardTo, skb = " + skb + " mInputView = " + mInputView);
        save_recent_kaomoji();
        if (skb == null)
            return;

        if (mInputView == null)
            return;

        mCurrentSkb = skb;
        mInputView.setKeyboard(mCurrentSkb);
        mEnterKey = (ZenvetiaSkb.SkbKey) mCurrentSkb.searchKey(KEYCODE_ENTER);
        refreshEnterKeyIcon();
    }

    /**
     * Same as the single-argument form, but for a given view, and mCurrentSkb is left unchanged.
     */
    private void setKeyboardTo(ZenvetiaSkbView skbView, ZenvetiaSkb skb) {
        PPLog.debugLog(TAG, "******** setKeyboardTo, skb = " + skb + " skbView = " + skbView);
        save_recent_kaomoji();
        if ((skb == null) || (skbView == null)) {
            return;
        }

        skbView.setKeyboard(skb);
        mEnterKey = (ZenvetiaSkb.SkbKey) skb.searchKey(KEYCODE_ENTER);
        refreshEnterKeyIcon();
    }

    @Override
    public View getInputView() {
        return rootView;
    }

    /**
     * Can return null, because onFinishInputView sets mCurrentSkb to null.
     */
    @Override
    protected ZenvetiaSkb getKeyboard() {
        return mCurrentSkb;
    }

    /**
     * Tears the view down in a fixed order. It empties the pager container, saves recents and then
     * the page, and clears the page views and rows. It then detaches the adapter and resets the
     * cell sizes. Everything that holds a view or service is released before super runs.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {

        if (mPagerLayout != null) {
            mPagerLayout.removeAllViews();
        }
        mInputView = null;
        mCurrentSkb = null;
        bmpW = 0;
        save_recent_kaomoji();
        save_current_kaomoji_page();
        rootView = null;
        if (mListViewList != null)
            mListViewList.clear();

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (myViewPager != null)
            myViewPager.setAdapter(null);
        adapter = null;
        mFunctionView = null;
        df2 = null;
        // Clearing the rows is what makes the next onStartInputView call BuildList again.
        if (list != null)
            list.clear();
        myViewPager = null;

        parent_height = 0;
        parent_width = 0;
        child_height = 0;
        child_width = 0;
        // Empty buttons will use 25 sp until this is set again.
        current_sp = 25;
        mSoundManager = null;
        mVibrator = null;
        super.onFinishInputView(finishingInput);
    }

    /**
     * Acts only on finger lift, and only when a preview popup and SecondChoice are both set. It
     * sends the first code point of SecondChoice through onKey, closes the popup and returns true
     * to consume the event; in every other case it returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            PPLog.debugLog(TAG, "******** 手指已經離開 : " + SecondChoice);
            if (mPreviewPopup != null && SecondChoice != null) {
                PPLog.debugLog(TAG, "******** 文字釋放 : " + SecondChoice);
                PPLog.debugLog(TAG, "******** SecondChoice.codePointAt(0) = " + SecondChoice.codePointAt(0));
                onKey(SecondChoice.codePointAt(0), null);
                if (mPreviewPopup.isShowing()) {
                    mPreviewPopup.dismiss();
                }
                mPreviewPopup = null;
                SecondChoice = "";
                return true;
            }
        }
        return false;
    }

    private boolean isLandscape() {
        PPLog.debugLog(TAG, "isLandscape");
        return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns twice the child's height in every case except a low-density portrait display, which
     * gets 1.5 times. Example: a 40 px child gives 80 px, or 60 px in low-density portrait.
     */
    private int getPreviewheightDevcesDensityDpi(View child) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mInputMethodService
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        display.getMetrics(metrics);
        int density = metrics.densityDpi;

        if (density >= DisplayMetrics.DENSITY_HIGH) {
            if (isLandscape()) {
                return child.getHeight() * 2;
            } else {
                return child.getHeight() * 2;
            }

        } else if (density < DisplayMetrics.DENSITY_HIGH && density >= DisplayMetrics.DENSITY_MEDIUM) {
            if (isLandscape()) {
                return child.getHeight() * 2;
            } else {
                return child.getHeight() * 2;
            }

        } else { // low density

            if (isLandscape()) {
                return child.getHeight() * 2;
            } else {
                return (int) (child.getHeight() * 1.5);
            }
        }
    }

    /**
     * The cast requires v to be a TextView, and the text it reads is thrown away. Any showing
     * preview is dismissed, the popup and SecondChoice are always cleared, and returning true
     * marks the long press as handled.
     */
    @Override
    public boolean onLongClick(View v) {
        ((TextView) v).getText().toString();
        PPLog.debugLog(TAG, "onLongClick");
        if (mPreviewPopup != null) {
            if (mPreviewPopup.isShowing()) {
                mPreviewPopup.dismiss();
                mPreviewPopup = null;
                SecondChoice = "";
            }
        }
        mPreviewPopup = null;
        SecondChoice = "";
        return true;
    }

    /**
     * Zeroing the sizes makes the next bind measure cells again for the new orientation, which
     * also switches between 3 and 4 display lines.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PPLog.debugLog(TAG, "******** KaomojiKeyboard, onConfigurationChanged");
        parent_height = 0;
        parent_width = 0;
        child_height = 0;
        child_width = 0;

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) // 橫放
        {
            PPLog.debugLog(TAG, "******** 橫放");
            display_lines = 3;
        } else { // 直立
            PPLog.debugLog(TAG, "******** 直立 or other");
            display_lines = 4;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * one and two are fixed when the listener is built, from the offset and bmpW values at that
     * moment.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        int one = offset * 2 + bmpW;// 兩個相鄰頁面的偏移量
        int two = one * 2;

        /**
         * A drag locks the buttons, so onKey and onClickListener ignore input that comes with a
         * swipe. Settling unlocks them and cancels pending events on the locked view; the idle
         * state changes nothing.
         */
        @Override
        public void onPageScrollStateChanged(int arg0) {
            PPLog.debugLog(TAG, "******** onPageScrollStateChanged, arg0 = " + arg0);
            switch (arg0) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    if (!GetIfKeyLocked())
                        SetIfKeyLocked(true);
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    if (GetIfKeyLocked())
                        SetIfKeyLocked(false);
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            PPLog.debugLog(TAG, "******** onPageScrolled, currentpage(arg0) = " + arg0 + " offset percent(arg1) = " + arg1 + " offset pixel(arg2) = " + arg2);
            PPLog.debugLog(TAG, "******** bmpW = " + bmpW);

            // bmpW is 0 until InitImageView measures a laid-out tab. This places the cursor and
            // syncs the tab strip, then posts the jump to the saved page so it runs after this
            // callback. The index is captured first, so the post uses the page as it was when
            // scheduled.
            if (bmpW == 0) {
                final int temp_index = currIndex;
                InitImageView(rootView, currIndex);
                onPageSelected(currIndex);
                if(rootView != null) {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            PPLog.releaseLog(TAG,
                                    "onPageScrolled, on Time : " +
                                            DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS") +
                                            ", mCategoryViewPager = " + myViewPager);
                            if (myViewPager != null) {
                                myViewPager.setCurrentItem(temp_index, false);
                            }
                        }
                    });

                }
            }
        }

        /**
         * Reads currIndex as the old tab before replacing it. The cursor moves from the old tab's
         * x plus 4 to the new one's, with zero duration, and fillAfter keeps it there. If the new
         * tab is missing, nothing changes, currIndex included.
         */
        @Override
        public void onPageSelected(int arg0) { // arg0 is page
            // index
            PPLog.debugLog(TAG, "******** 頁面跳轉完成 onPageSelected, arg0 = " + arg0);

            View previous_tv = titleLayout.getChildAt(currIndex);
            View current_tv = titleLayout.getChildAt(arg0);
            DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();

            if (current_tv != null) {
                int fromXDelta = (int) previous_tv.getX() + 4;
                int toXDelta = (int) current_tv.getX() + 4;
                TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
                currIndex = arg0;
                animation.setFillAfter(true);// True:圖片停在動畫結束位置
                animation.setDuration(0);// 0 no animation
                if (cursorView != null) {
                    ViewGroup.LayoutParams params = cursorView.getLayoutParams();
                    params.width = current_tv.getWidth();
                    cursorView.requestLayout();
                    cursorView.startAnimation(animation);
                }
                // compute if need to change scroller
                if (scroller != null) {
                    // Brings tabs past the middle of the screen toward the centre. Example: on a
                    // 1080 px screen a tab at 900 scrolls the strip to 360, and one at 400 scrolls
                    // it back to 0.
                    int c_x_pos = current_tv.getLeft();
                    if (c_x_pos > (dm.widthPixels / 2)) {
                        scroller.smoothScrollTo(c_x_pos - (dm.widthPixels / 2), 0);
                    } else {
                        scroller.smoothScrollTo(0, 0);
                    }
                }
            }

            titleLayout.requestLayout();
            titleLayout.invalidate();
        }
    }

    /**
     * An out-of-range index leaves 0, the Recent page. A click plays the feedback at once and
     * moves the pager with animation 150 ms later, but only if the view and pager still exist
     * then.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            if (i < mCategories && i >= 0) {
                index = i;
            }
        }

        @Override
        public void onClick(View v) {
            PlaySoundAndVibrate();
            if(rootView != null) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PPLog.releaseLog(TAG,
                                "click Listener, on Time : " +
                                        DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS") +
                                        ", mCategoryViewPager = " + myViewPager);
                        if (myViewPager != null) {
                            if (index < mCategories && index >= 0)
                                myViewPager.setCurrentItem(index);
                        }
                    }
                }, 150);

            }
        }
    }

    /**
     * Pages are the RecyclerViews in the shared list, one per category, in index order. Titles are
     * taken from mCategoryTitles when the adapter is built.
     */
    class MyPageAdapter extends PagerAdapter {
        private final String[] pagerTitles = mCategoryTitles;
        private ArrayList<RecyclerView> mListViews;
        private Context context;
        private int layoutId;

        MyPageAdapter(Context context, int layoutId, ArrayList<RecyclerView> listViews) {
            this.mListViews = listViews;
            this.context = context;
            this.layoutId = layoutId;
        }

        /**
         * Finds the title by reading the first button text on the page's view and searching list
         * for a row whose "button1" matches it. The row's "id" then indexes the titles. The result
         * is empty if the view has no such TextView or no row matches.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            TextView tv_cate = mListViewList.get(position).findViewById(R.id.kaomoji_button1_1);
            if (tv_cate == null)
                return "";
            String check = String.valueOf(tv_cate.getText());
            int size = list.size();
            int pos = -1;

            for (int i = 0; i < size; i++) {
                HashMap<String, String> item = list.get(i);
                String checkvalue = item.get("button1");
                PPLog.debugLog(TAG, "******** checkvalue = " + checkvalue);
                if (check.equalsIgnoreCase(checkvalue)) {
                    pos = Integer.parseInt(item.get("id"));
                    PPLog.debugLog(TAG, "******** pos = " + pos);
                    break;
                }
            }

            if (pos != -1) {
                return pagerTitles[pos];
            } else {
                return "";
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {

            // Checks the size first, because onFinishInputView can empty the list before the pager
            // removes its pages.
            if (mListViews != null && mListViews.size() > position) {
                ((ViewPager) container).removeView(mListViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * The page key is the view itself, and isViewFromObject matches it by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PPLog.debugLog(TAG, "******** instantiateItem, ViewPager = " + container + " index = " + position);
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (arg1);
        }

        /**
         * Returning null keeps no pager state, and restoreState only logs, so the page comes from
         * currIndex instead.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
            PPLog.debugLog(TAG, "restoreState");
        }

        @Override
        public void startUpdate(ViewGroup container) {
            if (container instanceof RecyclerView) {
                ((RecyclerView) container).getAdapter().notifyDataSetChanged();
            }
            container.requestLayout();
            container.invalidate();
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged on the pager drop all pages and
         * instantiate them again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Shows one category's rows, one row per map entry. The key array is copied once in the
     * constructor, so position n reads key "Page" + n.
     */
    public class HashMapAdapter extends RecyclerView.Adapter<ViewHolder> {
        private LinkedHashMap<String, Object> mData = new LinkedHashMap<>();
        private String[] mKeys;
        private int index = 0;

        public HashMapAdapter(LinkedHashMap<String, Object> data, int tab_index) {
            mData = data;
            mKeys = mData.keySet().toArray(new String[data.size()]);
            index = tab_index;
        }

        /**
         * Each holder records the tab index this adapter was built for.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View keyboardSymbol = mInputMethodService.getLayoutInflater()
                    .inflate(R.layout.kaomoji_symbols_view, null, false);
            ViewHolder viewHolder = new ViewHolder(keyboardSymbol);
            viewHolder.index = index;
            return viewHolder;
        }

        /**
         * The first bind after a reset measures cells from the pager. Example: a 1080×720 pager in
         * portrait gives cells 180 px tall and 154 px wide (720/4, 1080/7). The second block runs
         * only if the pager still reported a height of 0, and then measures from the row view with
         * (width - 20) / 4.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (parent_height == 0) {
                parent_height = myViewPager.getHeight();
                parent_width = myViewPager.getWidth();
                child_height = parent_height / display_lines;
                child_width = parent_width / 7;
            }

            // The cast holds because addKaomojiToList stores only HashMap rows in the map.
            HashMap<String, String> item = (HashMap<String, String>) mData.get(mKeys[position]);
            holder.itemView.setTag(item);

            if (parent_height == 0) {
                parent_height = holder.itemView.getHeight();
                parent_width = holder.itemView.getWidth();
                child_height = parent_height / display_lines;
                child_width = (parent_width - 20) / 4;
            }

            String key1, key2, key3, key4;
            TextView texts1 = holder.itemView.findViewById(R.id.kaomoji_button1_1);
            TextView texts2 = holder.itemView.findViewById(R.id.kaomoji_button1_2);
            TextView texts3 = holder.itemView.findViewById(R.id.kaomoji_button1_3);
            TextView texts4 = holder.itemView.findViewById(R.id.kaomoji_button1_4);

            // Each button's minimum height is the cell height less 4 px.
            texts1.setMinHeight(child_height - 4);
            texts2.setMinHeight(child_height - 4);
            texts3.setMinHeight(child_height - 4);
            texts4.setMinHeight(child_height - 4);

            texts1.setTypeface(df2);
            texts2.setTypeface(df2);
            texts3.setTypeface(df2);
            texts4.setTypeface(df2);

            key1 = item.get("button1");
            key2 = item.get("button2");
            key3 = item.get("button3");
            key4 = item.get("button4");

            texts1.setText(key1);
            texts2.setText(key2);
            texts3.setText(key3);
            texts4.setText(key4);

            // A null key keeps current_sp; any other key is measured by calcTextSize on every
            // bind.
            texts1.setTextSize((key1 == null) ? current_sp : calcTextSize(key1));
            texts2.setTextSize((key2 == null) ? current_sp : calcTextSize(key2));
            texts3.setTextSize((key3 == null) ? current_sp : calcTextSize(key3));
            texts4.setTextSize((key4 == null) ? current_sp : calcTextSize(key4));

            texts1.setOnClickListener(onClickListener);
            texts2.setOnClickListener(onClickListener);
            texts3.setOnClickListener(onClickListener);
            texts4.setOnClickListener(onClickListener);

            texts1.setOnTouchListener(onTouchListener);
            texts2.setOnTouchListener(onTouchListener);
            texts3.setOnTouchListener(onTouchListener);
            texts4.setOnTouchListener(onTouchListener);

            // Null or empty slots are disabled, and onClickListener also returns early on empty
            // text.
            if (key1 != null && !key1.isEmpty())
                texts1.setEnabled(true);
            else
                texts1.setEnabled(false);

            if (key2 != null && !key2.isEmpty())
                texts2.setEnabled(true);
            else
                texts2.setEnabled(false);

            if (key3 != null && !key3.isEmpty())
                texts3.setEnabled(true);
            else
                texts3.setEnabled(false);

            if (key4 != null && !key4.isEmpty())
                texts4.setEnabled(true);
            else
                texts4.setEnabled(false);
        }

        /**
         * Every row reports the same id, the adapter's tab index.
         */
        @Override
        public long getItemId(int position) {
            return index;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Catches any IndexOutOfBoundsException from the base layout; that layout pass simply ends and
     * nothing is rethrown.
     */
    private class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

        /**
         * Creates a StaggeredGridLayoutManager with given parameters.
         *
         * @param spanCount   If orientation is vertical, spanCount is number of columns. If
         *                    orientation is horizontal, spanCount is number of rows.
         * @param orientation {@link #VERTICAL} or {@link #HORIZONTAL}
         */
        public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
            super(spanCount, orientation);
        }



        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                // Do nothing.
            }
        }
    }

    /**
     * index is set by HashMapAdapter to the tab the row belongs to.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public int index;

        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The first ACTION_DOWN claims the lock for its button, and that button's events return false
     * so normal click handling goes on. Events on other buttons return true and are consumed until
     * the owner's UP or CANCEL releases the lock. Any other action, such as a move, is consumed
     * while any button holds the lock, the owner included.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (v == mFunctionKeyLockedView) {
                        mFunctionKeyLocked = false;
                        mFunctionKeyLockedView = null;
                        ret = false;
                    } else {
                        ret = true;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (mFunctionKeyLockedView == null) {
                        mFunctionKeyLocked = true;
                        mFunctionKeyLockedView = v;
                        ret = false;
                    } else {
                        ret = true;
                    }
                break;
                case MotionEvent.ACTION_CANCEL:
                    if (v == mFunctionKeyLockedView) {
                        mFunctionKeyLocked = false;
                        mFunctionKeyLockedView = null;
                        ret = false;
                    } else {
                        ret = true;
                    }
                    break;
                default:
                    ret = mFunctionKeyLockedView != null;
                    break;
            }
            return ret;
        }
    };

    /**
     * Ignores hidden views and, while the lock is held, any button other than its owner. It then
     * releases the lock. Non-empty text is committed right away with feedback. The recent update
     * is posted, so it runs on the handler's looper after this click returns.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!v.isShown()) {
                return;
            }
            if (mFunctionKeyLocked) {
                if (v != mFunctionKeyLockedView) {
                    return;
                }
            }
            mFunctionKeyLocked = false;
            mFunctionKeyLockedView = null;

            TextView tv = (TextView) v;
            CharSequence key = tv.getText();
            if (key == null) {
                return;
            }
            String keyStr = key.length() > 0 ? key.toString() : "";

            if (keyStr.length() <= 0) {
                return;
            }
            PlaySoundAndVibrate();
            mInputMethodService.getCurrentInputConnection()
                    .commitText(key, 1);

            updateRecentHandler.post(new Runnable() {
                @Override
                public void run() {
                    update_recent_kaomoji(keyStr);
                }
            });
        }
    };

    /**
     * Created with the keyboard object, so it posts to the looper of the thread that built it.
     */
    final Handler updateRecentHandler = new Handler();

    Handler handler = new Handler();

    /**
     * Replaces all fourteen category arrays from the inflated view's resources. The Recent array
     * is not touched, because it comes from Settings.
     */
    private void loadKaomoji(View rootView) {

        kaomoji_basic = rootView.getResources().getStringArray(R.array.kaomoji_basic);
        kaomoji_joy = rootView.getResources().getStringArray(R.array.kaomoji_joy);
        kaomoji_love = rootView.getResources().getStringArray(R.array.kaomoji_love);
        kaomoji_embarrassment = rootView.getResources().getStringArray(R.array.kaomoji_embarrassment);
        kaomoji_dissatisfaction = rootView.getResources().getStringArray(R.array.kaomoji_dissatisfaction);
        kaomoji_anger= rootView.getResources().getStringArray(R.array.kaomoji_anger);
        kaomoji_sadness= rootView.getResources().getStringArray(R.array.kaomoji_sadness);
        kaomoji_fear = rootView.getResources().getStringArray(R.array.kaomoji_fear);
        kaomoji_indifference = rootView.getResources().getStringArray(R.array.kaomoji_indifference);
        kaomoji_confusion = rootView.getResources().getStringArray(R.array.kaomoji_confusion);
        kaomoji_surprise = rootView.getResources().getStringArray(R.array.kaomoji_surprise);
        kaomoji_action = rootView.getResources().getStringArray(R.array.kaomoji_action);
        kaomoji_animal = rootView.getResources().getStringArray(R.array.kaomoji_animal);
        kaomoji_other = rootView.getResources().getStringArray(R.array.kaomoji_other);
    }
}
