/*
 * Shows a GIF picker as the input view: a row of category titles above a ViewPager whose pages are
 * two-column staggered grids of GIFs, with page 0 holding the persisted recent picks and each
 * later page filled by a background search on its category title. onStartInputView builds every
 * page, list and adapter. Pages then load lazily as updateRecycler and initGif start tasks for the
 * current page and its neighbours, and scrolling to a grid's end requests the next page. Tapping a
 * GIF copies the cached bytes to a private file and sends it through commitContent or a share
 * intent. The tap also moves the GIF to the front of the static recent arrays, which Settings
 * persists. onFinishInputView cancels tasks and empties the per-category lists that
 * initialRecycler fills again by position.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.ZenvetiaSkbView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.SoundManager;
import com.zenvetia.ime.freewriter.Tenor.Media;
import com.zenvetia.ime.freewriter.Tenor.SearchFeed;
import com.zenvetia.ime.freewriter.Tenor.Tenor;
import com.zenvetia.ime.freewriter.Tenor.TenorImage;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.DateTimeUtil;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Listens to touches and long clicks for the preview popup inherited from BaseKeyboard; key
 * presses from the function row arrive through onKey.
 */
public class GifKeyboard extends BaseKeyboard implements View.OnTouchListener, View.OnLongClickListener {

  private static final String TAG = "GifKeyboard";

  // Root view of the GIF keyboard.
  private View rootView;
  private ZenvetiaSkbView mFunctionView;
  private ZenvetiaSkb mFunctionSkb;

  // Index to the character list for show current selected page.
  private static int mUsedRecent = 0;
  private int offset = 0;
  /**
   * Selected category page, where 0 is the recent page. It is restored from Settings and moved by
   * onPageSelected, and initGif and update_recent_gif read it.
   */
  private int currIndex = 0;
  /**
   * Width of the title cursor image. 0 means the cursor has not been placed yet, which is what
   * makes onPageScrolled run its one-time setup; onFinishInputView sets it back to 0.
   */
  private int bmpW = 0;

  /**
   * Page count including the recent page. It sizes the adapter and label arrays, and the title
   * loop reads mCategoryTitles up to index 29, so the resource array needs at least this many
   * entries.
   */
  private static int mCategories = 30;
  // Scroll view.
  private HorizontalScrollView scroller;
  private LinearLayout titleLayout;
  private ImageView cursorView;

  //Recent title
  private ImageView recent_view;

  // Parent layout for adding viewpager as content at run time.
  private LinearLayout mPagerLayout = null;

  // Layout view for each page.
  private HashMapAdapter[] mGifsRecyclerViewAdapter=new HashMapAdapter[mCategories];
  /**
   * Title views by page index: slot 0 is the recent icon and slots 1..29 are the text titles.
   */
  private View[] label_array = new View[mCategories];
  /**
   * These five lists run in parallel by category index. onStartInputView creates them on first
   * use, initialRecycler appends one entry per category, and onFinishInputView clears them.
   */
  private ArrayList<RecyclerView> mGifsRecyclerViewList=null;
  private ArrayList<ProgressBar> mGifsProgressBarList=null;
  private ArrayList<LinearLayout> mGifsLinearLayoutList=null;
  private ArrayList<AsyncTask> mGifsAsyncTaskList=null;
  private ArrayList<View> mGifsNoInternetViewList = null;
  // The title string of each page.
  private static String[] mCategoryTitles=new String[0];
  
  // View pager for display symbols character.
  private ViewPager myViewPager;
  
  // Adapter for the view pager, provide the view for ui.
  MyPageAdapter adapter;
  /**
   * Typeface picked at start with a fallback to Typeface.DEFAULT; cleared at finish.
   */
  Typeface df2 = null;
  /**
   * 0 in these four fields means "not measured"; the next onBindViewHolder reads the pager size
   * and derives the cell size from it.
   */
  private int parent_height = 0;
  private int parent_width = 0;
  private int child_height = 0;
  private int child_width = 0;
  private int current_sp = 12;
  /**
   * Rows of GIFs that fit the pager height: 1 in landscape, 2 otherwise. It divides parent_height
   * in onBindViewHolder.
   */
  private int display_lines = 2;
  /**
   * Stroke width and centre radius of the spinner shown in each cell while its GIF loads.
   */
  private float progressbar_stroke = 5;
  private float progressbar_radius = 30;

  // The enter key of the function keyboard.
  ZenvetiaSkb.SkbKey mEnterKey;
  
  // To note current Emoji keyboard.
  private ZenvetiaSkb mCurrentSkb;

  // Whether a key press plays sound and vibration.
  private boolean mPressSound = true;

  // To note current Emoji input view.
  private ZenvetiaSkbView mInputView;

  // Manager to play sound when press on key.
  private SoundManager mSoundManager = null;
  
  // Reference to the vibrator.
  private Vibrator mVibrator = null;

  /**
   * Created on the thread that builds the keyboard. Clicks post update_recent_gif through it, so
   * the recent arrays and page 0 change after the click handler has returned.
   */
  final Handler updateRecentHandler = new Handler();

  /**
   * Results asked for per search request, for the first page and for each load-more page.
   */
  private static final int MAX_ALLOWED_GIF = 6;
  private static final int MAX_ALLOWED_GIF_RECENT = 10;
  /**
   * Set in onStartInputView when the editor's content MIME types include image/gif. When true, a
   * tap commits content to the editor; otherwise it sends a share intent.
   */
  private boolean mGifsupport = false;

  /**
   * These five static arrays are parallel, with slot 0 the newest. Slots below mUsedRecent are
   * filled. ratio_recent holds the height/width ratio as text for Float.parseFloat.
   */
  private static String[] gif_recent = new String[MAX_ALLOWED_GIF_RECENT];
  private static String[] filename_recent = new String[MAX_ALLOWED_GIF_RECENT];
  private static String[] content_uri_recent = new String[MAX_ALLOWED_GIF_RECENT];
  private static String[] link_uri_recent = new String[MAX_ALLOWED_GIF_RECENT];
  private static String[] ratio_recent = new String[MAX_ALLOWED_GIF_RECENT];
  /**
   * One URL array per category. An empty array means the page has not been fetched. Entry 0 is the
   * gif_recent array itself, so page 0 lists the recent URLs.
   */
  private static ArrayList<String[]> gif_url = new ArrayList<String[]>();
  /**
   * These three maps are keyed by GIF URL and give the saved file path, its FileProvider URI and
   * the source URI. A tap fills them for a search result, and initialRecycler fills them from the
   * recent arrays.
   */
  private HashMap<String, String> gif_filename = new HashMap<String, String>();
  private HashMap<String, Uri> gif_content_uri = new HashMap<String, Uri>();
  private HashMap<String, Uri> gif_link_uri = new HashMap<String, Uri>();
  /**
   * Per category, a map from URL to height/width ratio, used to size each cell before its image
   * arrives.
   */
  private ArrayList<HashMap<String, Float>> gif_ratio = new ArrayList<>();
  /**
   * Per category, the next-page token from the last search, passed back by LoadMoreGifUrlTask.
   */
  private ArrayList<String> gif_next = new ArrayList<>();
  /**
   * Per category, true while a load-more request may start. MyOnScrollListener sets it to false
   * when it starts a request, and LoadMoreGifUrlTask sets it back to true after a page arrives.
   */
  private ArrayList<Boolean> notloading = new ArrayList<>();

