package com.zenvetia.ime.freewriter.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.view.ContentInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;
import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Tenor.Tenor;
import com.zenvetia.ime.freewriter.englishkeyboard.EnglishKeyboard;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.stubs.tenor.TenorStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The emoji, kaomoji and GIF panels, each reached from the start: the English keyboard's symbols
 * key held down (its ☺ choice, FreeWriterIme.switchToImageKeyboard), then the panels' own function
 * keys, tabs and cells touched. GIF searches go to the Tenor stand-in.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageKeyboardsTest {
	private static final long WAIT = 15000;

	private final TenorStandInServer tenor = new TenorStandInServer();
	private String searchUrl;
	private ImeHost host;

	@Before
	public void setUp() throws Exception {
		// Native graphics look up their JNI class references once, on first use; that lookup has
		// aborted the JVM when it first ran on a Glide worker thread, so it runs here first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		searchUrl = tenor.start();
		System.setProperty(TenorStandInServer.PROPERTY, searchUrl);
	}

	/**
	 * Ends what outlives a test in the shared sandbox but not an app's process: the service (which
	 * holds the settings), Glide, and FileProvider's roots cached from this test's data folder.
	 */
	@After
	public void tearDown() {
		if (host != null)
			host.controller.destroy();
		System.clearProperty(TenorStandInServer.PROPERTY);
		tenor.stop();
		Glide.tearDown();
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/** Types nothing: switches to English, shows the window and holds the symbols key (☺). */
	private void openImagePanel() {
		if (host == null)
			host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		while (!(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard))
			host.press(-106);
		host.attachWindow();
		host.longPress(-107);
		host.waitFor(() -> false, 200);
	}

	private ViewPager pager() {
		return (ViewPager) ((ViewGroup) host.inputView().findViewById(R.id.viewpager_container)).getChildAt(0);
	}

	/** The views of this type under root that are shown inside the window's width, in drawing order. */
	private static <T extends View> List<T> onScreen(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		if (type.isInstance(view) && view.isShown() && at[0] >= 0 && at[0] < view.getRootView().getWidth())
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	/** The pager's children shown where it is scrolled to (one, unless a stale page is left behind). */
	private List<View> shownPages() {
		List<View> pages = new ArrayList<>();
		for (int i = 0; i < pager().getChildCount(); i++)
			if (pager().getChildAt(i).getLeft() == pager().getScrollX())
				pages.add(pager().getChildAt(i));
		return pages;
	}

	private View page() {
		List<View> pages = shownPages();
		return pages.isEmpty() ? pager() : pages.get(0);
	}

	private List<String> shownTexts() {
		List<String> texts = new ArrayList<>();
		for (TextView view : onScreen(page(), TextView.class))
			if (view.getText().length() > 0)
				texts.add(view.getText().toString());
		return texts;
	}

	/** Touches tab number page of the row that holds the Recent tab recentTabId; waits for its page. */
	private void showPage(int recentTabId, int page) {
		View tab = ((ViewGroup) host.inputView().findViewById(recentTabId).getParent()).getChildAt(page);
		// A tab strip still scrolling (for a page just shown) takes the touch as a drag, as on a device.
		host.waitFor(() -> false, 300);
		host.tap(tab);
		await(() -> pager().getCurrentItem() == page && pager().getScrollX() == page * pager().getWidth());
	}

	/** Waits for the condition (see ImeHost.waitFor); fails with what the panel shows if it never holds. */
	private void await(java.util.function.BooleanSupplier condition) {
		if (host.waitFor(condition, WAIT))
			return;
		StringBuilder state = new StringBuilder(String.valueOf(host.ime.getCurrentKeyboard()));
		if (host.inputView().findViewById(R.id.viewpager_container) != null) {
			state.append(" page ").append(pager().getCurrentItem()).append(" scroll ").append(pager().getScrollX())
					.append(" texts ").append(shownTexts());
			for (RecyclerView list : onScreen(pager(), RecyclerView.class)) {
				state.append(" list ").append(list.getAdapter() == null ? -1 : list.getAdapter().getItemCount());
				for (ImageView cell : onScreen(list, ImageView.class))
					state.append(" ").append(cell.getDrawable());
			}
		}
		throw new AssertionError(state.toString());
	}

	private static String emoji(String hex) {
		return new String(Character.toChars(Integer.parseInt(hex, 16)));
	}

	private String[] array(int id) {
		return host.ime.getResources().getStringArray(id);
	}

	@Test
	public void emojiPanelCommitsAndKeepsRecentsAndChangesPages() {
		openImagePanel();
		assertTrue(host.ime.getCurrentKeyboard() instanceof EmojiKeyboard);
		// No recents yet: it opens on Faces, filled from R.array.emoji_face (the font has the glyphs).
		String[] faces = array(R.array.emoji_face);
		await(() -> pager().getCurrentItem() == 1 && shownTexts().size() > 3);
		assertEquals(List.of(emoji(faces[0]), emoji(faces[1]), emoji(faces[2])), shownTexts().subList(0, 3));

		host.tap(onScreen(page(), TextView.class).get(2));
		assertEquals(emoji(faces[2]), host.text());
		showPage(R.id.emoji_recent_used, 0);
		assertEquals(List.of(emoji(faces[2])), shownTexts());
		String[] saved = new String[21];
		assertEquals(1, Settings.read_recent_emoji(host.ime, saved, 21));
		assertEquals(emoji(faces[2]), saved[0]);

		// A swipe to the left shows the next page; a tab shows its own.
		View list = onScreen(page(), RecyclerView.class).get(0);
		int[] at = new int[2];
		list.getLocationInWindow(at);
		host.drag(at[0] + list.getWidth() * 0.8f, at[1] + list.getHeight() / 2f, -list.getWidth() * 0.6f, 0);
		await(() -> pager().getCurrentItem() == 1);
		showPage(R.id.emoji_recent_used, 2);
		assertEquals(emoji(array(R.array.emoji_food)[0]), shownTexts().get(0));

		host.press(-108);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);

		// Opening the panel again starts its category lists again: they do not pile up.
		int lists = ReflectionHelpers.<List<?>>getStaticField(EmojiKeyboard.class, "emoji_available").size();
		openImagePanel();
		assertTrue(host.ime.getCurrentKeyboard() instanceof EmojiKeyboard);
		host.press(-108);
		assertEquals(lists, ReflectionHelpers.<List<?>>getStaticField(EmojiKeyboard.class, "emoji_available").size());
	}

	@Test
	public void kaomojiPanelCommitsShowsRecentAndSwitches() {
		openImagePanel();
		host.press(-123);
		assertTrue(host.ime.getCurrentKeyboard() instanceof KaomojiKeyboard);
		// Recent plus 14 category pages, a tab each; the first category shows rows of four.
		assertEquals(15, pager().getAdapter().getCount());
		ViewGroup tabs = host.inputView().findViewById(R.id.kaomoji_titlebtn_layout);
		assertEquals(15, tabs.getChildCount());
		assertEquals("Basic", ((TextView) tabs.getChildAt(1)).getText().toString());
		String[] basic = array(R.array.kaomoji_basic);
		await(() -> pager().getCurrentItem() == 1 && shownTexts().size() >= 4);
		assertEquals(List.of(basic[0], basic[1], basic[2], basic[3]), shownTexts().subList(0, 4));

		host.tap(onScreen(page(), TextView.class).get(1));
		assertEquals(basic[1], host.text());
		// The pager shows the rebuilt Recent page, and only that page.
		showPage(R.id.kaomoji_recent_used, 0);
		assertEquals(1, shownPages().size());
		assertEquals(List.of(basic[1]), shownTexts());

		host.press(-120);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EmojiKeyboard);
		host.press(-123);
		host.press(-122);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GifKeyboard);
		host.press(-123);
		host.press(-108);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EnglishKeyboard);
	}

	@Test
	public void recentEmojiAndKaomojiMoveToTheFrontAndKeepTheirCaps() {
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		String[] faces = array(R.array.emoji_face);
		String[] emojis = new String[21];
		for (int i = 0; i < 21; i++)
			emojis[i] = emoji(faces[i]);
		Settings.save_recent_emoji(host.ime, emojis, 21);
		Settings.save_page_emoji(host.ime, 0);
		String[] basic = array(R.array.kaomoji_basic);
		String[] kaomojis = new String[20];
		for (int i = 0; i < 20; i++)
			kaomojis[i] = "k" + i;
		Settings.save_recent_kaomoji(host.ime, kaomojis, 20);
		Settings.save_page_kaomoji(host.ime, 0);

		// Recents exist, so the panel opens on them; a new emoji pushes the oldest out.
		openImagePanel();
		await(() -> pager().getCurrentItem() == 0 && shownTexts().size() == 21);
		showPage(R.id.emoji_recent_used, 2);
		String food = shownTexts().get(0);
		host.tap(onScreen(page(), TextView.class).get(0));
		// One already in the list moves to the front without a second copy.
		showPage(R.id.emoji_recent_used, 0);
		host.tap(onScreen(page(), TextView.class).get(5));
		host.waitFor(() -> false, 100);
		String[] saved = new String[21];
		assertEquals(21, Settings.read_recent_emoji(host.ime, saved, 21));
		assertEquals(List.of(emojis[4], food, emojis[0], emojis[1], emojis[2], emojis[3], emojis[5]),
				List.of(saved).subList(0, 7));
		assertEquals(emojis[19], saved[20]);
		assertEquals(food + emojis[4], host.text());

		host.press(-123);
		showPage(R.id.kaomoji_recent_used, 1);
		host.tap(onScreen(page(), TextView.class).get(0));
		host.waitFor(() -> false, 100);
		String[] savedKaomoji = new String[20];
		assertEquals(20, Settings.read_recent_kaomoji(host.ime, savedKaomoji, 20));
		assertEquals(List.of(basic[0], "k0", "k1"), List.of(savedKaomoji).subList(0, 3));
		assertEquals("k18", savedKaomoji[19]);
	}

	/** The GIF panel from the start, with Recent emptied: page 1 shown once its GIFs are loaded. */
	private RecyclerView openGifPage() {
		openImagePanel();
		if (!(host.ime.getCurrentKeyboard() instanceof GifKeyboard))
			host.press(-122);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GifKeyboard);
		return loadedGifs(6);
	}

	/** Waits until the shown GIF page holds count GIFs and its first shown cell has its picture. */
	private RecyclerView loadedGifs(int count) {
		await(() -> {
			List<RecyclerView> lists = onScreen(page(), RecyclerView.class);
			if (lists.size() != 1 || lists.get(0).getAdapter() == null || lists.get(0).getAdapter().getItemCount() != count)
				return false;
			List<ImageView> cells = onScreen(lists.get(0), ImageView.class);
			return !cells.isEmpty() && cells.get(0).getDrawable() instanceof GifDrawable;
		});
		return onScreen(page(), RecyclerView.class).get(0);
	}

	/** A finger drags the list's content up (it scrolls down), then the list settles. */
	private void scrollDown(RecyclerView list) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		host.drag(at[0] + list.getWidth() / 4f, at[1] + list.getHeight() * 0.8f, 0, -list.getHeight() * 0.6f);
		host.waitFor(() -> false, 300);
	}

	/** Whether the GIF at this position is shown with its picture. */
	private static boolean loaded(RecyclerView list, int position) {
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder != null && holder.itemView.isShown()
				&& ((ImageView) holder.itemView.findViewById(R.id.gif_button)).getDrawable() instanceof GifDrawable;
	}

	private static File file(Uri contentUri) {
		assertEquals("com.zenvetia.ime.freewriter.play.provider", contentUri.getAuthority());
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), contentUri.getLastPathSegment());
		assertTrue(file.getName().endsWith(".gif"));
		return file;
	}

	@Test
	public void gifPanelSearchesLoadsMoreAndSharesOrCommitsTheTappedGif() throws Exception {
		RecyclerView list = openGifPage();
		// Scrolling to the bottom asks for the next page (pos = the feed's next).
		for (int i = 0; i < 10 && (list.getAdapter().getItemCount() == 6 || !loaded(list, 6)); i++)
			scrollDown(list);
		// Each page adds six; a slow picture may let one more scroll reach the page after.
		assertTrue(list.getAdapter().getItemCount() % 6 == 0 && list.getAdapter().getItemCount() >= 12);
		await(() -> loaded(list, 6));

		// This editor takes no image/gif: the GIF is saved and shared with the editor's app.
		host.tap(list.findViewHolderForAdapterPosition(6).itemView);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals(host.editorInfo.packageName, share.getPackage());
		Uri content = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("GIF8", new String(Files.readAllBytes(file(content).toPath()), 0, 4, StandardCharsets.US_ASCII));
		assertEquals("", host.text());
		// It heads the Recent list, which is saved.
		host.waitFor(() -> false, 100);
		String[] urls = new String[10], files = new String[10], contents = new String[10], links = new String[10],
				ratios = new String[10];
		assertEquals(1, Settings.read_recent_gif(host.ime, urls, files, contents, links, ratios, 10));
		assertTrue(urls[0], urls[0].startsWith(searchUrl.replace("/v1/search", "/media/6.gif?q=")));
		assertEquals(content.toString(), contents[0]);

		// An editor that takes image/gif gets the same GIF through commitContent, from Recent.
		List<ContentInfo> received = new ArrayList<>();
		host.edit.setOnReceiveContentListener(new String[] { "image/gif" }, (view, payload) -> {
			received.add(payload);
			return null;
		});
		host.startInput(InputType.TYPE_CLASS_TEXT);
		openImagePanel();
		assertTrue(host.ime.getCurrentKeyboard() instanceof GifKeyboard);
		await(() -> pager().getCurrentItem() == 0
				&& onScreen(page(), RecyclerView.class).get(0).getChildCount() == 1);
		host.tap(onScreen(page(), RecyclerView.class).get(0).getChildAt(0));
		assertEquals(1, received.size());
		assertEquals(content, received.get(0).getClip().getItemAt(0).getUri());
		assertEquals(Uri.parse(urls[0]), received.get(0).getLinkUri());
		assertTrue(received.get(0).getClip().getDescription().hasMimeType("image/gif"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void recentGifsMoveToTheFrontKeepTenAndDeleteTheDroppedFile() throws Exception {
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		String[] urls = new String[10], files = new String[10], contents = new String[10], links = new String[10],
				ratios = new String[10];
		for (int i = 0; i < 10; i++) {
			File file = new File(host.ime.getFilesDir(), "old" + i + ".gif");
			Files.write(file.toPath(), new byte[] { 'G', 'I', 'F' });
			urls[i] = "http://127.0.0.1:1/old" + i + ".gif";
			files[i] = file.getPath();
			contents[i] = "content://com.zenvetia.ime.freewriter.play.provider/files/old" + i + ".gif";
			links[i] = urls[i];
			ratios[i] = "0.5";
		}
		Settings.save_recent_gif(host.ime, urls, files, contents, links, ratios, 10);
		Settings.save_page_gif(host.ime, 0);
		openImagePanel();
		host.press(-122);
		// Recents exist, so the panel opens on them; a GIF already there moves to the front.
		await(() -> pager().getCurrentItem() == 0
				&& onScreen(page(), RecyclerView.class).get(0).getChildCount() >= 4);
		host.tap(onScreen(page(), RecyclerView.class).get(0).getChildAt(3));
		showPage(R.id.gif_recent_used, 0);
		showPage(R.id.gif_recent_used, 1);
		host.tap(onScreen(loadedGifs(6), ImageView.class).get(0));
		host.waitFor(() -> false, 100);

		String[] now = new String[10], nowFiles = new String[10];
		assertEquals(10, Settings.read_recent_gif(host.ime, now, nowFiles, new String[10], new String[10], new String[10], 10));
		assertTrue(now[0].contains("/media/0.gif?q=happy"));
		assertEquals(List.of(urls[3], urls[0], urls[1], urls[2], urls[4]), List.of(now).subList(1, 6));
		assertEquals(urls[8], now[9]);
		assertFalse(new File(files[9]).exists());
		assertTrue(new File(files[8]).exists() && new File(nowFiles[0]).exists());
	}

	@Test
	public void gifPageWithoutTheServerShowsNoInternetAndItsRetrySearchesAgain() throws Exception {
		System.setProperty(TenorStandInServer.PROPERTY, "http://127.0.0.1:1/v1/search");
		openImagePanel();
		host.press(-122);
		await(() -> !onScreen(page(), android.widget.Button.class).isEmpty());
		System.setProperty(TenorStandInServer.PROPERTY, searchUrl);
		host.tap(onScreen(page(), android.widget.Button.class).get(0));
		loadedGifs(6);
		assertTrue(onScreen(page(), android.widget.Button.class).isEmpty());
	}

	@Test
	public void gifThatCouldNotBeSavedIsNeitherSentNorKept() throws Exception {
		// A search answer whose GIF the server does not have: the picture never reaches the cache.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		byte[] feed = ("{\"results\":[{\"media\":[{\"tinygif\":{\"url\":\"" + base
				+ "/gone.gif\",\"dims\":[100,80]}}]}],\"next\":\"1\"}").getBytes(StandardCharsets.UTF_8);
		server.createContext("/", exchange -> {
			boolean search = exchange.getRequestURI().getPath().equals("/v1/search");
			exchange.sendResponseHeaders(search ? 200 : 404, search ? feed.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (search)
					out.write(feed);
			}
		});
		server.start();
		try {
			System.setProperty(TenorStandInServer.PROPERTY, base + "/v1/search");
			openImagePanel();
			host.press(-122);
			await(() -> !onScreen(page(), RecyclerView.class).isEmpty()
					&& onScreen(onScreen(page(), RecyclerView.class).get(0), ImageView.class).size() == 1);
			host.waitFor(() -> false, 500);
			host.tap(onScreen(onScreen(page(), RecyclerView.class).get(0), ImageView.class).get(0));
			host.waitFor(() -> false, 200);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertEquals(0, Settings.read_recent_gif(host.ime, new String[10], new String[10], new String[10],
					new String[10], new String[10], 10));
			assertTrue(host.ime.getCurrentKeyboard() instanceof GifKeyboard);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aLoadMoreSearchNeitherHoldsUpAGifTapNorCrashesOnAResultWithoutATinyGif() throws Exception {
		// First pages come from the stand-in; the next page is held until the tap is done, then is
		// one result with no tinygif.
		CountDownLatch answer = new CountDownLatch(1);
		AtomicBoolean asked = new AtomicBoolean();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/search", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			byte[] feed = "{\"results\":[{\"media\":[{}]}],\"next\":\"7\"}".getBytes(StandardCharsets.UTF_8);
			if (query.contains("pos=")) {
				asked.set(true);
				try {
					answer.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				try (InputStream in = new URL(searchUrl + "?" + query).openStream()) {
					feed = in.readAllBytes();
				}
			}
			exchange.sendResponseHeaders(200, feed.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(feed);
			}
		});
		server.start();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			System.setProperty(TenorStandInServer.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/search");
			RecyclerView list = openGifPage();
			for (int i = 0; i < 10 && !asked.get(); i++)
				scrollDown(list);
			host.waitFor(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, WAIT);
			View cell = null;
			for (int i = 0; i < 6; i++)
				if (loaded(list, i) && list.findViewHolderForAdapterPosition(i).itemView.getTop() >= 0
						&& list.findViewHolderForAdapterPosition(i).itemView.getBottom() <= list.getHeight())
					cell = list.findViewHolderForAdapterPosition(i).itemView;
			host.tap(cell);
			// The GIF is shared while the search still waits: it has not run out its 2 s timeout.
			assertTrue(Tenor.getInternetStatus());
			answer.countDown();
			assertEquals(Intent.ACTION_SEND, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

			host.waitFor(() -> !crashes.isEmpty(), 1000);
			assertEquals(List.of(), crashes);
			assertEquals(6, list.getAdapter().getItemCount());
		} finally {
			answer.countDown();
			Thread.setDefaultUncaughtExceptionHandler(handler);
			server.stop(0);
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void kaomojiAndGifPanelsOpenInLandscape() {
		openImagePanel();
		host.press(-123);
		assertTrue(host.ime.getCurrentKeyboard() instanceof KaomojiKeyboard);
		await(() -> shownTexts().size() >= 4);
		host.press(-122);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GifKeyboard);
		loadedGifs(6);
	}
}
