package com.zenvetia.ime.freewriter.handwrite;

import static com.zenvetia.ime.freewriter.ImeHost.labels;
import static com.zenvetia.ime.freewriter.ImeHost.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.zenvetia.ime.freewriter.AppTestRunner;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.ImeHost;
import com.zenvetia.ime.freewriter.PenKeyboardView;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.keyboard.EmojiKeyboard;
import com.zenvetia.ime.freewriter.keyboard.SymbolKeyboard;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ime.hwr.JNISDK_HWR;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The writing pad (GridHandwriteKeyboard with its HandwriteView), driven as a user does: strokes
 * are touch events on the pad, keys are touches on the toolbar, candidates and relations are
 * button taps. The pad is 320 x 164 px on the default screen; the pen-up delay is 600 ms.
 */
@RunWith(AppTestRunner.class)
public class GridHandwriteKeyboardTest {
	static final long PEN_UP_WAIT_MS = 700;

	ImeHost host;

	@Before
	public void setUp() {
		resetSettings();
		// The engine's learning runs on an AsyncTask; run it at once so the next ink sees it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		resetSettings();
	}

	/**
	 * Settings live in statics shared by the tests of one run: each test starts from these, with
	 * the settings loaded again from its own preferences as in a new process. A Settings instance
	 * stays held (as the IME holds one), so its setters do not reload the stored values.
	 */
	static void resetSettings() {
		Context context = RuntimeEnvironment.getApplication();
		AppTestRunner.forgetSettings();
		Settings.getInstance(context, PreferenceManager.getDefaultSharedPreferences(context));
		HWSettings.setWritingPadMode(0);
		HWSettings.setFullScreenMode(0);
		HWSettings.setOverlapWritingState(true);
		HWSettings.setPenColor(0);
		HWSettings.setPenWidth(1);
		HWSettings.setWriteDelay(2);
		HWSettings.setUseLargePad(false);
		HWSettings.setRecognizeResult(2);
		Settings.setEvaluationCount(context, 0);
		Settings.setVoice(context, true);
		Settings.setFullScreenCheckFirstTips(context, false);
		JNISDK_HWR.HWRDo_AI_Regress();
	}

	GridHandwriteKeyboard startPad() {
		return startPad(InputType.TYPE_CLASS_TEXT);
	}

	GridHandwriteKeyboard startPad(int inputType) {
		host = new ImeHost(inputType);
		host.showWindow();
		return (GridHandwriteKeyboard) host.ime.getCurrentKeyboard();
	}

	/** One stroke through the given points (x0, y0, x1, y1, ...), eight moves per piece. */
	static void path(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int p = 2; p + 1 < xy.length; p += 2)
			for (int i = 1; i <= 8; i++)
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
						xy[p - 2] + (xy[p] - xy[p - 2]) * i / 8, xy[p - 1] + (xy[p + 1] - xy[p - 1]) * i / 8, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/** One stroke from (x0,y0) to (x1,y1). */
	static void stroke(View view, float x0, float y0, float x1, float y1) {
		path(view, x0, y0, x1, y1);
	}

	/** 三: three horizontal strokes in the box (x, y) .. (x + 80, y + 80). */
	static void writeThree(View view, float x, float y) {
		stroke(view, x, y + 10, x + 80, y + 10);
		stroke(view, x + 10, y + 40, x + 70, y + 40);
		stroke(view, x, y + 70, x + 80, y + 70);
	}

	/** 一: one horizontal stroke. */
	static void writeOne(View view, float x, float y) {
		stroke(view, x, y + 40, x + 80, y + 40);
	}

	/** 十: a horizontal stroke, then a vertical one through it. */
	static void writeTen(View view, float x, float y) {
		stroke(view, x, y + 40, x + 80, y + 40);
		stroke(view, x + 40, y, x + 40, y + 80);
	}

	/** 二: two horizontal strokes. */
	static void writeTwo(View view, float x, float y) {
		stroke(view, x + 10, y + 20, x + 70, y + 20);
		stroke(view, x, y + 60, x + 80, y + 60);
	}

