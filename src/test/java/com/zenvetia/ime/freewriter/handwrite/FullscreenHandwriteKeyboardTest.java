/*
 * Writes strokes on the full-screen overlay using helpers from GridHandwriteKeyboardTest. It
 * checks what full-screen modes 0, 1 and 2 compose and commit, how candidate taps and mode 2's
 * buffer buttons change the text, and that a result arriving with no editor connected adds
 * nothing. Further tests cover the cursor keys, going back to the pad, the overlay permission
 * request, and the first-use tip. Settings are reset before and after each test.
 */
package com.zenvetia.ime.freewriter.handwrite;

import static com.zenvetia.ime.freewriter.ImeHost.buttons;
import static com.zenvetia.ime.freewriter.ImeHost.labels;
import static com.zenvetia.ime.freewriter.ImeHost.tap;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.focusEditor;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.resetSettings;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.stroke;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.waitPenUp;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.writeOne;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.writeTen;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.writeThree;
import static com.zenvetia.ime.freewriter.handwrite.GridHandwriteKeyboardTest.writeTwo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.PenKeyboardView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.CandidateController;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.tipsmanager.targets.Target;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen writing (FullscreenHandwriteKeyboard): the ink is written on the overlay over the
 * app, the rows below it are the input view. Reached with the toolbar key -800, which needs the
 * overlay permission and the voice key off (the same key slot is the voice key otherwise).
 */
@RunWith(AppTestRunner.class)
public class FullscreenHandwriteKeyboardTest {
	/**
	 * The host is built per test rather than in setUp, because the full-screen mode and the
	 * overlay permission must be set before it exists.
	 */
	ImeHost host;

	@Before
	public void setUp() {
		resetSettings();
		// The voice key is turned off so that the toolbar slot holds the full-screen key -800.
		Settings.setVoice(RuntimeEnvironment.getApplication(), false);
		// AsyncTask work runs inline as soon as it is submitted, so the tests need only advance
		// the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		resetSettings();
	}

	/** Starts on the pad and goes full screen with the toolbar key, as a user does. */
	FullscreenHandwriteKeyboard startFullscreen(int mode) {
		HWSettings.setFullScreenMode(mode);
		// Grants the overlay permission. Without it, -800 asks for the permission instead, as a
		// later test shows.
		ShadowSettings.setCanDrawOverlays(true);
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		host.showWindow();
		host.press(-800);
		// The overlays show half a second after the input view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return (FullscreenHandwriteKeyboard) host.ime.getCurrentKeyboard();
	}

	/** The overlay the user writes on; it hands every touch on to the recognising view. */
	static View surface(FullscreenHandwriteKeyboard keyboard) {
		// The overlay is read by reflection from a private field. The assertion fails early if the
		// overlay has not appeared after the 600 ms wait.
		PopupWindow overlay = ReflectionHelpers.getField(keyboard, "mFullscreenTempPopupWindow");
		assertTrue(overlay.isShowing());
		return overlay.getContentView();
	}

	@Test
	public void modeZeroReadsOneCharacterAndACandidateReplacesIt() {
		FullscreenHandwriteKeyboard full = startFullscreen(0);
		writeThree(surface(full), 100, 100);
		waitPenUp();
		// Mode 0 shows the recognised character as composing text and puts it first among the
		// candidates. A tap replaces it without committing.
		assertEquals("三", host.composing());
		assertEquals("三", labels(full.mCandidateView).get(0));
		tap(full.mCandidateView, "二");
		assertEquals("二", host.composing());

		// The pen-down of the next character commits.
		writeOne(surface(full), 100, 100);
		waitPenUp();
		assertEquals("二一", host.text());
		// The new character becomes the composing text in its turn.
		assertEquals("一", host.composing());
	}

	@Test
	public void modeOneReadsTheLineOnTopOfItselfAndACandidateTapCommits() {
		FullscreenHandwriteKeyboard full = startFullscreen(1);
		// In mode 1 each character is written over the same spot. Writing the second one commits
		// the first and composes the new one.
		writeTen(surface(full), 100, 100);
		waitPenUp();
		assertEquals("十", host.composing());
		assertEquals("十", labels(full.mCandidateView).get(0));
		writeThree(surface(full), 100, 100);
		waitPenUp();
		assertEquals("十三", host.text());
		assertEquals("三", host.composing());
		// A candidate tap in this mode replaces the composing character and commits it at once.
		tap(full.mCandidateView, "二");
		assertEquals("十二", host.text());
		assertEquals("", host.composing());
	}

	@Test
	public void modeTwoCutsTheInkIntoCharactersOnBufferButtonsAndLearnsFromEachCharactersStrokes() {
		FullscreenHandwriteKeyboard full = startFullscreen(2);
		View surface = surface(full);
		// The two characters are written side by side, at x=20 and x=160, so the ink is cut into
		// two characters.
		writeTen(surface, 20, 100);
		writeTwo(surface, 160, 100);
		waitPenUp();
		assertEquals("十二", host.composing());
		// The buffer is a private field, read by reflection, with one button per recognised
		// character in writing order.
		CandidateController buffer = ReflectionHelpers.getField(full, "mMultiRecogBufferKeyboard");
		assertEquals(Arrays.asList("十", "二"), labels(buffer));
		// The candidate row is the last character's; a buffer button selects another one.
		assertEquals("二", labels(full.mCandidateView).get(0));
		buttons(buffer).get(0).performClick();
		assertEquals("十", labels(full.mCandidateView).get(0));
		buttons(buffer).get(1).performClick();
		assertEquals("二", labels(full.mCandidateView).get(0));

		// Choosing 三 for the second character teaches the engine its two strokes.
		tap(full.mCandidateView, "三");
		assertEquals("十三", host.composing());
		// The same two strokes now come back as 三. The pending line is committed, and 三 is
		// composed anew.
		writeTwo(surface, 160, 100);
		waitPenUp();
		assertEquals("十三三", host.text());
		assertEquals("三", host.composing());
	}

