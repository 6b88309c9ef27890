package com.zenvetia.ime.freewriter;

import android.app.Activity;
import android.text.InputType;

import com.zenvetia.stubs.tenor.TenorStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the program in its host as Android would.
 *
 *   mvn -B test -Dtest=Start -Dkeys=h,e,l,l,o -DinputType=text
 *   mvn -B test -Dtest=Start -Dactivity=com.zenvetia.ime.freewriter.preference.PPSettingsActivity
 *
 * keys      comma-separated keys to press: a single character presses the key that types it, a
 *           number of two or more characters is a key code (e.g. -106 next keyboard, 32 space).
 * inputType text (default), phone, email, url, password or number.
 * activity  instead of the keyboard, opens this Activity (full class name) and saves its picture.
 * Prints the editor's text and saves target/start/keyboard.png (or target/start/activity.png).
 * The Tenor stand-in server is started and the GIF search setting points at it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TenorStandInServer tenor = new TenorStandInServer();
		System.setProperty(TenorStandInServer.PROPERTY, tenor.start());
		try {
			String activity = System.getProperty("activity", "");
			if (!activity.isEmpty()) {
				ImeHost.installSignature();
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity);
				Activity screen = Robolectric.buildActivity(type).setup().get();
				ImeHost.idle();
				File file = new File("target/start/activity.png");
				ImeHost.savePng(screen.getWindow().getDecorView(), screen.getResources().getDisplayMetrics().widthPixels, file);
				System.out.println("Opened " + activity + "; picture: " + file.getAbsolutePath());
				return;
			}
			ImeHost host = new ImeHost(inputType(System.getProperty("inputType", "text")));
			for (String item : System.getProperty("keys", "").split(",")) {
				if (item.isEmpty())
					continue;
				if (item.length() == 1)
					host.press(item.charAt(0));
				else
					host.press(Integer.parseInt(item));
				System.out.println("key " + item + " -> " + host.ime.getCurrentKeyboard().getClass().getSimpleName()
						+ " \"" + host.text() + "\"");
			}
			File file = new File("target/start/keyboard.png");
			ImeHost.savePng(host.inputView(), host.ime.getResources().getDisplayMetrics().widthPixels, file);
			System.out.println("Keyboard: " + host.ime.getCurrentKeyboard().getClass().getSimpleName());
			System.out.println("Editor text: \"" + host.text() + "\"");
			System.out.println("Picture: " + file.getAbsolutePath());
		} finally {
			tenor.stop();
		}
	}

	static int inputType(String name) {
		switch (name) {
		case "phone":
			return InputType.TYPE_CLASS_PHONE;
		case "email":
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		case "url":
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		case "password":
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		case "number":
			return InputType.TYPE_CLASS_NUMBER;
		default:
			return InputType.TYPE_CLASS_TEXT;
		}
	}
}
