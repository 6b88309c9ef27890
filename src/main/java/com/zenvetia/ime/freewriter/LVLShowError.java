/*
 * Activity that shows one licensing dialog chosen by the int extra LVLChecker.LVL_ERROR_TYPE,
 * which defaults to 0. The constructor starts myThread, which builds an EHandler and posts one
 * message; handleMessage calls myShowDlg, which calls showDialog, and the framework then asks
 * onCreateDialog to build the matching AlertDialog. Each dialog is non-cancelable, and its buttons
 * or the back key finish the activity. The error and unlicensed dialogs also offer a button that
 * opens the app's market page.
 */
package com.zenvetia.ime.freewriter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

public class LVLShowError extends Activity {
	static final String TAG = "LVLShowError";
	/**
	 * Values 0 to 2 match LVLChecker's dialog types and are the ids passed to showDialog.
	 */
	private final static int DIALOG_ID_LVL_ERROR = 0;
	private final static int DIALOG_ID_LVL_DISCARD = 1;
	private final static int DIALOG_ID_LVL_DISCONNECT = 2;
	/**
	 * Created and started in the constructor, before onCreate runs.
	 */
	private myThread mShowThread = null;

	public LVLShowError() {
		mShowThread = new myThread();

		mShowThread.start();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder mDlg = null;
		switch (id) {
			case DIALOG_ID_LVL_ERROR:
				mDlg = new AlertDialog.Builder(this)
						.setIcon(R.drawable.setting_logo)
						.setTitle(R.string.ids_lvl_dialog_error_title)
						.setCancelable(false)
						.setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
						.setPositiveButton(R.string.ids_lvl_dialog_get_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										// The market page URL is built from this app's own package
										// name.
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://market.android.com/details?id="
														+ getPackageName()));

										// startActivity throws when no activity can handle the
										// intent, so it is only called after resolveActivity finds
										// one.
										if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
											startActivity(intent);
										}

										LVLShowError.this.finish();
									}
								})
						.setNegativeButton(R.string.ids_lvl_dialog_quit_button,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface paramDialogInterface,
											int paramInt) {
										LVLShowError.this.finish();
									}
								}
						)
						.setOnKeyListener(
								new DialogInterface.OnKeyListener() {
									// setCancelable(false) stops the back key from closing the
									// dialog, so this listener dismisses it and finishes the
									// activity itself; returning false leaves the key event
									// unconsumed.
									public boolean onKey(
											DialogInterface dialog, int keyCode,
											KeyEvent event) {
										// Handle backbutton only
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											dialog.dismiss();
											LVLShowError.this.finish();
										}
										return false;
									}
								});
				return mDlg.create();
			case DIALOG_ID_LVL_DISCARD:
				mDlg = new AlertDialog.Builder(this)
						.setIcon(R.drawable.setting_logo)
						.setTitle(R.string.ids_lvl_dialog_unlicensed_title)
						.setCancelable(false)
						.setMessage(R.string.ids_lvl_dialog_unlicensed_body)
						.setPositiveButton(R.string.ids_lvl_dialog_get_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://market.android.com/details?id="
														+ getPackageName()));

										if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
											startActivity(intent);
										}
										LVLShowError.this.finish();
									}
								})
						.setNegativeButton(R.string.ids_lvl_dialog_quit_button,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface paramDialogInterface,
											int paramInt) {
										LVLShowError.this.finish();
									}
								})
						.setOnKeyListener(
								new DialogInterface.OnKeyListener() {
									public boolean onKey(
											DialogInterface dialog, int keyCode,
											KeyEvent event) {
										// Handle backbutton only
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											dialog.dismiss();
											LVLShowError.this.finish();
										}
										return false;
									}
								});
				return mDlg.create();
			// Only a quit button here, with no market-page option.
			case DIALOG_ID_LVL_DISCONNECT:
				mDlg = new AlertDialog.Builder(this)
						.setIcon(R.drawable.setting_logo)
						.setTitle(R.string.ids_lvl_dialog_error_title)
						.setCancelable(false)
						.setMessage(R.string.ids_lvl_dialog_unlicensed_error_body)
						.setNegativeButton(R.string.ids_lvl_dialog_quit_button,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface paramDialogInterface,
											int paramInt) {
										LVLShowError.this.finish();
									}
								})
						.setOnKeyListener(
								new DialogInterface.OnKeyListener() {
									public boolean onKey(
											DialogInterface dialog, int keyCode,
											KeyEvent event) {
										// Handle backbutton only
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											dialog.dismiss();
											LVLShowError.this.finish();
										}
										return false;
									}
								});
				return mDlg.create();
		}
		// Any id other than 0 to 2 falls through to the framework default.
		return super.onCreateDialog(id);
	}

	/**
	 * Any extra value other than 0 to 2 reaches super.onCreateDialog rather than one of the
	 * dialogs built above.
	 */
	private void myShowDlg() {
		Intent intent = getIntent();
		int ID = intent.getIntExtra(LVLChecker.LVL_ERROR_TYPE, 0);

		showDialog(ID);
	}

	/**
	 * A plain Thread never calls Looper.prepare, so Looper.myLooper() returns null in run and the
	 * handler is always bound to the main looper.
	 */
	class myThread extends Thread {
		private EHandler mHandler;

		public void run() {
			// Fall back to the main looper when this thread has none.
			Looper looper = Looper.myLooper();
			Looper mainlooper = Looper.getMainLooper();
			if (looper == null) {
				mHandler = new EHandler(mainlooper);

			} else {
				mHandler = new EHandler(looper);
			}

			// Clears pending what=0 messages before sending what=1; handleMessage ignores what and
			// shows the dialog for any message.
			mHandler.removeMessages(0);
			Message localBigCornerMessage = mHandler.obtainMessage(1);

			mHandler.sendMessage(localBigCornerMessage);
		}
	}

	/**
	 * Runs on the looper it is given, which means the main thread when created from myThread,
	 * where showDialog must be called.
	 */
	class EHandler extends Handler {

		public EHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			myShowDlg();
		}
	}
}