  /**
   * Moves the tapped GIF to slot 0 of the recent arrays, then saves and redraws page 0. The query
   * must already have an entry in the three URL maps and in the ratio map of the current page,
   * because their values are read with toString() below.
   */
  private void update_recent_gif(String query) {
    if(query == null) {
      PPLog.debugLog(TAG, "******** skip null entry");
      return;
    }
    if(query.isEmpty()) {
      PPLog.debugLog(TAG, "******** skip null entry");
      return;
    }

    // Empty input has returned above, so query.length() is at least 1 and codePointBefore has a
    // character to read.
    PPLog.debugLog(TAG, "******** onClick, value = " + Integer.toHexString(query.codePointBefore(query.length())));
    int idx = -1;
    // Only filled slots are searched, and the match ignores case. For example, with 3 recents and
    // the query in slot 2, idx is 2.
    for(int i = 0; i < mUsedRecent; i++) {
      if (query.equalsIgnoreCase(gif_recent[i])) {
        idx = i;
        break;
      }
    }
    PPLog.debugLog(TAG, "******** Found same = " + idx);
    // For a known entry, the slots above it shift down one place, overwriting its old slot. With
    // idx 2, slot 1 moves to 2 and slot 0 moves to 1, and then slot 0 gets the query.
    if(idx != -1) {
      for(int i = idx; i > 0; i--) {
        gif_recent[i] = gif_recent[i-1];
        filename_recent[i] = filename_recent[i-1];
        content_uri_recent[i] = content_uri_recent[i-1];
        link_uri_recent[i] = link_uri_recent[i-1];
        ratio_recent[i] = ratio_recent[i-1];
      }
    } else {
      // For a new entry, the list grows while under 10. When it is full, the file behind slot 9 is
      // deleted before the shift below drops that slot, so evicted GIFs do not stay on disk.
      if(mUsedRecent < MAX_ALLOWED_GIF_RECENT) {
        mUsedRecent++;
      } else {
        File file = new File(filename_recent[mUsedRecent - 1]);
        if (file.exists()) {
          file.delete();
        }
      }
      for(int i = mUsedRecent - 1; i > 0; i--) {
        gif_recent[i] = gif_recent[i-1];
        filename_recent[i] = filename_recent[i-1];
        content_uri_recent[i] = content_uri_recent[i-1];
        link_uri_recent[i] = link_uri_recent[i-1];
        ratio_recent[i] = ratio_recent[i-1];
      }
    }
    // Slot 0 now takes the query's file, its URIs and the ratio from the current page's map.
    gif_recent[0] = query;
    filename_recent[0] = gif_filename.get(query);
    content_uri_recent[0] = gif_content_uri.get(query).toString();
    link_uri_recent[0] = gif_link_uri.get(query).toString();
    ratio_recent[0] = gif_ratio.get(currIndex).get(query).toString();

    update_Recent_Page();
  }

  /**
   * Returns false when the ringer is in silent or vibrate mode, so key clicks follow the device
   * ringer.
   */
  private boolean GetKeySoundEnable() {
    PPLog.debugLog(TAG, "GetKeySoundEnable ");
    AudioManager am = (AudioManager) mInputMethodService.getSystemService(Context.AUDIO_SERVICE);

    boolean bSilentMode = false;
    if(am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
            || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
      bSilentMode = true;
    }
    if (bSilentMode) {
      PPLog.debugLog(TAG, "GetKeySoundEnable bSilentMode");
      PPLog.debugLog(TAG, "GetKeySoundEnable Is bSilentMode");
      return false;
    } else {
      return true;
    }
  }

  /**
   * Gives tap feedback. Sound plays only when mPressSound is on, the key-sound setting is on and
   * the ringer is normal. Vibration uses the vibrate setting, where "0" means off and any other
   * value is parsed as milliseconds; a non-numeric value makes Integer.valueOf throw
   * NumberFormatException.
   */
  private void PlaySoundAndVibrate() {
    PPLog.debugLog(TAG, "********GifKeyboard : PlaySoundAndVibrate(), mPressSound = " + mPressSound);
    if (mPressSound) {
      // Need to check and disable ime key sound at system setting
      PPLog.debugLog(TAG, "********GifKeyboard : PlaySoundAndVibrate(), Settings.getKeySound(mInputMethodService) = " + Settings.getKeySound(mInputMethodService)
              + " GetKeySoundEnable()= " + GetKeySoundEnable());
      // when devices policy not forbidding, play key down sound
      if (Settings.getKeySound(mInputMethodService) && GetKeySoundEnable()) {
        if (mSoundManager != null) {
          mSoundManager.playKeyDown();
        }
      }

      // Vibrate if enabled.
      PPLog.debugLog(TAG, "********GifKeyboard : PlaySoundAndVibrate(), Settings.getVibrate(mInputMethodService) = " + Settings.getVibrate(mInputMethodService));
      if (!Settings.getVibrate(mInputMethodService).equals("0")) {
        int vibrateTime = Integer.valueOf(Settings.getVibrate(
                mInputMethodService));
        if (mVibrator != null) {
          mVibrator.vibrate(vibrateTime);
        }
      }
    }
  }    

  /**
   * Saves the recent arrays, rebuilds page 0's ratio map from them and refreshes page 0. Each
   * non-null gif_recent slot needs a non-null ratio_recent string, or Float.parseFloat throws.
   */
  private void update_Recent_Page() {
    save_recent_gif();
    HashMap<String, Float> ratio = new HashMap<>();
    for(int i = 0; i < gif_recent.length; i++) {
      if (gif_recent[i] != null) {
        ratio.put(gif_recent[i], Float.parseFloat(ratio_recent[i]));
      }
    }
    gif_ratio.set(0, ratio);
    gif_url.set(0, gif_recent);

    updateRecycler(0);
  }

