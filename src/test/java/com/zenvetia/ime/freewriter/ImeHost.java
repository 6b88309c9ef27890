package com.zenvetia.ime.freewriter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for the tests and the start: creates FreeWriterIme as a service, binds an
 * EditText's InputConnection, starts the input view and touches keys on the keyboard views.
 */
public class ImeHost {
	public final ServiceController<FreeWriterIme> controller;
	public final FreeWriterIme ime;
	public final EditText edit;
	public EditorInfo editorInfo;

	/** Every installed app has a signing certificate; Robolectric's package gets one here. */
	public static void installSignature() {
		// A device has shared storage, so getObbDir() has a folder.
		if (RuntimeEnvironment.getApplication().getObbDir() == null)
			ShadowEnvironment.addExternalDir("emulated");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName());
		info.signatures = new Signature[] { new Signature("3082016a30820113a003020102020101300d") };
	}

	public ImeHost(int inputType) {
		installSignature();
		Context context = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildService(FreeWriterIme.class).create();
		ime = controller.get();
		edit = new EditText(context);
		idle();
		startInput(inputType);
	}

	/** Binds the editor with the given input type and starts the input view, as Android does on focus. */
	public void startInput(int inputType) {
		edit.setInputType(inputType);
		editorInfo = new EditorInfo();
		editorInfo.packageName = ime.getPackageName();
		InputConnection ic = edit.onCreateInputConnection(editorInfo);
		((InputMethod) ime.onCreateInputMethodInterface()).startInput(ic, editorInfo);
		// The editor asked for the soft keyboard (what showSoftInput tells the service).
		ReflectionHelpers.setField(ime, "mShowInputRequested", true);
		ime.onStartInputView(editorInfo, false);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String text() {
		return edit.getText().toString();
	}

	/** The view the current keyboard handed to setInputView. */
	public View inputView() {
		ViewGroup frame = ReflectionHelpers.getField(ime, "mInputFrame");
		return frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
	}

	/** The IME window's content: candidates and input view. */
	public View windowView() {
		return ime.getWindow().getWindow().getDecorView();
	}

	public static List<PenKeyboardView> keyboardViews(View root) {
		List<PenKeyboardView> list = new ArrayList<>();
		collect(root, list);
		return list;
	}

	private static void collect(View view, List<PenKeyboardView> list) {
		if (view instanceof PenKeyboardView)
			list.add((PenKeyboardView) view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), list);
		}
	}

	/** Finds the key with this code on the shown keyboard views; null when none has it. */
	public PenKeyboard.Key findKey(int code, PenKeyboardView[] owner) {
		View root = inputView();
		List<PenKeyboardView> views = keyboardViews(root);
		views.addAll(keyboardViews(windowView()));
		for (PenKeyboardView view : views) {
			if (view.getKeyboard() == null)
				continue;
			for (PenKeyboard.Key key : view.getKeyboard().getKeys()) {
				if (key.codes != null && key.codes.length > 0 && key.codes[0] == code) {
					if (owner != null)
						owner[0] = view;
					return key;
				}
			}
		}
		return null;
	}

	/** Touches the key down and up at its centre, as a finger would. */
	public void press(int code) {
		touch(code, 0);
	}

	/** Holds the key for the given time before lifting. */
	public void longPress(int code) {
		touch(code, 1200);
	}

	private void touch(int code, long holdMs) {
		PenKeyboardView[] owner = new PenKeyboardView[1];
		PenKeyboard.Key key = findKey(code, owner);
		if (key == null)
			throw new AssertionError("no key with code " + code + " on " + ime.getCurrentKeyboard());
		float x = key.x + key.width / 2f + owner[0].getPaddingLeft();
		float y = key.y + key.height / 2f + owner[0].getPaddingTop();
		long down = SystemClock.uptimeMillis();
		owner[0].dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
		if (holdMs > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
		}
		long up = SystemClock.uptimeMillis();
		owner[0].dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Measures, lays out and draws the view into a PNG file. */
	public static void savePng(View view, int widthPx, File file) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
				Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Shows the IME window as Android does once the editor asks for the keyboard: the system gives
	 * the window its token (attachToken, which Robolectric cannot complete on SDK 35, so the token
	 * is set on the window directly) and calls showWindow. The input view is then attached, so
	 * its posted and delayed work runs and popups can show over it.
	 */
	public void showWindow() {
		ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
				ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
		ime.showWindow(true);
		idle();
	}

	/** Touches the key with this code on the given keyboard view (one in a popup, say), held holdMs. */
	public void touchKey(PenKeyboardView view, int code, long holdMs) {
		for (PenKeyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes == null || key.codes.length == 0 || key.codes[0] != code)
				continue;
			float x = key.x + key.width / 2f + view.getPaddingLeft();
			float y = key.y + key.height / 2f + view.getPaddingTop();
			long down = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			idle();
			if (holdMs > 0)
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
			long up = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
			idle();
			return;
		}
		throw new AssertionError("no key with code " + code + " on " + view);
	}
}