	@Test
	public void inkThatReadsAsNothingIsClearedAndTheNextCharacterIsReadAlone() {
		FullscreenHandwriteKeyboard full = startFullscreen(0);
		View surface = surface(full);
		// Three right-falling strokes are like nothing the recogniser knows.
		for (int x = 60; x <= 80; x += 10)
			stroke(surface, x, 100, x + 80, 180);
		waitPenUp();
		// The unread ink leaves no text behind, and the next character is read without those
		// strokes.
		assertEquals("", host.text());
		writeOne(surface, 100, 100);
		waitPenUp();
		assertEquals("一", host.composing());
	}

	@Test
	public void aResultThatArrivesWhenNoEditorIsConnectedIsDropped() {
		FullscreenHandwriteKeyboard full = startFullscreen(0);
		writeOne(surface(full), 100, 100);
		// The pen-up delay ends and the ink is read; before its result (message 101) is handled
		// on the main thread, input starts again with no editor connected.
		Handler results = ReflectionHelpers.getField(ReflectionHelpers.getField(full, "mHWGridView"), "mHandler");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 50 && !results.hasMessages(101); i++)
			looper.runOneTask();
		assertTrue(results.hasMessages(101));
		((InputMethod) host.ime.onCreateInputMethodInterface()).startInput(null, new EditorInfo());
		ImeHost.idle();
		assertEquals("", host.text());
	}

	@Test
	public void theCursorKeysSendArrowKeysAndTheFullScreenKeyGoesBackToThePad() {
		startFullscreen(0);
		focusEditor(host);
		List<Integer> keys = new ArrayList<>();
		// The listener records the code of each key-down the editor receives and consumes the
		// event, so the editor does not handle it itself.
		host.edit.setOnKeyListener((view, code, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				keys.add(code);
			return true;
		});
		Context context = host.ime;
		// The cursor key codes are read from integer resources rather than written here.
		host.press(context.getResources().getInteger(R.integer.move_cursor_left));
		host.press(context.getResources().getInteger(R.integer.move_cursor_right));
		host.press(context.getResources().getInteger(R.integer.move_cursor_up));
		host.press(context.getResources().getInteger(R.integer.move_cursor_down));
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_DPAD_DOWN), keys);

		// Pressing -800 again leaves full screen: the keyboard goes back to the grid pad, and the
		// full-screen setting is cleared.
		host.press(-800);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
		assertFalse(Settings.getUseFullScreen(context));
	}

	@Test
	public void withoutTheOverlayPermissionTheFullScreenKeyAsksForIt() {
		// No overlay permission is granted here. So -800 keeps the grid, opens the system screen
		// to grant the permission for this package, and shows a toast with the app's name.
		host = new ImeHost(InputType.TYPE_CLASS_TEXT);
		host.showWindow();
		host.press(-800);
		assertTrue(host.ime.getCurrentKeyboard() instanceof GridHandwriteKeyboard);
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		assertEquals("package:" + host.ime.getPackageName(), asked.getDataString());
		assertEquals(String.format(host.ime.getString(R.string.floatingWindowPermissionRequest),
				host.ime.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theFirstUseTipPointsAtTheToolbarKeyAndOnceAcknowledgedNeverShowsAgain() {
		FullscreenHandwriteKeyboard full = startFullscreen(0);
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tip.isShowing());
		// The tip's text view is the first child of the parent of the click_tips view.
		TextView text = (TextView) ((ViewGroup) tip.getContentView().findViewById(R.id.click_tips).getParent()).getChildAt(0);
		assertEquals(host.ime.getString(R.string.Tip1_long_press_to_writing_pad), text.getText().toString());
		// The whole text is laid out within the bubble, none of its lines below the view's bottom.
		assertTrue(text.getLayout().getHeight() <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom());
		PenKeyboardView[] toolbar = new PenKeyboardView[1];
		PenKeyboard.Key key = host.findKey(-800, toolbar);
		int[] at = new int[2];
		toolbar[0].getLocationOnScreen(at);
		Target target = ReflectionHelpers.getField(full.mTipsWindow, "mMainTarget");
		// The tip's target is the -800 key in screen coordinates: the toolbar's position on screen
		// plus the key's offset and size.
		assertEquals(new Rect(at[0] + key.x, at[1] + key.y, at[0] + key.x + key.width, at[1] + key.y + key.height),
				target.getRect());

		tip.getContentView().findViewById(R.id.click_tips).performClick();
		ImeHost.idle();
		assertFalse(tip.isShowing());
		// Acknowledging the tip sets this flag in Settings.
		assertTrue(Settings.getFullScreenCheckFirstTips(host.ime));

		// Back to the pad and full screen again: no tip.
		host.press(-800);
		host.press(-800);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(host.ime.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard);
		PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The latest popup has no click_tips view, so the tip did not appear again.
		assertNull(latest.getContentView().findViewById(R.id.click_tips));
	}
}
