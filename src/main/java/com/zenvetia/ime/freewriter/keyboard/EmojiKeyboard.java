/*
 * Shows an emoji panel for the input method: each start inflates a root view and builds nine grid
 * pages (recent first, then eight emoji groups) in a ViewPager. A row of tab icons sits above the
 * pages, a cursor image moves under the selected tab, and a function keyboard below switches back
 * to the main keyboard or to other panels. Emoji lists come from settings, or, when the first
 * group is empty, from a background task that turns hex code point resources into strings the font
 * can draw. Tapping a cell commits its text and moves it to the front of the static recent list,
 * which is saved with the current page. A lock shared by the cell listeners, the page listener and
 * onKey lets one cell press win at a time and blocks keys while a page is dragged.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.PaintCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.SoundManager;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;
import java.util.List;

public class EmojiKeyboard extends BaseKeyboard implements View.OnTouchListener, View.OnLongClickListener {

	private static final String       TAG                 = "EmojiKeyboard";

    /**
     * 21 entries fill exactly three rows of the seven-column grid used for every page.
     */
    private static final int MAX_ALLOWED_EMOJI_RECENT = 21;
    /**
     * Used only for glyph checks in processEmoji, so it carries default text settings.
     */
    private static final Paint paint =  new Paint();
	/**
	 * Page 0 is the recent list and pages 1 to 8 read emoji_available at index - 1, so this count
	 * covers both.
	 */
	private static final int mCategories = 9;
	/**
	 * Static, so the recent list outlives each opening of the panel; the newest entry is at 0 and
	 * slots from mUsedRecent on are unused.
	 */
	private static final String[] emoji_recent = new String[MAX_ALLOWED_EMOJI_RECENT];
	private static int mUsedRecent = 0;
    private static final String[] mCategoryTitles = { "Recent", "Faces", "Food", "Nature", "Place", "Activities", "Object", "Symbol", "Flag" };
    /**
     * Holds one array per emoji group, eight in all, in page order minus one; initialRecycler
     * fills it with empty placeholders first.
     */
    private static final ArrayList<String []> emoji_available = new ArrayList<String []>();
    /**
     * Stays 0 until the first load in the process, which sets it to the running SDK level; it is
     * passed to the settings save and read of the lists.
     */
    private static int emoji_version = 0;

    /**
     * offset is derived from the screen width in InitImageView, currIndex is the selected page
     * (restored from settings), and bmpW is the cursor width, where 0 means the cursor has not
     * been measured.
     */
    private int                 offset              = 0;
    private int                 currIndex           = 0;
    private int                 bmpW                = 0;
    
    /**
     * One adapter per page; the same adapters are also set on the recycler views built in
     * initialRecycler.
     */
    EmojiAdapter[]                 mEmojiRecyclerViewAdapter = new EmojiAdapter[mCategories];
    
    ImageView cursorView = null;
    ImageView imageView1 = null;
    ImageView imageView2 = null;
    ImageView imageView3 = null;
    ImageView imageView4 = null;
    ImageView imageView5 = null;
    ImageView imageView6 = null;
    ImageView imageView7 = null;
    ImageView imageView8 = null;
    ImageView imageView9 = null;

    View rootView = null;     // Root view
    ZenvetiaSkbView mInputView = null;
    ZenvetiaSkbView mFunctionView = null;
    ZenvetiaSkb mCurrentSkb = null;
    ZenvetiaSkb mFunctionSkb = null;
    private LinearLayout        mPagerLayout        = null;

	/**
	 * Tab icons in page order, so a page index picks the tab whose position places the cursor.
	 */
	private final ImageView fastTab_array[] = new ImageView[mCategories];
    private ArrayList<RecyclerView>         mEmojiRecyclerViewList              = null;
    private ArrayList<LinearLayout>     mEmojiLinearLayoutList = null;
    private ArrayList<ProgressBar>          mEmojiProgressBarList               = null;
    private ArrayList<AsyncTask>            mEmojiAsyncTaskList                    = null;
    Typeface                                df2       = null;
    /**
     * These four sizes are measured lazily on the first bind; resetting them to 0 forces a new
     * measurement, as done on start, finish and orientation change.
     */
    private int                 parent_height       = 0;
    private int                 parent_width        = 0;
    private int                 child_height        = 0;
    private int                 child_width         = 0;
    /**
     * Text size for every emoji cell; TextView.setTextSize(float) reads it in scaled pixels.
     */
    private int                 current_sp          = 25;
    /**
     * Rows visible on one page: 2 in landscape, 3 otherwise; each cell's height is the pager
     * height divided by this.
     */
    private int                 display_lines       = 3;
    ZenvetiaSkb.SkbKey mEnterKey = null;
    MyPageAdapter adapter;
    ViewPager myViewPager;
    private boolean mPressSound = true;
    private SoundManager  mSoundManager = null;
    private Vibrator      mVibrator = null;
    /**
     * Created on the thread that builds the keyboard, so posted recent-list updates run later on
     * that thread's looper.
     */
    final Handler updateRecentHandler = new Handler();

    /**
     * Returns false in silent and vibrate ringer modes, so key sounds play only in normal mode.
     */
    private boolean GetKeySoundEnable() {
        AudioManager am = (AudioManager) mInputMethodService.getSystemService(Context.AUDIO_SERVICE);
        return !(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * Sound needs both the key sound setting and a normal ringer; vibration reads the setting as a
     * millisecond count, and the value "0" skips it.
     */
    private void PlaySoundAndVibrate() {
        if (mPressSound) {
            if (Settings.getKeySound(mInputMethodService) && GetKeySoundEnable()) {
                if (mSoundManager != null)
                    mSoundManager.playKeyDown();
            }
            // Play vibrator
            if (!Settings.getVibrate(mInputMethodService).equals("0")) {
                int vibrate = Integer.valueOf(Settings.getVibrate(mInputMethodService));
                if (mVibrator != null)
                    mVibrator.vibrate(vibrate);
            }
            return;
        }
    }
    
    /**
     * Keeps the tab cursor under the selected page and holds the key lock while the user drags
     * between pages.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Computed once, when the listener is created in onStartInputView, from the offset and
		 * bmpW values at that moment.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrollStateChanged (int arg0) {
            PPLog.debugLog(TAG, "******** onPageScrollStateChanged, arg0 = " + arg0);
            // While dragging, the lock makes onKey ignore keys and makes cell clicks ignored,
            // because no cell holds the lock; settling releases it and clears pending events on
            // the last locked cell.
            if (arg0 == ViewPager.SCROLL_STATE_DRAGGING && !GetIfKeyLocked()) {
			    SetIfKeyLocked(true);
			} else if (arg0 == ViewPager.SCROLL_STATE_SETTLING && GetIfKeyLocked()) {
                 SetIfKeyLocked(false);
             }			
		}

		@Override
		public void onPageScrolled (int arg0, float arg1, int arg2) {

            // bmpW is 0 after a fresh start or finish, so the first scroll callback measures the
            // cursor, places it under the current tab and posts a jump back to that page once
            // layout has run.
            if (bmpW == 0) {
           	 InitImageView(rootView, currIndex);
           	 onPageSelected(currIndex);
           	 final int temp_index = currIndex;
           	 if (rootView != null)
           		 rootView.post(new Runnable() {
           		     public void run() {
           		         if (myViewPager != null)
           		             myViewPager.setCurrentItem(temp_index, false);
           	     }});
             }
		}

		@Override
		public void onPageSelected (int arg0) {
            Animation animation = null;
            // Centers the cursor under a tab: with left 120, right 240 and bmpW 40, (240 + 120 -
            // 40) / 2 = 160, so the 40 pixel cursor spans 160 to 200 around the tab center 180.
            int offset_new = (fastTab_array[arg0].getRight() + fastTab_array[arg0].getLeft() - bmpW) / 2;
            int offset_old = (fastTab_array[currIndex].getRight() + fastTab_array[currIndex].getLeft() -bmpW) / 2;

            // Before layout a tab reports 0 for left and right, giving -bmpW / 2; only the start
            // point is clamped to 0.
            offset_old = offset_old < 0 ? 0 : offset_old;

            animation = new TranslateAnimation(offset_old, offset_new, 0, 0);

			// Stored before the animation runs so the next selection animates from this tab.
			currIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
			// A zero duration makes the cursor jump; fill-after keeps it at the new tab.
			animation.setDuration(0);
            if (cursorView != null)
			    cursorView.startAnimation(animation);
		}

	}
    
    /**
     * Measures the cursor, sets offset from a ninth of the screen width, and moves the cursor
     * image with a matrix to center it under tab index; with a 1080 pixel screen and bmpW 40,
     * offset = (120 - 40) / 2 = 40.
     */
    private void InitImageView(View view, int index) {
        cursorView = (ImageView) view.findViewById(R.id.cursor);
        bmpW = cursorView.getWidth();
        DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();

        offset = (dm.widthPixels / mCategories - bmpW) / 2 ;

        int offset_new = (fastTab_array[index].getRight() + fastTab_array[index].getLeft() -bmpW) /2;

        Matrix matrix = new Matrix(cursorView.getImageMatrix());
        matrix.reset();
        matrix.postTranslate(offset_new , 0);
        cursorView.setScaleType(ImageView.ScaleType.MATRIX);
        cursorView.setImageMatrix(matrix);
    }

    /**
     * Releasing the lock also cancels drag, long press, pending input and animation on the cell
     * that held it; the held view reference itself is left as it was.
     */
    private void SetIfKeyLocked(boolean locked) {
        mFunctionKeyLocked = locked ;
        if (!locked && mFunctionKeyLockedView != null) {
            // Reset the internal state of the previously locked view
            mFunctionKeyLockedView.cancelDragAndDrop();
            mFunctionKeyLockedView.cancelLongPress();
            mFunctionKeyLockedView.cancelPendingInputEvents();
            mFunctionKeyLockedView.clearAnimation();
        }
    }

    private boolean GetIfKeyLocked() {
        return mFunctionKeyLocked;
    }

    /**
     * The flag and the view that set it are shared by the page listener, onKey and both cell
     * listeners in ViewHolder.
     */
    private boolean mFunctionKeyLocked = false;
    private View mFunctionKeyLockedView = null;

	/**
	 * Order matters: the lists must exist before initialRecycler fills them, loadEmoji reads their
	 * first entries, and the pager, tabs and listeners need the inflated root view before
	 * setInputView hands it to the service.
	 */
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
        if (mEmojiRecyclerViewList == null)
            mEmojiRecyclerViewList = new ArrayList<RecyclerView>();
        if (mEmojiLinearLayoutList == null)
            mEmojiLinearLayoutList = new ArrayList<LinearLayout>();
        if (mEmojiProgressBarList == null)
            mEmojiProgressBarList = new ArrayList<ProgressBar>();
        if (mEmojiAsyncTaskList == null)
            mEmojiAsyncTaskList = new ArrayList<AsyncTask>();

        mSoundManager = SoundManager.getInstance(mInputMethodService);
        mVibrator = (Vibrator) mInputMethodService.getSystemService(Context.VIBRATOR_SERVICE);
        rootView = mInputMethodService.getLayoutInflater().inflate(R.layout.emoji_keyboard_view, null);

        // From Android R on, the keyboard base gets bottom padding for the navigation bar: none on
        // Samsung One UI, one bar height in portrait when the interaction mode is 0, twice the
        // height for any other mode, and in landscape only nonzero modes are padded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Utility.isPortrait(mInputMethodService)) {
                LinearLayout IMESkbLayout = (LinearLayout) rootView.findViewById(R.id.ime_base_skb);
                if (Utility.isSamsungOneUI()) {
                    IMESkbLayout.setPadding(0, 0, 0, 0);
                } else if (Utility.getNavBarInteractionMode(mInputMethodService) == 0) {
                    IMESkbLayout.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService));
                } else
                    IMESkbLayout.setPadding(0, 0, 0, 2 * Utility.getNavigationBarHeight(mInputMethodService));
            } else {
                LinearLayout IMESkbLayout = (LinearLayout) rootView.findViewById(R.id.ime_base_skb);
                if (Utility.isSamsungOneUI()) {
                    IMESkbLayout.setPadding(0, 0, 0, 0);
                } else if (Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
                    IMESkbLayout.setPadding(0, 0, 0, 2 * Utility.getNavigationBarHeight(mInputMethodService));
                }
            }
        }

        mFunctionView = (ZenvetiaSkbView) rootView.findViewById(R.id.func_keyboard);
        mPagerLayout = (LinearLayout) rootView.findViewById(R.id.viewpager_container);

        // Cell sizes are cleared so the first bind measures them again for the current
        // orientation.
        Configuration config = mInputMethodService.getResources().getConfiguration();
		if (config != null)
		{
			parent_height = 0;
			parent_width = 0;
			child_height = 0;
			child_width = 0;
			
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				display_lines = 2;
			}
			else {
				display_lines = 3;
			}
		}
		else
		{
			parent_height = 0;
			parent_width = 0;
			child_height = 0;
			child_width = 0;
			display_lines = 3;
		}

        // Falls back to the default typeface when the named family cannot be created.
        df2 = Typeface.create("Droid-sans", Typeface.NORMAL);
		PPLog.debugLog(TAG, "******** if droid-sans available? " + (df2 != null));
		if (df2 == null) {
			df2 = Typeface.DEFAULT;
			PPLog.debugLog(TAG, "******** Use default font, family is : " + df2.toString());
		}
        
        // Must run before loadEmoji, which reads the first progress bar and refreshes each
        // recycler view by index.
        initialRecycler();

		loadEmoji(rootView);

        // Read after loadEmoji, so the saved page here decides currIndex.
        read_current_emoji_page();

        myViewPager = new ViewPager(mInputMethodService);
        DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();
        // The pager takes the full screen width and a third of the screen height; cell sizes are
        // later derived from its measured size.
        myViewPager.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels / 3));
        mPagerLayout.addView(myViewPager);

        adapter = new MyPageAdapter(mInputMethodService, R.layout.emoji_symbols_view,  mEmojiRecyclerViewList, mEmojiLinearLayoutList);

        imageView1 = (ImageView) rootView.findViewById(R.id.emoji_recent_used);
        imageView2 = (ImageView) rootView.findViewById(R.id.emoji_face);
        imageView3 = (ImageView) rootView.findViewById(R.id.emoji_food);
        imageView4 = (ImageView) rootView.findViewById(R.id.emoji_nature);
        imageView5 = (ImageView) rootView.findViewById(R.id.emoji_place);
        imageView6 = (ImageView) rootView.findViewById(R.id.emoji_activities);
        imageView7 = (ImageView) rootView.findViewById(R.id.emoji_object);
        imageView8 = (ImageView) rootView.findViewById(R.id.emoji_symbol);
        imageView9 = (ImageView) rootView.findViewById(R.id.emoji_flag);

        // Filled in page order so fastTab_array[i] is the tab for page i in the cursor math.
        fastTab_array[0] = imageView1;
        fastTab_array[1] = imageView2;
        fastTab_array[2] = imageView3;
        fastTab_array[3] = imageView4;
        fastTab_array[4] = imageView5;
        fastTab_array[5] = imageView6;
        fastTab_array[6] = imageView7;
        fastTab_array[7] = imageView8;
        fastTab_array[8] = imageView9;

        imageView1.setOnClickListener(new MyOnClickListener(0));
        imageView2.setOnClickListener(new MyOnClickListener(1));
        imageView3.setOnClickListener(new MyOnClickListener(2));
        imageView4.setOnClickListener(new MyOnClickListener(3));
        imageView5.setOnClickListener(new MyOnClickListener(4));
        imageView6.setOnClickListener(new MyOnClickListener(5));
        imageView7.setOnClickListener(new MyOnClickListener(6));
        imageView8.setOnClickListener(new MyOnClickListener(7));
        imageView9.setOnClickListener(new MyOnClickListener(8));

        imageView1.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_recent_gray_24dp));
        imageView2.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_face_gray_24dp));
        imageView3.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_food_gray_24dp));
        imageView4.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_nature_gray_24dp));
        imageView5.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_place_gray_24dp));
        imageView6.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_activities_gray_24dp));
        imageView7.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_object_gray_24dp));
        imageView8.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_symbol_gray_24dp));
        imageView9.setImageDrawable(rootView.getContext().getDrawable(R.drawable.emoji_flag_gray_24dp));

        myViewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // A missing page (-1), or the recent page with no recent entries, falls back to page 1,
        // the first emoji group.
        if (currIndex == -1 || (mUsedRecent == 0 && currIndex == 0))
            currIndex = 1;

        // The listener is built here, after offset and bmpW are set, since its fields copy them on
        // creation.
        myViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // setKeyboardTo also saves the recent list and looks up the enter key so its icon can be
        // refreshed.
        mFunctionSkb = new ZenvetiaSkb(mInputMethodService, R.xml.emoji_page);
        initKeyStyle(mFunctionSkb);
        mFunctionView.setOnKeyboardActionListener(this);
        setKeyboardTo(mFunctionView, mFunctionSkb);
        // The view is installed before the base class start handling runs.
        mInputMethodService.setInputView(rootView);
		super.onStartInputView(attribute, restarting);
	}


    /**
     * A tab click plays feedback and switches pages after 150 ms; an index outside 0 to 8 stays 0,
     * and the pager is rechecked because finishing the view clears it.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private int index=0;
        public MyOnClickListener(int i) {
            if (i < mCategories && i >= 0)
                index=i;
        }
        public void onClick(View v) {
            PlaySoundAndVibrate();
            if (rootView != null)
            rootView.postDelayed(new Runnable() {
                public void run() {
                    if (myViewPager != null && index < mCategories && index >= 0) {
                        myViewPager.setCurrentItem(index);
                    }
            }
                }, 150);
        }
    };

	/**
	 * All keys are ignored while the lock is held. Switching panels saves the recent list first;
	 * the emoji key itself is a no-op; other non-function codes are committed as one UTF-16 char
	 * before the base class handles the key.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
        if (!GetIfKeyLocked()) {
            if (primaryCode == Const.KEYCODE_MODE_MAIN_SKB) {
                save_recent_emoji();
                onFinishInputView(false);
                onFinishInput();
                mInputMethodService.emojiSwitchBack();
                return;
            } else if (primaryCode == Const.KEYCODE_EMOJI) {
                return;
            } else if (primaryCode == Const.KEYCODE_KAOMOJI) {
                save_recent_emoji();
                mInputMethodService.switchToKaomojiKeyboard();
                return;
            } else if (primaryCode == Const.KEYCODE_GIF) {
                save_recent_emoji();
                mInputMethodService.switchToGifKeyboard();
                return;
            } else if (!isFunctionKey(primaryCode)) {
                mInputMethodService.getCurrentInputConnection().commitText(String
                        .valueOf((char) primaryCode), 1);
            }

            super.onKey(primaryCode, keyCodes);
        }
    }

    /**
     * Moves value to slot 0. For [A, B, C] picking C: it is found at 2, slots 1 and 0 shift down
     * to give [C, A, B]. A new D raises mUsedRecent to 4 and gives [D, A, B, C]; with 21 entries
     * the count stays 21 and the last one falls off. Matching ignores case.
     */
    private void update_recent_emoji(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }

		// Logs the last code point of the string in hex.
		PPLog.debugLog(TAG,"******** onClick, value = " + Integer.toHexString(value.codePointBefore(value.length())));

        int i = 0;
        boolean found_same = false;
        for (i = 0 ; i < mUsedRecent ; i++) {
            if (value.equalsIgnoreCase(emoji_recent[i])) {
                found_same = true;
                break;
            }
        }             

		// Logs -1 when the value is new.
		PPLog.debugLog(TAG,"******** Found same = " + (found_same ? i : -1));

        if (!found_same) {
			// Check maximum size
			if (mUsedRecent < MAX_ALLOWED_EMOJI_RECENT)
				mUsedRecent++;
			for (i = mUsedRecent -1 ; i > 0 ; i--) {
				emoji_recent[i] = emoji_recent[i-1];
			}
		} else {
			// Duplicate found
            for (; i > 0 ; i--) {
                emoji_recent[i] = emoji_recent[i-1];
            }
		}
		emoji_recent[0] = value;

		update_Recent_Page();
    }

    /**
     * Saves the list and redraws page 0, whose item count is recomputed from the non-null recent
     * slots.
     */
    private void update_Recent_Page() {
        save_recent_emoji();

        mEmojiRecyclerViewList.get(0).getAdapter().notifyDataSetChanged();
    }

	/**
	 * Saves the recent list even when either argument is null and nothing else is done.
	 */
	private void setKeyboardTo(ZenvetiaSkbView skbView, ZenvetiaSkb skb) {
		PPLog.debugLog(TAG, "******** setKeyboardTo, skb = " + skb + " skbView = " + skbView);

		save_recent_emoji();

		if (skb == null || skbView == null)
			return;
		skbView.setKeyboard(skb);
		mEnterKey = (ZenvetiaSkb.SkbKey)skb.searchKey(KEYCODE_ENTER);
        refreshEnterKeyIcon();
	}

	@Override
	public View getInputView() {
		return rootView;
	}

	@Override
	protected ZenvetiaSkb getKeyboard() {
		return mCurrentSkb;
	}

	/**
	 * Clears the pager views and sets bmpW to 0 so the next start measures the cursor again; the
	 * page save after the recent save stores page 0 whenever recent entries exist, so the next
	 * opening starts on the recent page.
	 */
	@Override
	public void onFinishInputView(boolean finishingInput) {
        mPagerLayout.removeAllViews();
		mInputView = null;
		mCurrentSkb = null;
		bmpW = 0;

		save_recent_emoji();
        save_current_emoji_page();
        save_available_emoji();

		 rootView = null;
		mEmojiRecyclerViewList.clear();
		mEmojiProgressBarList.clear();
		mEmojiLinearLayoutList.clear();
		// Cancelling a task that has not finished keeps its onPostExecute from running, so it no
		// longer touches the cleared lists.
		if (!mEmojiAsyncTaskList.isEmpty()) {
			for (int i = 0; i < mEmojiAsyncTaskList.size(); i++) {
				if (mEmojiAsyncTaskList.get(i).getStatus() != AsyncTask.Status.FINISHED)
					mEmojiAsyncTaskList.get(i).cancel(true);
			}
		}
		mEmojiAsyncTaskList.clear();
		
		mFunctionView = null;
		df2 = null;
        myViewPager = null;
        imageView1 = null;
        imageView2 = null;
        imageView3 = null;
        imageView4 = null;
        imageView5 = null;
        imageView6 = null;
        imageView7 = null;
        imageView8 = null;
        imageView9 = null;

		parent_height = 0;
		parent_width = 0;
		child_height = 0;
		child_width = 0;
		current_sp = 25;
        mSoundManager = null;
        mVibrator = null;

		super.onFinishInputView(finishingInput);
	}

	private boolean isLandscape() {
		PPLog.debugLog(TAG, "isLandscape");
		return mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Returns twice the view height, except 1.5 times below medium density in portrait, so a 40
	 * pixel view gives 60 there.
	 */
	private int getPreviewheightDevcesDensityDpi(View iv) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;
		if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {

			if (isLandscape()) {
				return 2*iv.getHeight();
			} else {
				return 2*iv.getHeight();
			}
		}
		else if(densityDpi < DisplayMetrics.DENSITY_HIGH && densityDpi >= DisplayMetrics.DENSITY_MEDIUM)
		{

			if(isLandscape())
			{
				return 2*iv.getHeight();
			}
			else {
				return 2*iv.getHeight();
			}
		
		}
		else {
			if(isLandscape())
			{
				return 2*iv.getHeight();
			}
			else
			{
				return (int) (1.5 * iv.getHeight());
			}

		}
	}

    /**
     * Dismisses any showing preview popup and clears it and SecondChoice; returning true consumes
     * the long click.
     */
    @Override
    public boolean onLongClick(View v) {
		PPLog.debugLog(TAG, "onLongClick");
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
        }

        mPreviewPopup = null;
        SecondChoice = "";

        return true;
    }

    /**
     * On finger up with a popup present, the first code point of SecondChoice goes through onKey
     * as a key code, then the popup is dismissed and cleared; other events are not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mPreviewPopup != null && SecondChoice != null) {
            onKey(SecondChoice.codePointAt(0), null);
            if (mPreviewPopup.isShowing())
                mPreviewPopup.dismiss();
            mPreviewPopup = null;
            SecondChoice = "";
            return true;
        }
        return false;
    }


    /**
     * Clears the measured cell sizes and picks the row count for the new orientation so the next
     * bind remeasures.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		parent_height = 0;
		parent_width = 0;
		child_height = 0;
		child_width = 0;
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			display_lines = 2;
        } else {
			display_lines = 3;
        }
    	super.onConfigurationChanged(newConfig);
    }

    /**
     * Holds one grid cell; its touch and click listeners together make sure only the first finger
     * down on a cell can commit.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
            public TextView emojiView;
            public int index;

        public ViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hidden cells never commit; the click passes when no lock is held or when
                    // this cell holds it, and it releases the lock in both cases.
                    if (v.isShown()) {
                        if (!mFunctionKeyLocked || v == mFunctionKeyLockedView) {
                            mFunctionKeyLocked = false;
                            mFunctionKeyLockedView = null;
                            CharSequence text = emojiView.getText();

                            if (text != null && text.length() > 0) {
                                PlaySoundAndVibrate();
                                mInputMethodService.getCurrentInputConnection().commitText(text,
                                        1);
                                final String value = text.toString();
                                // Posted so the recent list reshuffle and redraw happen after the
                                // click has been dispatched.
                                updateRecentHandler.post(new Runnable() {
                                    public void run() {
                                        update_recent_emoji(value);
                                    }
                                });
                            }
                        }
                    }
                  }
            });
            // DOWN with no holder claims the lock and returns false so the click still happens;
            // DOWN on another cell is consumed. UP or CANCEL on the holder releases the lock and
            // returns false; other events are consumed while any cell holds the lock.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    boolean handled = false;
                    if (action == MotionEvent.ACTION_UP) {
                        if (v == mFunctionKeyLockedView) {
                            // Release the locked view
                            mFunctionKeyLocked = false;
                            mFunctionKeyLockedView = null;
                            handled = false;
                        } else {
                            handled = v != mFunctionKeyLockedView;
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        if (v == mFunctionKeyLockedView) {
                            mFunctionKeyLocked = false;
                            mFunctionKeyLockedView = null;
                            handled = false;
                        } else {
                            handled = true;
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        if (mFunctionKeyLockedView == null) {
                            mFunctionKeyLocked = true;
                            mFunctionKeyLockedView = v;
                            handled = false;
                        } else if (v == mFunctionKeyLockedView) {
                            handled = true;
                        } else {
                            handled = true;
                        }
                    } else {
                        handled = mFunctionKeyLockedView != null;
                    }
                    return handled;
                }
            });
            }
        }

    /**
     * index selects the data source: 0 reads emoji_recent, 1 to 8 read emoji_available[index - 1],
     * anything else shows nothing.
     */
    public class EmojiAdapter extends RecyclerView.Adapter<ViewHolder> {
        private int index = -1;

        public EmojiAdapter(int tab_index) {
            this.index = tab_index;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInputMethodService.getLayoutInflater()
                    .inflate(
                            R.layout.emoji_symbols_view,
                            null, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.emojiView = view.findViewById(R.id.emoji_button);
            viewHolder.index = index;
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Measured on the first bind after a reset: a 1080 by 720 pager in portrait gives
            // cells of 1080 / 7 = 154 by 720 / 3 = 240.
            if (parent_height == 0) {
                parent_height = myViewPager.getHeight();
                parent_width = myViewPager.getWidth();
                child_height = parent_height / display_lines;
                child_width = parent_width /7;
            }

            String emojistr = "";
            if (index > 0) {
                emojistr = emoji_available.get(index - 1)[position];
            } else if (index == 0) {
                 emojistr = emoji_recent[position];
            }
            // Empty strings leave the recycled cell's views as they were.
            if (!emojistr.isEmpty()) {
                holder.emojiView.setText(emojistr);
                holder.emojiView.setMinimumHeight(child_height - 4);
                holder.emojiView.setTypeface(df2);
                holder.emojiView.setTextSize(current_sp);
            }
        }

        @Override
        public int getItemCount() {
            if (index > 0) {
                return emoji_available.get(index - 1).length;
            } else if (index == 0) {
                // Recent entries fill slots from 0 without gaps, so counting non-null slots gives
                // a range where every position is filled.
                int count = 0;
                for(String item : emoji_recent) {
                    if (item != null)
                        count++;
                }
                return count;
            }
            return 0;
        }
    }

	/**
	 * Builds the eight drawable emoji lists off the main thread and shows them when done.
	 */
	class GetEmojiTask extends AsyncTask<Void, Void, Void> {
		// Built on the worker thread; onPostExecute puts them in emoji_available on the main thread.
		private final ArrayList<String[]> lists = new ArrayList<String[]>();

		@Override
		protected Void doInBackground(Void... params) {
			// Stops early when the task was cancelled before it started work.
			if (this.isCancelled())
				return null;
            String[] face;
            String[] food;
            String[] nature;
            String[] place;
            String[] activity;
            String[] object;
            String[] symbol;
            String[] flag;

			// Reads resources through the service, which outlives rootView: a running task is not
			// stopped by the cancel in onFinishInputView, which clears rootView.
			face = mInputMethodService.getResources().getStringArray(R.array.emoji_face);
			food = mInputMethodService.getResources().getStringArray(R.array.emoji_food);
			nature = mInputMethodService.getResources().getStringArray(R.array.emoji_nature);
			place = mInputMethodService.getResources().getStringArray(R.array.emoji_place);
			activity = mInputMethodService.getResources().getStringArray(R.array.emoji_activity);
			object = mInputMethodService.getResources().getStringArray(R.array.emoji_object);
			symbol = mInputMethodService.getResources().getStringArray(R.array.emoji_symbol);
			flag = mInputMethodService.getResources().getStringArray(R.array.emoji_flag);

            // Lists 0 to 7 in category order: face, food, nature, place, activity, object,
            // symbol, flag. Adapters rely on this order through index - 1.
            lists.add(availableEmojiList(face).toArray(new String[0]));
            lists.add(availableEmojiList(food).toArray(new String[0]));
            lists.add(availableEmojiList(nature).toArray(new String[0]));
            lists.add(availableEmojiList(place).toArray(new String[0]));
            lists.add(availableEmojiList(activity).toArray(new String[0]));
            lists.add(availableEmojiList(object).toArray(new String[0]));
            lists.add(availableEmojiList(symbol).toArray(new String[0]));
            lists.add(availableEmojiList(flag).toArray(new String[0]));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Replaces the placeholders at 0 to 7, so the list does not grow.
			for (int i = 0; i < lists.size(); i++)
				emoji_available.set(i, lists.get(i));
			// Hides the waiting bar on all nine pages, the recent page included, and redraws every
			// grid.
			for (int i = 0; i < mCategories; i++) {
				if (mEmojiProgressBarList.get(i) != null)
					mEmojiProgressBarList.get(i).setVisibility(View.GONE);
				if (mEmojiRecyclerViewList.get(i) != null)
					mEmojiRecyclerViewList.get(i).getAdapter()
							.notifyDataSetChanged();
			}
		}

	}

    /**
     * Keeps the order of the resource array and drops entries processEmoji returns null for.
     */
    private List<String> availableEmojiList(String[] hexStrings) {
        List<String> list = new ArrayList<>();

        for (String hexString : hexStrings) {
            String emojiString = processEmoji(hexString);
            if (emojiString != null)
                list.add(emojiString);
        }

        return list;
    }

    // Converts comma separated hex code points into a string, or null if the font has no glyph for it
    private String processEmoji(String hexString) {
        // Each part is parsed as base 16; a part such as "1F600" gives 128512, which
        // Character.toChars turns into a surrogate pair. A part that is not valid hex makes
        // parseInt throw.
        if (hexString.contains(",")) {
            String[] hexCodePoints = hexString.split(",");
            int codePoint = 0;
            String emoji = "";
            for(String s : hexCodePoints) {
                codePoint=Integer.parseInt(s,16);
                emoji = emoji + new String(Character.toChars(codePoint));
            }
            if (PaintCompat.hasGlyph(paint, emoji))
                return emoji;
            else
                return null;
        } else {
            int codePoint =Integer.parseInt(hexString,16);
            String emoji = new String(Character.toChars(codePoint));
            if (PaintCompat.hasGlyph(paint, emoji))
                return emoji;
            else
                return null;
        }
    }


    /**
     * Builds all nine pages: eight empty placeholder arrays in emoji_available, and for each page
     * a seven-column recycler view with its adapter, a progress bar and a LinearLayout holding
     * both, added at the same index in each list.
     */
    private void initialRecycler() {
        // The static list outlives each opening, so it starts again here rather than grow.
        emoji_available.clear();
        for (int i = 0; i < mCategories; i++) {
            if (i < mCategories - 1)
                emoji_available.add(new String[]{});

		    RecyclerView recyclerView = new RecyclerView(mInputMethodService);
		    recyclerView.setLayoutManager(new GridLayoutManager(mInputMethodService, 7));

            EmojiAdapter emojiAdapter = new EmojiAdapter(i);
            recyclerView.setAdapter(emojiAdapter);
            mEmojiRecyclerViewAdapter[i] = emojiAdapter;

            mEmojiRecyclerViewList.add(i, recyclerView);

            ProgressBar progbar = (ProgressBar) mInputMethodService.getLayoutInflater().inflate(R.layout.gif_progressbar, null).findViewById(R.id.gif_progressbar);
            mEmojiProgressBarList.add(i, progbar);

            LinearLayout linear = new LinearLayout(mInputMethodService);
			linear.addView(mEmojiProgressBarList.get(i), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
			linear.addView(mEmojiRecyclerViewList.get(i), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

            mEmojiLinearLayoutList.add(i, linear);
	    }
    }

    /**
     * Saves the page as well, so the last saved page follows the latest call among this and
     * save_current_emoji_page.
     */
    private void save_recent_emoji()
    {
        if (mInputMethodService != null) {
            Settings.save_recent_emoji(mInputMethodService, emoji_recent, mUsedRecent);
            Settings.save_page_emoji(mInputMethodService, currIndex);
        }
    }

    private void read_recent_emoji()
    {
        if (mInputMethodService != null) {
            // The settings read fills emoji_recent and returns how many slots it filled.
            mUsedRecent = Settings.read_recent_emoji(mInputMethodService, emoji_recent, MAX_ALLOWED_EMOJI_RECENT);
            currIndex = Settings.read_page_emoji(mInputMethodService);
        }
    }

    /**
     * Any recent entry makes the next opening start on page 0.
     */
    private void save_current_emoji_page()
    {
        if (mInputMethodService != null) {
            if (mUsedRecent > 0)
                Settings.save_page_emoji(mInputMethodService, 0);
            else
                Settings.save_page_emoji(mInputMethodService, currIndex);
        }
    }

    private void read_current_emoji_page()
    {
        if (mInputMethodService != null) {
            currIndex  = Settings.read_page_emoji(mInputMethodService);
        }
    }

    private void save_available_emoji()
    {
        if (mInputMethodService != null) {
            Settings.save_available_emoji(mInputMethodService, emoji_available, emoji_version);
        }
    }

    private void read_available_emoji()
    {
        if (mInputMethodService != null) {
            Settings.read_available_emoji(mInputMethodService, emoji_available, mCategories - 1, emoji_version);
            // The lists read are inserted before the placeholders; those pushed past the last
            // category are dropped, so the list keeps one entry per category.
            emoji_available.subList(mCategories - 1, emoji_available.size()).clear();
        }
    }

	
	/**
	 * Reads the recent list and saved lists; the recent page never waits for the task, so its
	 * progress bar is hidden at once.
	 */
	private void loadEmoji(View rootView) {
		if (mInputMethodService != null) {
			read_recent_emoji();
			mEmojiProgressBarList.get(0).setVisibility(View.GONE);

            read_available_emoji();

			if (emoji_version == 0)
				emoji_version = Build.VERSION.SDK_INT;
			else if (emoji_version < Build.VERSION.SDK_INT)
                emoji_available.clear();

            // An empty first group means the saved lists held nothing usable, so the background
            // task builds all eight; otherwise the pages are shown straight away.
            if (emoji_available.get(0).length  == 0) {
                GetEmojiTask mGetEmojiTask = new GetEmojiTask();
                mEmojiAsyncTaskList.add(mGetEmojiTask);
                mGetEmojiTask.execute();
            }
            else
			{
				for(int i = 0; i < mCategories; i++)
				{				
					if(mEmojiProgressBarList.get(i) != null )
						mEmojiProgressBarList.get(i).setVisibility(View.GONE);
					if(mEmojiRecyclerViewList.get(i) != null)
						mEmojiRecyclerViewList.get(i).getAdapter().notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void resetComposingText() {

	}

	/**
	 * Serves the prebuilt LinearLayouts as pages, so the count follows that list: nine after a
	 * start, zero after it is cleared.
	 */
	static class MyPageAdapter extends PagerAdapter {
            private ArrayList<RecyclerView> mRecyclerViews = null;
	        private ArrayList<LinearLayout> mLinearLayouts = null;
            private Context context = null;
            private int layoutId = 0;

            MyPageAdapter(Context context, int id, ArrayList<RecyclerView> rViews, ArrayList<LinearLayout> lViews) {
                this.mRecyclerViews = rViews;
                this.mLinearLayouts = lViews;
                this.context = context;
                this.layoutId = id;
            }

            @Override
            public int getCount() {
                return this.mLinearLayouts.size();
            }

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
                    PPLog.debugLog(TAG,"******** instantiateItem, ViewPager = " + container + " index = " + position);

				((ViewPager) container).addView(mLinearLayouts.get(position), 0);
				return mLinearLayouts.get(position);
			}
			
			// specifying the title to display for each page object in the ViewPager
			@Override
			public CharSequence getPageTitle(int position) {
				// Titles are in page order, recent first.
				return mCategoryTitles[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ViewPager) container).removeView(mLinearLayouts.get(position));
			}
			
			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
				return POSITION_NONE;
			}
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Pages are identified by the very view added in instantiateItem.
				return arg0 == arg1;
			}
			
			@Override
			public void finishUpdate(ViewGroup container) {
			}

			@Override
			public Parcelable saveState() {
				// Returning null means the pager keeps no saved state for these pages.
				return null;
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
                PPLog.debugLog(TAG, "restoreState");
			}
			
			@Override
			public void startUpdate(ViewGroup container) {
			}
	}
}