	static void waitPenUp() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PEN_UP_WAIT_MS));
	}

	/** Puts the editor in an app's focused window, so the key events the IME sends reach it. */
	static void focusEditor(ImeHost host) {
		ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
		app.get().setContentView(host.edit);
		host.edit.requestFocus();
		app.windowFocusChanged(true);
		ImeHost.idle();
	}

	@Test
	public void oneCharacterIsRecognisedAfterThePenUpDelayAndACandidateTapTeachesTheEngine() {
		GridHandwriteKeyboard pad = startPad();
		writeThree(pad.mHWGridView, 100, 40);
		ImeHost.idle();
		assertEquals("", host.text());

		waitPenUp();
		assertEquals("三", host.text());
		assertEquals("三", host.composing());
		List<String> candidates = labels(pad.mCandidateView);
		assertEquals("三", candidates.get(0));
		assertTrue(candidates.toString(), candidates.contains("二"));

		// The chosen character replaces the composing one; with no phrase to offer for it, it is
		// committed.
		tap(pad.mCandidateView, "二");
		assertEquals("二", host.text());
		assertEquals("", host.composing());

		// The same ink now reads as the character chosen for it; the next pen-down commits it.
		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		assertEquals("二", host.composing());
		assertEquals("二", labels(pad.mCandidateView).get(0));
		stroke(pad.mHWGridView, 100, 80, 180, 80);
		assertEquals("二二", host.text());
		assertEquals("", host.composing());
	}

	@Test
	public void aRelationTapInsertsTheRestOfThePhraseAndSpaceCommits() {
		GridHandwriteKeyboard pad = startPad();
		writeOne(pad.mHWGridView, 100, 40);
		waitPenUp();
		assertEquals("一", host.composing());
		assertTrue(labels(pad.mRelationView).toString(), labels(pad.mRelationView).contains("一個"));

		tap(pad.mRelationView, "一個");
		assertEquals("一個", host.text());
		assertEquals("", host.composing());

		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		assertEquals("三", host.composing());
		host.press(32);
		assertEquals("一個三 ", host.text());
		assertEquals("", host.composing());
	}

	@Test
	public void padModeOneReadsEachCharacterFromItsOwnStrokes() {
		HWSettings.setWritingPadMode(1);
		GridHandwriteKeyboard pad = startPad();
		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		assertEquals("三", host.composing());
		assertEquals("三", labels(pad.mCandidateView).get(0));

		// The first-stroke index and the ink start again after a character: 一 is read alone.
		writeOne(pad.mHWGridView, 100, 40);
		waitPenUp();
		assertEquals("三一", host.text());
		assertEquals("一", host.composing());

		// In this mode a candidate tap commits the candidate.
		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		tap(pad.mCandidateView, "二");
		assertEquals("三一二", host.text());
		assertEquals("", host.composing());
	}

	@Test
	public void padModeTwoRecognisesTheOtherFrameAsSoonAsThePenMovesThere() {
		HWSettings.setWritingPadMode(2);
		GridHandwriteKeyboard pad = startPad();
		HandwriteView view = pad.mHWGridView;
		writeTen(view, 40, 40);

		// The pen comes down in the right frame before the delay: the left frame is read at once.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 60, 0));
		ImeHost.idle();
		assertEquals("十", host.text());
		assertEquals("十", host.composing());
		for (int x = 210; x <= 280; x += 10)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 60, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 280, 60, 0));
		stroke(view, 200, 100, 280, 100);
		waitPenUp();
		assertEquals("十二", host.text());
		assertEquals("二", host.composing());
	}

	@Test
	public void aDotWrittenAsThePenMovesToTheOtherFrameIsKept() {
		HWSettings.setWritingPadMode(2);
		GridHandwriteKeyboard pad = startPad();
		writeTen(pad.mHWGridView, 40, 40);
		// The left frame is read as the pen comes down in the right one; the dot there stays.
		path(pad.mHWGridView, 220, 80);
		waitPenUp();
		assertEquals("十丶", host.text());
		assertEquals("丶", host.composing());
	}

	@Test
	public void inkThatStraysLeftOfThePadKeepsItsStrokesApart() {
		GridHandwriteKeyboard pad = startPad();
		// The first stroke starts left of the pad, so the ink is shifted right before it is read.
		writeThree(pad.mHWGridView, -20, 40);
		waitPenUp();
		assertEquals("三", host.composing());
	}

	@Test
	public void aLiftAfterTheKeyboardIsHiddenIsIgnored() {
		GridHandwriteKeyboard pad = startPad();
		HandwriteView view = pad.mHWGridView;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 80, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 180, 80, 0));
		host.ime.onFinishInputView(false);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 180, 80, 0));
		waitPenUp();
		assertEquals("", host.text());
	}

	@Test
	public void theInkEndsEachStrokeWithMinusOnePairsAndTheWholeInkWithMinusOneZero() {
		GridHandwriteKeyboard pad = startPad();
		HandwriteView view = pad.mHWGridView;
		stroke(view, 100, 80, 180, 80);
		path(view, 140, 120);
		waitPenUp();
		short[] ink = view.mInputStrokeAI;
		assertArrayEquals(new short[] { 100, 80 }, Arrays.copyOfRange(ink, 0, 2));
		// The stroke's ninth point, its end, the dot with a second point 2 px lower, and the last
		// stroke's end turned into the end of the ink.
		assertArrayEquals(new short[] { 180, 80, -1, -1, 140, 120, 140, 122, -1, 0 }, Arrays.copyOfRange(ink, 16, 26));
	}

	@Test
	public void afterTheTrialUsesTheInkIsCutAndTheRelationRowShowsTheLimit() {
		Context context = RuntimeEnvironment.getApplication();
		Settings.setEvaluationCount(context, Const.LITE_VERSION_LIMITATION - 1);
		GridHandwriteKeyboard pad = startPad();
		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		assertEquals("三", host.composing());
		assertEquals(Const.LITE_VERSION_LIMITATION, Settings.getEvaluationCount(context));

		// The last use is gone: the ink is cut after its first two points (read as a dot here),
		// no candidate is offered and the relation row tells of the limit.
		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		short[] ink = pad.mHWGridView.mInputStrokeAI;
		assertEquals(-1, ink[4]);
		assertEquals(0, ink[5]);
		assertEquals("丶", host.composing());
		assertTrue(labels(pad.mCandidateView).isEmpty());
		assertEquals(Collections.singletonList(context.getString(R.string.lite_version_limition)),
				labels(pad.mRelationView));
		assertEquals(Const.LITE_VERSION_LIMITATION, Settings.getEvaluationCount(context));
	}

	@Test
	public void gesturesActAsBackspaceEnterAndSpace() {
		GridHandwriteKeyboard pad = startPad(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		focusEditor(host);
		HandwriteView view = pad.mHWGridView;

		writeThree(view, 100, 40);
		waitPenUp();
		path(view, 150, 50, 150, 140, 60, 140); // down, then left: enter
		waitPenUp();
		assertEquals("三\n", host.text());
		path(view, 80, 60, 80, 120, 200, 120, 200, 60); // down, right, up: space
		waitPenUp();
		assertEquals("三\n ", host.text());
		path(view, 220, 80, 100, 80); // leftwards: backspace
		waitPenUp();
		path(view, 220, 80, 100, 80);
		waitPenUp();
		assertEquals("三", host.text());
		assertTrue(labels(pad.mCandidateView).isEmpty());
	}

	@Test
	public void penColourWidthAndDelayComeFromTheSettings() {
		HWSettings.setPenColor(3);
		HWSettings.setPenWidth(3);
		HWSettings.setWriteDelay(0);
		GridHandwriteKeyboard pad = startPad();
		HandwriteView view = pad.mHWGridView;
		writeOne(view, 100, 40);

		// The ink is drawn blue, 12 px wide.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		Paint pen = drawn.getDrawnPathPaint(drawn.getPathPaintHistoryCount() - 1);
		assertEquals(Color.BLUE, pen.getColor());
		assertEquals(12f, pen.getStrokeWidth(), 0f);

		// Delay setting 0 is 200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals("", host.text());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertEquals("一", host.text());
	}

	@Test
	public void theRecognitionResultSettingPicksTheScriptAndThePhrases() {
		startPad();
		for (int result : new int[] { 1, 0 }) {
			HWSettings.setRecognizeResult(result);
			host.startInput(InputType.TYPE_CLASS_TEXT);
			GridHandwriteKeyboard pad = (GridHandwriteKeyboard) host.ime.getCurrentKeyboard();
			HandwriteView view = pad.mHWGridView;
			// 义 (dot, left-falling, right-falling) is a simplified character.
			stroke(view, 130, 50, 136, 58);
			stroke(view, 170, 60, 110, 140);
			stroke(view, 110, 70, 175, 140);
			waitPenUp();
			assertEquals(result == 1, labels(pad.mCandidateView).contains("义"));
			writeOne(view, 100, 40);
			waitPenUp();
			assertTrue(labels(pad.mRelationView).toString(),
					labels(pad.mRelationView).contains(result == 1 ? "一个" : "一個"));
		}
	}

	@Test
	public void theSymbolKeysTypeThemselvesAndLongPressTypesTheirSecondChoices() {
		GridHandwriteKeyboard pad = startPad();
		writeOne(pad.mHWGridView, 100, 40);
		waitPenUp();
		host.touchKey(symbolKeys(pad), 12290, 0);
		assertEquals("一。", host.text());
		writeOne(pad.mHWGridView, 100, 40);
		waitPenUp();
		host.touchKey(symbolKeys(pad), 12290, 1200);
		writeOne(pad.mHWGridView, 100, 40);
		waitPenUp();
		host.touchKey(symbolKeys(pad), 65292, 1200);
		assertEquals("一。一！一？", host.text());
	}

	/** The symbol keys beside the candidates, in the popup over the pad. */
	static PenKeyboardView symbolKeys(GridHandwriteKeyboard pad) {
		PopupWindow popup = ReflectionHelpers.getField(pad, "mCandidateRelationPopupWindow");
		assertTrue(popup.isShowing());
		return ImeHost.keyboardViews(popup.getContentView()).get(0);
	}

	@Test
	public void theZoomIconTogglesTheLargePadAndKeepsTheChoice() {
		GridHandwriteKeyboard pad = startPad();
		int screen = host.ime.getResources().getDisplayMetrics().heightPixels;
		assertEquals((int) (Const.HW_AREA_HEIGHT_RATIO_SMALL * screen), pad.mHWGridView.getHeight());

		path(pad.mHWGridView, pad.mHWGridView.getWidth() - 10, 10);
		ImeHost.idle();
		assertTrue(HWSettings.getUseLargePad());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.ime).getBoolean("UseLargePad", false));
		assertSame(pad, host.ime.getCurrentKeyboard());
		assertEquals((int) (Const.HW_AREA_HEIGHT_RATIO * screen), pad.mHWGridView.getHeight());

		path(pad.mHWGridView, pad.mHWGridView.getWidth() - 10, 10);
		ImeHost.idle();
		assertFalse(HWSettings.getUseLargePad());
		assertEquals((int) (Const.HW_AREA_HEIGHT_RATIO_SMALL * screen), pad.mHWGridView.getHeight());
	}

	@Test
	public void inkThatReadsAsNothingIsClearedFromThePad() {
		GridHandwriteKeyboard pad = startPad();
		// Three right-falling strokes are like nothing the recogniser knows.
		for (int x = 60; x <= 80; x += 10)
			stroke(pad.mHWGridView, x, 60, x + 80, 140);
		waitPenUp();
		assertEquals("", host.text());
		assertTrue(pad.mHWGridView.isEmptyCanvas());
	}

	@Test
	public void toolbarKeysDeleteTheComposingCharacterEnterCommitsAndSymbolsSwitch() {
		GridHandwriteKeyboard pad = startPad();
		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		host.press(-5);
		assertEquals("", host.text());
		writeThree(pad.mHWGridView, 100, 40);
		waitPenUp();
		host.press(10);
		assertEquals("三", host.text());
		assertEquals("", host.composing());
		host.press(-107);
		assertTrue(host.ime.getCurrentKeyboard() instanceof SymbolKeyboard);
	}

	@Test
	public void theCloseKeyAsksTheSystemToHideTheKeyboard() {
		startPad();
		host.recordSystemRequests();
		try {
			host.press(-3);
			assertTrue(host.systemRequests.toString().contains("hideMySoftInput"));
			assertFalse(host.ime.isInputViewShown());
		} finally {
			ImeHost.stopRecordingSystem();
		}
	}

	@Test
	public void longPressOnTheSymbolKeyOpensTheEmoji() {
		startPad();
		host.longPress(-107);
		assertTrue(host.ime.getCurrentKeyboard() instanceof EmojiKeyboard);
	}

	@Test
	public void theVoiceKeyCommitsWhatIsSaid() {
		ImeHost.installRecognitionService();
		// Voice input is on, so the key beside Sym is the voice key.
		startPad();
		host.press(-401);
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("你好")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		assertEquals("你好", host.text());
	}

	@Test
	public void longPressOnCloseAndSwitchOpensTheOptionsAndTheSwitchMenu() {
		startPad();
		host.longPress(-3);
		Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		options.dismiss();
		host.longPress(-106);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu != options && menu.isShowing());
	}
}