  /**
   * Creates the data slots and views for all 30 pages, using add(i, …). The per-category lists
   * must be empty on entry, which onFinishInputView ensures. Page 0 is seeded from the persisted
   * recent arrays, and its URL maps are filled so a tap on a recent GIF finds its file and URIs
   * without a download.
   */
  private void initialRecycler() {
    for (int i = 0; i < mCategories; i++) {
      if (i == 0) {
        HashMap<String, Float> ratio = new HashMap<>();
        for(int j = 0; j < gif_recent.length; j++) {
          if (gif_recent[j] != null) {
            ratio.put(gif_recent[j], Float.parseFloat(ratio_recent[j]));
            gif_filename.put(gif_recent[j], filename_recent[j]);
            gif_content_uri.put(gif_recent[j], Uri.parse(content_uri_recent[j]));
            gif_link_uri.put(gif_recent[j], Uri.parse(link_uri_recent[j]));
          }
        }
        gif_ratio.add(i, ratio);
        gif_next.add(i, "");
        gif_url.add(i, gif_recent);
        this.notloading.add(true);
      } else {
        gif_ratio.add(i, new HashMap<String, Float>());
        gif_next.add(i, "");
        // An empty array marks the page as unfetched for initGif.
        gif_url.add(i, new String[0]);
        this.notloading.add(true);
      }
      RecyclerView recycler_view = new RecyclerView(mInputMethodService);
      // Two vertical columns. The gap strategy lets items move between spans so columns of unequal
      // heights close their gaps.
      StaggeredGridLayoutManager layoutManager = new WrapContentStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
      layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
      recycler_view.setLayoutManager(layoutManager);
      int spacing = 10;
      // 10 px spacing; WaterfallItemDecoration turns it into per-edge offsets.
      recycler_view.addItemDecoration(new WaterfallItemDecoration(2, spacing), 0);
      // Only search pages page further; the recent page has no next token, so it gets no scroll
      // listener.
      if (i > 0) {
        recycler_view.addOnScrollListener(new MyOnScrollListener(i) {
        });
      }

      // The adapter is stored but not attached. updateRecycler and the fetch tasks attach one when
      // getAdapter() is null, so a page shows no items until its data exists.
      HashMapAdapter gifs_adapter = new HashMapAdapter(i);
      mGifsRecyclerViewAdapter[i] = gifs_adapter;
      mGifsRecyclerViewList.add(i, recycler_view);

      LayoutInflater inflater = mInputMethodService.getLayoutInflater();
      // The progress bar is taken out of its inflated layout so it can be added to this page's
      // container.
      ProgressBar bar = (ProgressBar) inflater.inflate(R.layout.gif_progressbar, null).findViewById(R.id.gif_progressbar);
      mGifsProgressBarList.add(i, bar);

      View no_internet = inflater.inflate(R.layout.gif_no_internet_layout, null);
      Button try_again_btn = no_internet.findViewById(R.id.gif_try_again_btn);
      // A copy of i for the listener. The retry button re-runs updateRecycler for this page, which
      // starts a new fetch.
      int index = i;
      try_again_btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          updateRecycler(index);
        }
      });
      no_internet.setVisibility(View.GONE);
      mGifsNoInternetViewList.add(i, no_internet);

      // Each page is one container holding, in order, the no-internet view, the spinner and the
      // grid. Visibility switches decide which of them shows.
      LinearLayout linear_layout = new LinearLayout(mInputMethodService);
      linear_layout.addView(mGifsNoInternetViewList.get(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      linear_layout.addView(mGifsProgressBarList.get(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      linear_layout.addView(mGifsRecyclerViewList.get(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      mGifsLinearLayoutList.add(i, linear_layout);
    }
  }

  /**
   * Refreshes one page. It hides the no-internet view, shows the spinner and calls initGif to
   * start fetches around currIndex. Page 0 gets an adapter or a data refresh and loses the spinner
   * at once. A search page attaches its adapter only if its URLs have arrived; otherwise the
   * spinner stays until GetGifUrlTask's onPostExecute hides it or shows the no-internet view.
   */
  private void updateRecycler(final int index) {
    if (mGifsNoInternetViewList != null
            && mGifsNoInternetViewList.size()>index) {
      mGifsNoInternetViewList.get(index).setVisibility(View.GONE);
      if (mGifsProgressBarList!=null
              && mGifsProgressBarList.isEmpty()==false) {
        mGifsProgressBarList.get(index).setVisibility(View.VISIBLE);
        // initGif works from currIndex, not from index, so it starts fetches around the selected
        // page.
        initGif();
        if (index == 0) {
          if (mGifsRecyclerViewList.get(index) != null) {
            RecyclerView myRecyclerView = mGifsRecyclerViewList.get(index);
            if (myRecyclerView.getAdapter()==null) {
              myRecyclerView.setAdapter(null);
              HashMapAdapter gifs_adapter = new HashMapAdapter(index);
              this.mGifsRecyclerViewAdapter[index] = gifs_adapter;
              myRecyclerView.setAdapter(gifs_adapter);
              gifs_adapter.notifyDataSetChanged();
              mGifsRecyclerViewList.set(index, myRecyclerView);
            } else {
              myRecyclerView.getAdapter().notifyDataSetChanged();
            }
          }
          mGifsProgressBarList.get(index).setVisibility(View.GONE);
          return;
        }
        // A search page whose adapter already exists is left as it is here; LoadMoreGifUrlTask
        // reports new items to that adapter itself.
        if (index > 0 && gif_url.get(index).length > 0) {
          if (mGifsRecyclerViewList.get(index) != null) {
            RecyclerView myRecyclerView = mGifsRecyclerViewList.get(index);
            if (myRecyclerView.getAdapter()==null) {
              myRecyclerView.setAdapter(null);
              HashMapAdapter gifs_adapter = new HashMapAdapter(index);
              this.mGifsRecyclerViewAdapter[index] = gifs_adapter;
              myRecyclerView.setAdapter(gifs_adapter);
              gifs_adapter.notifyDataSetChanged();
              mGifsRecyclerViewList.set(index, myRecyclerView);
            }
          }
          mGifsProgressBarList.get(index).setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Persists the recent arrays, the filled count and currIndex. It does nothing before
   * mInputMethodService is set.
   */
  private void save_recent_gif() {
    if (mInputMethodService != null) {
      Settings.save_recent_gif(mInputMethodService,
              gif_recent,
              filename_recent,
              content_uri_recent,
              link_uri_recent,
              ratio_recent,
              mUsedRecent);
      Settings.save_page_gif(mInputMethodService,currIndex);
    }
  }

  /**
   * Fills the static recent arrays in place, takes the filled count from the return value and
   * restores the last page; -1 from read_page_gif is handled by the caller.
   */
  private void read_recent_gif() {

    if (mInputMethodService != null) {
      mUsedRecent = Settings.read_recent_gif(mInputMethodService,
              gif_recent,
              filename_recent,
              content_uri_recent,
              link_uri_recent,
              ratio_recent,
              MAX_ALLOWED_GIF_RECENT);
      currIndex = Settings.read_page_gif(mInputMethodService);
    }
  }

  /**
   * If any recent GIF exists, the next opening starts on page 0; otherwise it starts on the page
   * open now. In onFinishInputView this runs after save_recent_gif and overwrites the page it
   * stored.
   */
  private void save_current_gif_page() {
    if (mInputMethodService != null) {
      if(mUsedRecent > 0) {
        Settings.save_page_gif(mInputMethodService, 0);
      } else {
        Settings.save_page_gif(mInputMethodService, currIndex);
      }
    }
  }

  /**
   * Places the title cursor under the title of currentPage by setting its width to the title's
   * width and moving it by the title's x through the image matrix. If the title has not been laid
   * out, its width is 0, so bmpW stays 0 and onPageScrolled tries again on its next call.
   */
  private void InitImageView(View root, int currentPage)
  {
    cursorView = (ImageView) root.findViewById(R.id.cursor);
    if (titleLayout != null) {
      View view = titleLayout.getChildAt(currentPage);
      if (view != null) {
        bmpW = view.getWidth();
        int x = (int) view.getX();
        Matrix matrix = new Matrix(cursorView.getImageMatrix());
        matrix.reset();
        matrix.postTranslate(x, 0);

        cursorView.getLayoutParams().width = bmpW;
        cursorView.setScaleType(ImageView.ScaleType.MATRIX);
        cursorView.setImageMatrix(matrix);
      }
    }
  }
  
  private boolean mFunctionKeyLocked = false;
  private View mFunctionKeyLockedView = null;
  
  /**
   * Turning the lock off also cancels any pending long press, drag and queued input on the view
   * that held it, so no delayed action from the drag fires.
   */
  private void SetIfKeyLocked(boolean value){
    mFunctionKeyLocked = value;
    if(!value && mFunctionKeyLockedView != null){
      mFunctionKeyLockedView.cancelDragAndDrop();
      mFunctionKeyLockedView.cancelLongPress();
      mFunctionKeyLockedView.cancelPendingInputEvents();
      mFunctionKeyLockedView.clearAnimation();
    }
  }
  
  private boolean GetIfKeyLocked(){
    return mFunctionKeyLocked;
  }

  /**
   * Builds the whole input view each time the editor starts input. The order matters:
   * read_recent_gif runs before initialRecycler so page 0 is seeded, and currIndex is adjusted
   * before the pager and listeners read it. The static title array is loaded once and kept.
   */
  public void onStartInputView(EditorInfo attribute, boolean restarting)
  {
    if(mGifsRecyclerViewList == null)
    {
      mGifsRecyclerViewList = new ArrayList<RecyclerView>();
    }
    if(mGifsProgressBarList == null)
    {
      mGifsProgressBarList = new ArrayList<ProgressBar>();
    }
    if(mGifsLinearLayoutList == null)
    {
      mGifsLinearLayoutList = new ArrayList<LinearLayout>();
    }
    if(mGifsAsyncTaskList == null)
    {
      mGifsAsyncTaskList = new ArrayList<AsyncTask>();
    }
    if(mGifsNoInternetViewList == null)
    {
      mGifsNoInternetViewList = new ArrayList<>();
    }
    if(mCategoryTitles.length == 0)
    {
      mCategoryTitles = mInputMethodService.getResources().getStringArray(R.array.gif_categories);
    }

    // Sound manager
    mSoundManager = SoundManager.getInstance(mInputMethodService);
    // Vibrator
    mVibrator = (Vibrator) mInputMethodService.getSystemService(Context.VIBRATOR_SERVICE);
    LayoutInflater inflater = mInputMethodService.getLayoutInflater();
    rootView = inflater.inflate(R.layout.gif_keyboard_view, null);
    // Bottom padding for the navigation bar on API 30 and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (Utility.isPortrait(mInputMethodService)) {
        LinearLayout imeBaseSkb = (LinearLayout) rootView.findViewById(R.id.ime_base_skb);
        if (Utility.isSamsungOneUI()) {
          imeBaseSkb.setPadding(0, 0, 0, 0);
        } else {
          if (Utility.getNavBarInteractionMode(mInputMethodService) == 0) {
            imeBaseSkb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService));
          } else {
            imeBaseSkb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
          }
        }
      } else {
        LinearLayout imeBaseSkb = (LinearLayout) rootView.findViewById(R.id.ime_base_skb);
        if (Utility.isSamsungOneUI()) {
          imeBaseSkb.setPadding(0, 0, 0, 0);
        } else {
          if (Utility.getNavBarInteractionMode(mInputMethodService) != 0) {
            imeBaseSkb.setPadding(0, 0, 0, Utility.getNavigationBarHeight(mInputMethodService) * 2);
          }
        }
      }
    }
    // Create sub view for the function keyboard.
    mFunctionView = (ZenvetiaSkbView) rootView.findViewById(R.id.gif_func_keyboard);
    // Get the container for the view pager.
    mPagerLayout = (LinearLayout) rootView.findViewById(R.id.viewpager_container);
    // The editor's declared content types decide whether GIFs can be committed directly; see
    // mGifsupport.
    String[] mimeTypes = EditorInfoCompat.getContentMimeTypes(attribute);
    boolean gif_support = false;
    for (String mimeType : mimeTypes) {
      if (ClipDescription.compareMimeTypes(mimeType, "image/gif")) {
        gif_support = true;
      }
    }
    if (gif_support) {
      mGifsupport = true;
    } else {
      mGifsupport = false;
    }
    // Sizes are zeroed so the first bind measures the new pager; landscape shows one row of GIFs,
    // other orientations two.
    Configuration config = mInputMethodService.getResources().getConfiguration();
    if(config == null) {
      display_lines = 2;
      parent_height = 0;
      parent_width = 0;
      child_height = 0;
      child_width = 0;
    } else {
      if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        display_lines = 1;
      } else {
        display_lines = 2;
      }
      parent_height = 0;
      parent_width = 0;
      child_height = 0;
      child_width = 0;
    }
    df2 = Typeface.create("Droid-sans", Typeface.NORMAL);
    PPLog.debugLog(TAG,"******** if droid-sans available? " + (df2 != null));
    if(df2 == null) {
      df2 = Typeface.DEFAULT;
      PPLog.debugLog(TAG,"******** Use default font, family is : " + df2.toString());
    }

    read_recent_gif();
    // -1 means no page was saved. Without recents, page 0 would be empty, so the keyboard opens on
    // the first search page.
    if (currIndex == -1 || (mUsedRecent==0 && currIndex==0)) {
      currIndex = 1;
    }
    // Init multiple page of character list.
    initialRecycler();

    // The pager is built in code at full screen width and one third of the screen height. For a
    // 1080×2400 screen that is 1080×800 px.
    myViewPager = new ViewPager(mInputMethodService);
    PPLog.releaseLog(TAG, "mCategoryViewPager initialized, on Time : "
            + DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS")
            + ", mCategoryViewPager = " + myViewPager);
    DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();
    ViewGroup.LayoutParams mCategoryViewPagerLayout = new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels / 3);
    myViewPager.setLayoutParams(mCategoryViewPagerLayout);

    mPagerLayout.addView(myViewPager);
    // The adapter keeps references to the same lists, so its page count and views follow whatever
    // initialRecycler put in them.
    adapter = new MyPageAdapter(mInputMethodService, R.layout.gif_symbols_view,
            mGifsRecyclerViewList,
            mGifsProgressBarList,
            mGifsLinearLayoutList);

    // Initialize the scroll view.
    scroller = (HorizontalScrollView)rootView.findViewById(R.id.gif_scrollview);
    titleLayout = (LinearLayout) rootView.findViewById(R.id.gif_titlebtn_layout);

    // Init Recent Page title.
    recent_view = (ImageView) rootView.findViewById(R.id.gif_recent_used);
    // The recent icon opens page 0, matching its slot in label_array.
    recent_view.setOnClickListener(new MyOnClickListener(0));
    label_array[0] = recent_view;

    //Init device category string array for title, add string(TextView) into LinearLayout .
    for (int i = 0; i < mCategories-1; ++i) {
      TextView tv_temp = (TextView) inflater.inflate(R.layout.gif_title_view, null);
      tv_temp.setText(mCategoryTitles[i+1]);
      tv_temp.setTextSize(14);
      tv_temp.setTypeface(Typeface.DEFAULT_BOLD);
      tv_temp.setOnClickListener(new MyOnClickListener(i+1));
      titleLayout.addView(tv_temp, titleLayout.getChildCount());
      label_array[i+1] = titleLayout.getChildAt(i+1);
    }

    // onPageChangeListener is attached after the adapter, so its first onPageScrolled comes after
    // the pages exist and can move the pager to currIndex.
    myViewPager.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    myViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

    PPLog.debugLog(TAG, "******** GifKeyboard : mInputView = " + mInputView);

    // Initial the emoji main keyboard.
    mFunctionSkb = new ZenvetiaSkb(mInputMethodService, R.xml.emoji_page);
    initKeyStyle(mFunctionSkb);
    mFunctionView.setOnKeyboardActionListener(this);
    setKeyboardTo(mFunctionView, mFunctionSkb);
    PPLog.debugLog(TAG,"******** before setInputView");
    // The root view is set as the input view before the base class runs its own start logic.
    mInputMethodService.setInputView(rootView);

    PPLog.debugLog(TAG,"******** before super.onStartInputView");
    super.onStartInputView(attribute, restarting);
    PPLog.debugLog(TAG,"******** before postDelayed");
  }

  // Handle single symbol key press on the keyboard.
  public void onKey(int primaryCode, int[] keyCodes)
  {
    // Keys that switch to another keyboard first save the recent list, so the next keyboard and
    // later sessions read the current state.
    PPLog.debugLog(TAG, "******** primaryCode = " + primaryCode + " keyCodes = " + keyCodes);
     // Ignore press while function key is locked.
    if(mFunctionKeyLocked){
      return;
    }
    if (primaryCode == Const.KEYCODE_MODE_MAIN_SKB) {
      save_recent_gif();
      mInputMethodService.emojiSwitchBack();
    }
    else if (primaryCode == Const.KEYCODE_EMOJI) {
      save_recent_gif();
      mInputMethodService.switchToEmojiKeyboard();
    }
    else if (primaryCode == Const.KEYCODE_KAOMOJI) {
      save_recent_gif();
    	mInputMethodService.switchToKaomojiKeyboard();
    } 
    else if (primaryCode == Const.KEYCODE_GIF) {
      // The GIF key is already the current keyboard, so it only saves.
      save_recent_gif();
    } 
    else if(isFunctionKey(primaryCode)){
      // Everything is done already.
    }
    else{
      // Commit the character to input via android.view.inputmethod.
      InputConnection ic = mInputMethodService.getCurrentInputConnection();
      // Any other non-function code is committed as one character, cast from primaryCode.
      ic.commitText(String.valueOf((char)primaryCode), 1);
    }
    super.onKey(primaryCode, keyCodes);
  }

  /**
   * Switch to a given keyboard.
   * @param inputView
   * @param newSkb
   */
  private void setKeyboardTo(ZenvetiaSkbView inputView, ZenvetiaSkb newSkb)
  {
    PPLog.debugLog(TAG, "******** setKeyboardTo, skb = " + newSkb + " skbView = " + inputView);
    // Saves the recent list, then shows the keyboard and looks up its enter key so its icon can
    // match the editor's action. Nothing happens if either argument is null.
    save_recent_gif();
    if ((newSkb != null) && (inputView != null))
    {
      // Initial the keyboard on main view.
      inputView.setKeyboard(newSkb);

      mEnterKey = (ZenvetiaSkb.SkbKey)newSkb.searchKey(KEYCODE_ENTER);
      refreshEnterKeyIcon();
    }
  }

  public View getInputView() {
    return rootView;
  }

  protected ZenvetiaSkb getKeyboard() {
    return mCurrentSkb;
  }

  public void onFinishInputView(boolean finishingInput)
  {
    // Tears down in this order: it detaches the pager pages, saves state while the arrays are
    // still intact, cancels unfinished tasks with interruption, then drops view references and
    // clears every per-category list.
    mPagerLayout.removeAllViews();
    mInputView = null;
    mCurrentSkb = null;
    bmpW = 0;

    save_recent_gif();
    // Runs after save_recent_gif, so the stored start page is the one chosen here.
    save_current_gif_page();

    rootView = null;
    mGifsRecyclerViewList.clear();
    mGifsProgressBarList.clear();
    mGifsLinearLayoutList.clear();
    mGifsNoInternetViewList.clear();
    // Only unfinished tasks are cancelled; cancel(true) also interrupts the worker thread.
    if(mGifsAsyncTaskList.isEmpty() == false){
      for(int i=0;i < mGifsAsyncTaskList.size();i++){
        if (mGifsAsyncTaskList.get(i).getStatus() != AsyncTask.Status.FINISHED)  
          mGifsAsyncTaskList.get(i).cancel(true);
      }
    }
    mGifsAsyncTaskList.clear();
    mFunctionView = null;
    df2 = null;

    myViewPager = null;
    parent_height = 0;
    parent_width = 0;
    child_height = 0;
    child_width = 0;
    current_sp = 25;
    mSoundManager = null;
    mVibrator = null;
    if (notloading != null) {
      notloading.clear();
    }
    // initialRecycler fills these by position, so the next opening needs them empty.
    gif_url.clear();
    gif_ratio.clear();
    gif_next.clear();
    super.onFinishInputView(finishingInput);
  }

  /**
   * True only for landscape; any other orientation counts as portrait.
   */
  private boolean isLandscape() {
    PPLog.debugLog(TAG, "isLandscape");
    return (mInputMethodService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
  }

  /**
   * Preview height as a multiple of the anchor's height. Every branch uses ×2 except portrait
   * below medium density, which uses ×1.5. For example, a 100 px anchor gives 200, or 150 in that
   * one case.
   */
  private int getPreviewheightDevcesDensityDpi(View anchor) {
    int previewSizeScale;
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager windowManager = (WindowManager)mInputMethodService.getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getMetrics(dm);
    if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
      if (isLandscape())
        previewSizeScale = 2;
      else
        previewSizeScale = 2;
    } else if ((dm.densityDpi < DisplayMetrics.DENSITY_HIGH) && (dm.densityDpi >= DisplayMetrics.DENSITY_MEDIUM)) {
      if (isLandscape())
        previewSizeScale = 2;
      else
        previewSizeScale = 2;
    } else {
      if (isLandscape())
        previewSizeScale = 2;
      else {
        return (int)(anchor.getHeight() * 1.5D);
      }
    }
    return anchor.getHeight() * previewSizeScale;
  }    

  /**
   * Dismisses any preview popup and clears the pending second choice; returning true consumes the
   * long click.
   */
  public boolean onLongClick(View v) {
    ((TextView) v).getText().toString();
    PPLog.debugLog(TAG, "onLongClick");
    if(mPreviewPopup != null) {
      if(mPreviewPopup.isShowing()){
        mPreviewPopup.dismiss();
        mPreviewPopup = null;
        SecondChoice  = "";
      }
    }

    mPreviewPopup = null;
    SecondChoice  = "";
    return true;
  }

  public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
  {
    int one = offset * 2 + bmpW;//page width = bmpW + 2*offset, one = pageWidth

    int two = one * 2;

    /**
     * Dragging the pager locks GIF taps and keys, and settling releases the lock, so a swipe does
     * not also trigger a cell under the finger.
     */
    public void onPageScrollStateChanged(int arg0)
    {
      PPLog.debugLog(TAG, "******** onPageScrollStateChanged, arg0 = " + arg0);
      if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {
        if(!GetIfKeyLocked())
          SetIfKeyLocked(true);
      } else if(arg0 == ViewPager.SCROLL_STATE_SETTLING) {
        if(GetIfKeyLocked())
          SetIfKeyLocked(false);
      }
    }
    /**
     * Uses bmpW == 0 as a one-time setup check. It places the cursor, runs onPageSelected for the
     * restored page to sync the titles and start loading, then posts a jump without animation so
     * the pager shows that page after the current layout pass.
     */
    public void onPageScrolled(int arg0, float arg1, int arg2) { // Moving page.
      if (bmpW == 0) {
        // Init cursor image position.
        InitImageView(rootView, currIndex);
        int temp = currIndex;
        onPageSelected(temp);
        if(rootView != null){
          rootView.post(
            new Runnable() {
              int temp_index = temp;
	        public void run() {
              PPLog.releaseLog(TAG, "onPageScrolled, on Time : "
                  + DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS")
                  + ", mCategoryViewPager = " + myViewPager);
	          if(myViewPager != null)
                myViewPager.setCurrentItem(temp_index, false);
	        }
	      }
	    );
        }
      }
    }
    /**
     * Moves the cursor from the current title to the chosen one, records the page and refreshes
     * it. The animation has zero duration and fills after, so the cursor jumps and stays. If no
     * title exists at arg0, currIndex is left unchanged, but the current page is still refreshed.
     */
    public void onPageSelected(int arg0)
    {
      PPLog.debugLog(TAG,"******** 頁面跳轉完成 onPageSelected, arg0 = " + arg0);
      // Scroll to current page title.
      View currentTab = titleLayout.getChildAt(currIndex);
      View dstTab = titleLayout.getChildAt(arg0);
      DisplayMetrics dm = mInputMethodService.getResources().getDisplayMetrics();
      if (dstTab != null) {
        int fromXDelta = (int)currentTab.getX();
        int toXDelta = (int)dstTab.getX();
        TranslateAnimation localTranslateAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
        currIndex = arg0;
        localTranslateAnimation.setFillAfter(true);
        localTranslateAnimation.setDuration(0);
        if (cursorView != null) {
          cursorView.getLayoutParams().width = dstTab.getWidth();
          cursorView.requestLayout();
          cursorView.startAnimation(localTranslateAnimation);
        }
        if (scroller != null) {
          // Scrolls the title strip so the chosen title's left edge sits at mid-screen when
          // possible. On a 1080 px screen, a title at left 900 scrolls to 360, and one at 400
          // scrolls to 0.
          if (dstTab.getLeft() > dm.widthPixels/2) {
            scroller.smoothScrollTo(dstTab.getLeft() - dm.widthPixels/2, 0);
          } else {
            scroller.smoothScrollTo(0, 0);
          }
        }
      }
      titleLayout.invalidate();
      titleLayout.requestLayout();

      updateRecycler(currIndex);
    }
  }

  // Use this to set the current symbol page.
  private class MyOnClickListener implements View.OnClickListener
  {
    /**
     * Page index chosen by a title click. Values outside 0..29 fall back to page 0.
     */
    private int index = 0;
    public MyOnClickListener(int i)
    {
      if ((i < mCategories) && (i >= 0))
        index = i;
    }

    public void onClick(View v)
    {
      // Plays feedback at once, then changes page 150 ms later. The delayed task checks
      // myViewPager again because onFinishInputView may have set it to null in the meantime.
      PlaySoundAndVibrate();
      if (rootView != null) {
        rootView.postDelayed(new Runnable() {
	          public void run() {
              PPLog.releaseLog(TAG, "click Listener, on Time : "
                  + DateTimeUtil.getCurrentDate("yyyy/MM/dd HH:mm:ss:SSS")
                  + ", mCategoryViewPager = " + String.valueOf(myViewPager));
	            if ((myViewPager != null)
	            		&& (index < mCategories) && (index >= 0))
	              myViewPager.setCurrentItem(index);
	          }
	      }, 150);
      }
    }
  }

  /**
   * On finger-up while a preview popup holds a second choice, sends that choice's first code point
   * through onKey and closes the popup. SecondChoice must be non-empty at that point because
   * codePointAt(0) reads its first character.
   */
  public boolean onTouch(View v, MotionEvent event) {
    if ((event.getAction() == MotionEvent.ACTION_UP)
        && (mPreviewPopup != null) && (SecondChoice != null)) {
      onKey (SecondChoice.codePointAt(0),null); 
      if(mPreviewPopup.isShowing()){
        mPreviewPopup.dismiss();
      }
      mPreviewPopup = null;
      SecondChoice  = "";
      return true;
    }
    return false;
  }

  /**
   * Property config
   */
  public void onConfigurationChanged(Configuration config) {
    // Zeroed sizes make the next bind measure the pager again for the new orientation.
    parent_height = 0;
    parent_width = 0;
    child_height = 0;
    child_width = 0;
    if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      display_lines = 1;
    } else {
      display_lines = 2;
    }
    super.onConfigurationChanged(config);
  }

  /**
   * Starts a search for the selected page and each neighbour whose URL array is still empty,
   * skipping page 0. currIndex 1 fetches pages 1 and 2; currIndex 29 fetches 28 and 29. execute()
   * queues tasks on AsyncTask's serial executor, so searches run one after another.
   */
  private void initGif() {
    for (int i = 1; i < mCategories; i++) {
      if (i == currIndex || i == (currIndex - 1) || i == (currIndex + 1)) {
        if (gif_url.get(i).length == 0) {
          GetGifUrlTask getGifUrlTask = new GetGifUrlTask();
          mGifsAsyncTaskList.add(mGifsAsyncTaskList.size(), getGifUrlTask);
          getGifUrlTask.execute(i);
        }
      }
    }
  }

  /**
   * Queues a request for the next page of one category; the task is kept so onFinishInputView can
   * cancel it.
   */
  private void loadMore(int category) {
    LoadMoreGifUrlTask loadMoreGifurlTask = new LoadMoreGifUrlTask();
    mGifsAsyncTaskList.add(mGifsAsyncTaskList.size(), loadMoreGifurlTask);
    loadMoreGifurlTask.execute(category);
  }

  /**
   * Serves the prebuilt page containers. instantiateItem adds the page's container and returns it
   * as the page key, which isViewFromObject compares by identity. POSITION_NONE makes every
   * notifyDataSetChanged rebuild the pages. The page count follows the shared recycler list, so it
   * becomes 0 after teardown.
   */
  class MyPageAdapter extends PagerAdapter {
    private ArrayList<RecyclerView> mGifsRecyclerViews;
    private ArrayList<ProgressBar> mGifsProgressBars;
    private ArrayList<LinearLayout> mGifsLinearLayouts;
    /** Page title strings. */
    private final String pagerTitles[] = mCategoryTitles;
    private Context    context;
    private int        layoutId;

    MyPageAdapter(Context context, int layoutId,
                  ArrayList<RecyclerView> scrollViews,
                  ArrayList<ProgressBar> progressBars,
                  ArrayList<LinearLayout> linearLayouts)
    {
      this.mGifsRecyclerViews = scrollViews;
      this.mGifsProgressBars = progressBars;
      this.mGifsLinearLayouts = linearLayouts;
      this.context    = context;
      this.layoutId   = layoutId;
    }

    public CharSequence getPageTitle(int position){
      return pagerTitles[position];
    }
    /**
     * Clears Glide requests on the page's grid cells and detaches its adapter before removing the
     * container. A page that comes back therefore has a null adapter, which updateRecycler and the
     * fetch tasks replace.
     */
    public void destroyItem(ViewGroup container, int position, Object object){
      for (int i = 0; i < mGifsRecyclerViews.get(position).getChildCount(); i++)
      {
        Glide.with(mInputMethodService).clear(mGifsRecyclerViewList.get(position).getChildAt(i));
        mGifsRecyclerViews.get(position).setAdapter(null);
      }
      container.removeView(mGifsLinearLayouts.get(position));
    }
    public void finishUpdate(ViewGroup container) {}
    //Show total page number.
    public int getCount() {
      return mGifsRecyclerViews.size();
    }
    public Object instantiateItem(ViewGroup container, int position) {
      LinearLayout linearLayout = mGifsLinearLayouts.get(position);
      container.addView(linearLayout, 0);
      return linearLayout;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
      PPLog.debugLog(TAG,"restoreState");
    }
    /**
     * No pager state is saved, so a restored pager starts without saved positions.
     */
    public Parcelable saveState()    {return null;}
    public void startUpdate(ViewGroup container) {}

    @Override
    public int getItemPosition(@NonNull Object object) {
      return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
    }
  }

  /**
   * Drops an IndexOutOfBoundsException raised during layout, for example when a page's URL array
   * changes between data changes and the next layout, so that layout pass is skipped instead of
   * failing.
   */
  private class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
      super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
      try {
        super.onLayoutChildren(recycler, state);
      } catch (IndexOutOfBoundsException e) {
      }
    }
  }

  /**
   * Spaces items in a staggered grid. With 2 spans and spacing 10, the left column gets 10 px on
   * its left and 5 px on its right, and the right column the reverse, so outer edges and the gap
   * between columns are both 10 px.
   */
  private static class WaterfallItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;

    public WaterfallItemDecoration(int spanCount, int spacing) {
      this.spanCount = spanCount;
      this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
      int column = params.getSpanIndex();
      int position = params.getViewLayoutPosition();
      int size = parent.getAdapter().getItemCount();
      // determine the edges the item touches
      boolean isStart = column == 0;
      boolean isEnd = column == spanCount - 1;
      // A span index is always below spanCount, so every item gets the full 10 px above it.
      boolean isTop = column < spanCount;
      // The last spanCount adapter positions get 10 px below them; with 7 items that is positions
      // 5 and 6.
      boolean isBottom = position >= size - spanCount;
      // set the decoration offsets based on the item's edges
      outRect.set(
              isStart ? spacing : spacing / 2,
              isTop ? spacing : spacing / 2,
              isEnd ? spacing : spacing / 2,
              isBottom ? spacing : 0);
    }
  }

  /**
   * Adapter for one category. It reads gif_url.get(index) on every call, so a task that swaps in a
   * longer array is seen on the next notify.
   */
  public class HashMapAdapter extends RecyclerView.Adapter<ViewHolder> {
    private int index;

    public HashMapAdapter(int index) {
      this.index = index;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = mInputMethodService.getLayoutInflater();
      View view = inflater.inflate(R.layout.gif_symbols_view, null, false);
      ViewHolder holder = new ViewHolder(view);
      holder.gifView = view.findViewById(R.id.gif_button);
      holder.index = index;
      return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      // The first bind after a reset measures the pager. Cells are half the pager width, and the
      // height per row is the pager height divided by display_lines.
      if (parent_height == 0) {
        parent_height = myViewPager.getHeight();
        parent_width = myViewPager.getWidth();
        child_height = parent_height/display_lines;
        child_width = parent_width/2;
      }
      String gif = gif_url.get(index)[position];
      // With a known ratio, the cell height is ceil(width × ratio). A 1080 px pager gives 540 px
      // cells, and a ratio of 0.75 makes the cell 405 px tall. Without a ratio the layout's own
      // size is kept.
      if (gif_ratio.get(index).get(gif) != null) {
        int child_height = (int)Math.ceil(child_width * gif_ratio.get(index).get(gif));
        holder.gifView.getLayoutParams().height = child_height;
        holder.gifView.getLayoutParams().width = child_width;
      }


      // Each bind gets its own running spinner as the placeholder until the image loads.
      CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mInputMethodService);
      circularProgressDrawable.setStrokeWidth(progressbar_stroke);
      circularProgressDrawable.setCenterRadius(progressbar_radius);
      circularProgressDrawable.start();

      if (gif != null) {
        // Recent GIFs load from the saved file at the same slot, since page 0's positions are the
        // recent slots. Search results load by URL with full disk caching, which DownloadGifTask
        // later reads back from the cache.
        if (index == 0) {
          if (filename_recent[position] != null) {
            File file = new File(filename_recent[position]);
            Glide.with(mInputMethodService)
                    .load(file)
                    .placeholder(circularProgressDrawable)
                    .into(holder.gifView);
          }
        } else {
          Glide.with(mInputMethodService)
                  .load(gif)
                  .placeholder(circularProgressDrawable)
                  .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                  .into(holder.gifView);
        }
      }
    }

    /**
     * Cancels the cell's pending load and removes its image, so a reused cell does not show the
     * previous GIF.
     */
    public void onViewRecycled(@NonNull ViewHolder holder) {
      if (holder.gifView != null) {
        Glide.with(mInputMethodService).clear(holder.gifView);
        holder.gifView.setImageDrawable(null);
      }
      super.onViewRecycled(holder);
    }

    /**
     * Uses the computed cell height in pixels as the view type, so cells are reused only for GIFs
     * of the same height. Without a ratio it falls back to the default type.
     */
    public int getItemViewType(int position) {
      if (gif_ratio.get(index).get(gif_url.get(index)[position]) != null) {
        return (int) (child_width * gif_ratio.get(index).get(gif_url.get(index)[position]));
      } else {
        return super.getItemViewType(position);
      }
    }

    /**
     * Counts non-null URLs, which assumes filled slots come first. A page 0 with 3 recents reports
     * 3 items from its 10-slot array.
     */
    @Override
    public int getItemCount() {
      int number = 0;
      for (int i = 0; i < gif_url.get(index).length; i++) {
        if (gif_url.get(index)[i] != null) {
          number++;
        }
      }
      return number;
    }

    public int getIndex() {
      return index;
    }

  }

  /**
   * index is set by onCreateViewHolder after construction; the click listener reads it at click
   * time.
   */
  private class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView gifView;
    public int index;


    public ViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Ignores clicks on cells that are not on screen.
          if (!view.isShown()){
            return;
          }
          // A click passes only if no lock is held or the lock belongs to this cell. Passing also
          // clears the lock.
          if(mFunctionKeyLocked && view != mFunctionKeyLockedView) {
            return;
          } else {
            mFunctionKeyLocked = false;
            mFunctionKeyLockedView = null;


            int position = getAdapterPosition();
            final String query = gif_url.get(index)[position];
            // The first tap on a search result copies its cached GIF to a file and records the
            // file path, a FileProvider URI and the source URL. Recent entries already have these
            // from initialRecycler.
            if (gif_filename.get(query) == null) {
              if (index > 0) {
                try {
                  Utility.isLiteVersion(mInputMethodService);
                  DownloadGifTask downloadGifTask = new DownloadGifTask();
                  mGifsAsyncTaskList.add(mGifsAsyncTaskList.size(), downloadGifTask);
                  // get() waits on this thread until the file is written. The task runs on the pool,
                  // not behind searches on the serial executor. A null file from the task lands in
                  // the catch, leaving query with no filename or URIs, so the tap below sends nothing.
                  File gifFile = downloadGifTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query).get();
                  gif_filename.put(query, gifFile.getPath());
                  // getUriForFile needs a provider with this authority whose paths cover the app's
                  // files directory; otherwise it throws, and the catch below leaves the query
                  // without URIs.
                  gif_content_uri.put(query, FileProvider.getUriForFile(mInputMethodService, "com.zenvetia.ime.freewriter.play.provider", gifFile));
                  gif_link_uri.put(query, Uri.parse(query));
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
            // Only a GIF with a content URI is sent; otherwise the tap does nothing.
            if (query != null && gif_content_uri.get(query) != null) {
              PlaySoundAndVibrate();
              if (mGifsupport) {
                Uri content_uri = null;
                Uri link_uri = null;
                if (index > 0) {
                  content_uri = gif_content_uri.get(query);
                  link_uri = gif_link_uri.get(query);
                } else {
                  // On page 0 the URIs come from the recent arrays at the tapped position.
                  content_uri = Uri.parse(content_uri_recent[position]);
                  link_uri = Uri.parse(link_uri_recent[position]);
                }
                InputContentInfoCompat info = null;
                if (content_uri != null) {
                  // Describes the content as image/gif with a blank label and attaches the source
                  // URL as the link URI.
                  info = new InputContentInfoCompat(content_uri, new ClipDescription(" ", new String[]{"image/gif"}), link_uri);
                }
                InputConnection ic = mInputMethodService.getCurrentInputConnection();
                EditorInfo editorInfo = mInputMethodService.getCurrentInputEditorInfo();

                int flags = 0;
                // From API 25 the flag lets the receiving app read the FileProvider URI for the
                // duration of the commit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                  flags |= InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
                }

                if (info != null) {
                  InputConnectionCompat.commitContent(ic, editorInfo, info, flags, null);
                }
              } else {
                // Without GIF support, sends the file to the editor's app as an image share. If no
                // activity in that package accepts it, a long toast is shown instead.
                try {
                  Uri uri;
                  if (index > 0) {
                    uri = gif_content_uri.get(query);
                  } else {
                    uri = Uri.parse(content_uri_recent[position]);
                  }
                  Intent shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("image/*");
                  shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                  shareIntent.setPackage(getCurrentAppPackage(view.getContext(), mInputMethodService.mEditorInfo));
                  shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  mInputMethodService.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                  Toast.makeText(view.getContext(), "此文字欄位不支援從鍵盤插入Gif", Toast.LENGTH_LONG).show();
                }
              }
              // The recent list is updated after this click returns, and that update redraws page
              // 0.
              updateRecentHandler.post(new Runnable() {
                @Override
                public void run() {
                  update_recent_gif(query);
                }
              });
            }
          }
        }
      });
      itemView.setOnTouchListener(onTouchListener);
    }

  }

  /**
   * Keeps GIF taps to one finger. ACTION_DOWN with no lock held takes the lock for that cell and
   * lets the touch through. Down on another cell while one is locked is consumed. ACTION_UP or
   * ACTION_CANCEL on the locked cell releases the lock and passes, so its click fires; on any
   * other cell they are consumed. Other actions are consumed while any lock is held.
   */
  View.OnTouchListener onTouchListener = new View.OnTouchListener() {
    public boolean onTouch(View v, MotionEvent event) {
      int action = event.getAction();
      if (action == MotionEvent.ACTION_UP) {
        if (v == mFunctionKeyLockedView) {
          mFunctionKeyLocked = false;
          mFunctionKeyLockedView = null;
          return false;
        } else if (v != mFunctionKeyLockedView) {
          return true;
        }
      } else if (action == MotionEvent.ACTION_CANCEL) {
        if (v == mFunctionKeyLockedView) {
          mFunctionKeyLocked = false;
          mFunctionKeyLockedView = null;
          return false;
        } else {
          return true;
        }

      } else if (action == MotionEvent.ACTION_DOWN) {
        if (mFunctionKeyLockedView == null) {
          mFunctionKeyLocked = true;
          mFunctionKeyLockedView = v;
          return false;
        } else if (v != mFunctionKeyLockedView) {
          return true;
        }
      }
      return (mFunctionKeyLockedView != null);
    }
  };

  /**
   * Runs the first search for one category, using its title as the query, MAX_ALLOWED_GIF results
   * and the current locale's language. On success it replaces the page's URL array, ratio map and
   * next token, and returns the category. A null feed also returns the category, so onPostExecute
   * can show the no-internet view.
   */
  class GetGifUrlTask extends AsyncTask<Integer, Void, Integer> {
    @Override
    protected Integer doInBackground(Integer... category) {
      if (isCancelled() == false) {
        String query = mCategoryTitles[category[0]];
        SearchFeed searchFeed = Tenor.getSearchResults(query, MAX_ALLOWED_GIF, getCurrentLocale(mInputMethodService).getLanguage());
        if (searchFeed == null) {
          return category[0];
        }
        HashMap<String, Float> ratio = new HashMap<>();
        int size = searchFeed.getSearch_results().size();
        String next = searchFeed.getNext();
        String[] gif = new String[size];
        for (int i = 0; i < size; i++) {
          Media media = searchFeed.getSearch_results().get(i).getMedia().get(0);
          TenorImage tinyGif = media.getTinygif();
          // If any result lacks a tinygif, the task returns null and stores nothing, so
          // onPostExecute leaves the spinner showing.
          if (tinyGif == null) {
            return null;
          }
          gif[i] = tinyGif.getUrl();
          List<Integer> dims = tinyGif.getDims();
          // Ratio is dims index 1 over index 0; dims of 220 and 165 give 0.75.
          ratio.put(gif[i], ((float)dims.get(1)/dims.get(0)));
        }
        gif_url.set(category[0], gif);
        gif_ratio.set(category[0], ratio);
        gif_next.set(category[0], next);

        return category[0];
      }
      return null;
    }

    @Override
    protected void onPostExecute(Integer category) {
      // After a fetch, if the last request had internet access, attaches the adapter when missing
      // and hides the spinner. Otherwise, for a non-null category, it swaps the spinner for the
      // no-internet view with its retry button.
      if (category != null && Tenor.getInternetStatus() == true) {
        if (mGifsRecyclerViewList.get(category) != null) {
          if (mGifsRecyclerViewList.get(category).getAdapter()==null) {
            RecyclerView myRecyclerView = mGifsRecyclerViewList.get(category);
            myRecyclerView.setAdapter(null);
            HashMapAdapter gifs_adapter = new HashMapAdapter(category);
            GifKeyboard.this.mGifsRecyclerViewAdapter[category] = gifs_adapter;
            myRecyclerView.setAdapter(gifs_adapter);
            gifs_adapter.notifyDataSetChanged();
            mGifsRecyclerViewList.set(category, myRecyclerView);
          }
        }
        mGifsProgressBarList.get(category).setVisibility(View.GONE);
      } else {
        if (category != null && mGifsNoInternetViewList.get(category)!=null) {
          mGifsProgressBarList.get(category).setVisibility(View.GONE);
          mGifsNoInternetViewList.get(category).setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Fetches the next page with the stored token and appends it. It builds a new array of old plus
   * new URLs and adds ratios to the existing map in place. origin_size and new_size carry the
   * counts to onPostExecute; with 6 URLs and 6 new results they are 6 and 12.
   */
  class LoadMoreGifUrlTask extends AsyncTask<Integer, Void, Integer> {
    private int origin_size = 0;
    private int new_size= 0;
    @Override
    protected Integer doInBackground(Integer... category) {
      if (isCancelled() == false) {
        String query = mCategoryTitles[category[0]];
        // The token from the previous page selects which results come next.
        SearchFeed searchFeed = Tenor.getSearchResults(query, MAX_ALLOWED_GIF, getCurrentLocale(mInputMethodService).getLanguage(), gif_next.get(category[0]));
        if (searchFeed == null) {
          return null;
        }
        HashMap<String, Float> ratio = gif_ratio.get(category[0]);
        origin_size = gif_url.get(category[0]).length;
        new_size = origin_size + searchFeed.getSearch_results().size();
        String next = searchFeed.getNext();
        String[] gif = new String[new_size];
        for (int i = 0; i < new_size; i++) {
          if (i < origin_size) {
            gif[i] = gif_url.get(category[0])[i];
          } else {
            Media media = searchFeed.getSearch_results().get(i-origin_size).getMedia().get(0);
            if (media.getTinygif() == null) {
              // As on the first page, a result without a tinygif aborts the whole page.
              return null;
            }
            gif[i] = media.getTinygif().getUrl();
            List<Integer> dims = media.getTinygif().getDims();
            ratio.put(gif[i], ((float)dims.get(1)/dims.get(0)));
          }
        }

        gif_url.set(category[0], gif);
        gif_ratio.set(category[0], ratio);
        gif_next.set(category[0], next);

        return category[0];
      }
      return null;
    }

    @Override
    protected void onPostExecute(Integer category) {
      // Reports only the appended range to an attached adapter, so existing cells keep their
      // place. Without an adapter, it attaches a new one instead.
      if (category != null && mGifsRecyclerViewList != null) {
        if (mGifsRecyclerViewList.size() > category) {
          RecyclerView myRecyclerView = mGifsRecyclerViewList.get(category);
          if (myRecyclerView != null) {
            if (myRecyclerView.getAdapter() != null) {
              RecyclerView.Adapter currentAdapter = myRecyclerView.getAdapter();
              currentAdapter.notifyItemRangeInserted(origin_size, new_size-origin_size);
              // Re-arms loading for this category, here and when the adapter is rebuilt below. If
              // the search returns null, notloading stays false and no further page is requested
              // for this category.
              notloading.set(category, true);
            } else {
              myRecyclerView.setAdapter(null);
              HashMapAdapter gifs_adapter = new HashMapAdapter(category);
              GifKeyboard.this.mGifsRecyclerViewAdapter[category] = gifs_adapter;
              myRecyclerView.setAdapter(gifs_adapter);
              gifs_adapter.notifyDataSetChanged();
              mGifsRecyclerViewList.set(category, myRecyclerView);
              notloading.set(category, true);
            }
          }
        }
      }
    }
  }

  /**
   * Requests more GIFs when a search page is scrolled down to its end. The index accepts only
   * pages 1..29 and otherwise stays 0.
   */
  public abstract class MyOnScrollListener extends RecyclerView.OnScrollListener {
    private int index = 0;

    public MyOnScrollListener(int i) {
      if (i < mCategories && i > 0) {
        index = i;
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      if (dy > 0) {
        WrapContentStaggeredGridLayoutManager layoutManager = (WrapContentStaggeredGridLayoutManager) recyclerView.getLayoutManager();

        // The end counts as reached when span 0's first visible position plus the visible child
        // count reaches the item count. With 12 items, first visible 8 and 4 children, 8 + 4 ≥ 12
        // starts a load.
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int[] firstVisibleItems = null;
        // Passing null lets the layout manager allocate an array with one entry per span.
        firstVisibleItems = layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
        int pastVisiblesItems = 0;
        if (firstVisibleItems !=null && firstVisibleItems.length>0) {
          pastVisiblesItems = firstVisibleItems[0];
        }
        // Load the next page once the end of the list is reached.
        if (notloading!=null && notloading.size() > index && notloading.get(index)) {
          if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
            notloading.set(index, false);
            loadMore(index);
          }
        }
      }
    }
  }

  /**
   * Turns a GIF already in Glide's cache into a file in the app's files directory.
   * onlyRetrieveFromCache means an uncached URL fails, so the task returns null. Each call writes
   * a new file with a random name.
   */
  private class DownloadGifTask extends AsyncTask<String, Void, File> {
    @Override
    protected File doInBackground(String... param) {
      if (isCancelled() == false) {
        RequestBuilder<GifDrawable> gifcache = Glide.with(mInputMethodService)
                .asGif()
                .load(param[0])
                .onlyRetrieveFromCache(true);
        FutureTarget<GifDrawable> gifTarget = gifcache.submit();
        try {
          GifDrawable gifDrawable = gifTarget.get();
          ByteBuffer byteBuffer = gifDrawable.getBuffer();
          File file = new File(mInputMethodService.getFilesDir(), UUID.randomUUID() + ".gif");
          try (FileOutputStream fos = new FileOutputStream(file)) {
            byte[] bytes = new byte[byteBuffer.capacity()];
            ((ByteBuffer) ((Buffer) byteBuffer.duplicate()).clear()).get(bytes);
            fos.write(bytes);
          }
          return file;
        } catch (Exception e) {
          return null;
        }
      }
      return null;
    }
  }

  /**
   * Returns the editor's package when the editor info names one. Otherwise it returns the first
   * running process whose package list is non-empty and whose first package resolves, or null if
   * none does. null leaves the share intent without a target package.
   */
  private String getCurrentAppPackage (Context context, EditorInfo editorInfo) {
    String pkg;
    if (editorInfo != null && editorInfo.packageName != null) {
      pkg = editorInfo.packageName;
    } else {
      // Fall back to the first running process with a package.
      PackageManager pm = context.getPackageManager();

      ActivityManager mActivityManager = (ActivityManager) context
              .getSystemService(Context.ACTIVITY_SERVICE);

      List<ActivityManager.RunningAppProcessInfo> lpi = mActivityManager
              .getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo ai : lpi) {

        if (ai.pkgList.length != 0) {

          try {
            PackageInfo pInfo = pm.getPackageInfo(ai.pkgList[0],
                    PackageManager.GET_ACTIVITIES);
            return (pInfo.packageName);

          } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
          }

        }
      }
      pkg = null;
    }

    return pkg;
  }

  /* Return the currentLocale of the context. */
  private Locale getCurrentLocale(Context context) {
    // From API 24 the first locale of the configuration's list is used; earlier releases have only
    // the single locale field.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return context.getResources().getConfiguration().getLocales().get(0);
    } else {
      // On devices running platforms prior to Android 7.0 (API level 24)
      return context.getResources().getConfiguration().locale;
    }
  }

  /**
   * Empty override: the base class's reset does not run for this keyboard.
   */
  @Override
  public void resetComposingText() {
  }


}
