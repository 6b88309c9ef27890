/*
 * Asks Android for runtime permissions for a caller that need not be an Activity, and returns the
 * outcome through that caller's onRequestPermissionsResult. requestPermissions wraps the caller in
 * a ResultReceiver, which it keeps in the static mResultReceiver. If every permission was earlier
 * stored as silenced in Settings, it answers at once with denials. Otherwise it starts
 * PermissionRequestActivity, passing the receiver, the permissions, the request code and the
 * rationale messages as Intent extras. The activity shows rationale dialogs or system prompts,
 * sends each answer through the receiver as a Bundle, and finishes once every awaited answer has
 * arrived.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;

public class PermissionHelper {

	private final static String TAG = "PermissionHelper";

	/**
	 * These strings are the Intent extra names and Bundle keys that requestPermissions and
	 * PermissionRequestActivity share, so both sides must use the same key for each value.
	 */
	public static String PermissionsRequestResultCode = "PERMISSIONS_REQUEST_RESULT_CODE";
	public static String PermissionsResultReceiver    = "PERMISSIONS_RESULT_RECEIVER";
	public static String PermissionsGrantResults      = "PERMISSIONS_GRANT_RESULTS";
	public static String RequestedPermissions         = "REQUESTED_PERMISSIONS";
	public static String PermissionRequestRationalMessages = "PERMISSIONS_RATIONAL_MESSAGES";

	/**
	 * Each requestPermissions call replaces this field, so it holds only the latest caller's
	 * receiver; the activity reads its receiver from the Intent instead.
	 */
	static ResultReceiver mResultReceiver;

	/**
	 * Runs the prompts for one request. It reads its state from the launching Intent in onStart.
	 * Answers come into onRequestPermissionsResult, either from the system or by direct calls for
	 * denials, and each answer reschedules mFinishRunnable.
	 */
	public static class PermissionRequestActivity extends AppCompatActivity
			implements ActivityCompat.OnRequestPermissionsResultCallback {

		private boolean mBooleanNoDismiss = false;
		// Answers still awaited: one per rationale dialog, per silenced report and for the one
		// system request. The screen finishes only once none is left.
		private int mPendingAnswers = 0;
		int requestCode;
		ResultReceiver resultReceiver;
		String[] permissions;

		@Override
		protected void onStart() {

			super.onStart();

			resultReceiver = getIntent().getParcelableExtra(PermissionsResultReceiver);
			permissions = getIntent().getStringArrayExtra(RequestedPermissions);
			requestCode = getIntent().getIntExtra(PermissionsRequestResultCode, 0);
			String[] aPermissionRequestRationalMessages = getIntent().getStringArrayExtra(PermissionRequestRationalMessages);

			if (permissions!=null) {

				int nCount = 0;
				// Android answers one request at a time, so the permissions without a rationale
				// are asked together after the loop.
				ArrayList<String> aListRequest = new ArrayList<>();
				// nCount follows each permission's index, so aPermissionRequestRationalMessages
				// must hold an entry at the index of every permission that gets a rationale
				// dialog.
				for (String permission : permissions) {

					// A permission the system wants explained gets its own dialog and its own
					// counted answer, apart from the batched request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

						mBooleanNoDismiss = true;
						mPendingAnswers++;

						android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
						builder.setIcon(R.drawable.play_icon);
						builder.setMessage(aPermissionRequestRationalMessages[nCount]);
						builder.setNegativeButton(R.string.buttonTitlePermissionDenied, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// 手動回報此權限被拒
								onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
							}
						});
						builder.setPositiveButton(getString(R.string.buttonTitlePermissionGranted), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The permission's stored state becomes PERMISSION_RATIONAL before
								// the system prompt opens, and the system's answer comes back
								// through onRequestPermissionsResult like any other.
								Settings.setPermissionState(PermissionRequestActivity.this, permission, Const.PERMISSION_RATIONAL);
								// 進行授權
								ActivityCompat.requestPermissions(PermissionRequestActivity.this, new String[]{permission}, requestCode);
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								dialog.dismiss();

								// Cancelling answers as the deny button does.
								onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
							}
						});
						builder.setTitle(Utility.getAPPName(this));

						android.app.AlertDialog alertDialog = builder.create();
						// FLAG_ALT_FOCUSABLE_IM inverts the dialog window's default interaction
						// with the input method; the dialog has no text field of its own.
						alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						alertDialog.show();
					}
					else {

						// Permissions without a rationale are split by their stored state:
						// silenced ones are denied at once with no prompt, and the rest join the
						// batch.
						String strPermissionState = Settings.getPermissionState(this, permission);

						if (!Const.PERMISSION_SILENCE.equalsIgnoreCase(strPermissionState)) {
							aListRequest.add(permission);

							mBooleanNoDismiss = true;
						}
						else {
							// 先前已經使用『不再提醒』, 且授權被拒
							mPendingAnswers++;
							// The count is raised before this direct call because
							// onRequestPermissionsResult lowers it, so the net change is zero,
							// while the denial is still sent and a finish is scheduled during
							// onStart.
							onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
						}
					}

					nCount ++;
				}

				// Example: A has a rationale, B is plain and C is silenced. A raises the count to
				// 1. C raises it to 2 and its immediate denial lowers it to 1. This request raises
				// it to 2. The timer from C's denial then fires without finishing, and the count
				// reaches 0 only after both A's dialog and the system prompt answer.
				if (!aListRequest.isEmpty()) {
					mPendingAnswers++;
					ActivityCompat.requestPermissions(this, aListRequest.toArray(new String[0]), requestCode);
				}
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

			PPLog.releaseLog(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
			mBooleanNoDismiss = false;
			// Each call settles one awaited answer, whatever its source.
			mPendingAnswers--;

			Bundle bundle = new Bundle();

			if (permissions!=null) {

				// This loop only logs denied permissions that are not silenced; it changes nothing
				// in the result.
				for (int i = 0; i < permissions.length; i++) {
					// 權限被拒且未勾選『不再提醒』時記錄
					if (grantResults[i]!=PackageManager.PERMISSION_GRANTED
							&& !Const.PERMISSION_SILENCE.equalsIgnoreCase(Settings.getPermissionState(this, permissions[i]))) {

						PPLog.releaseLog(TAG, "需要再次說服使用者授權 : " + permissions[i]);
					}
				}

				// The receiver gets only the permissions and results of this one answer, so a
				// request split across dialogs and a batch reaches the caller as several callbacks
				// with the same request code.
				bundle.putStringArray(RequestedPermissions    , permissions);
				bundle.putIntArray(PermissionsGrantResults    , grantResults);

				PPLog.releaseLog(TAG, "PermissionRequestActivity.onRequestPermissionsResult, send to receiver");

				if (resultReceiver!=null)
					resultReceiver.send(requestCode, bundle);

				PPLog.releaseLog(TAG, "PermissionRequestActivity.onRequestPermissionsResult, calling finish");

				// 延遲 500ms 後關閉本 Activity
				PPLog.releaseLog(TAG, "要求授權結束, Handler = " + mFinishHandler + ", r = " + mFinishRunnable);
				if (mFinishHandler!=null && mFinishRunnable!=null) {

					// Clearing pending messages first means only the latest answer's 500 ms timer
					// can finish the activity.
					mFinishHandler.removeCallbacksAndMessages(null);

					PPLog.releaseLog(TAG, "要求授權結束, 500ms 之後結束");
					mFinishHandler.postDelayed(mFinishRunnable, 500L);
				}
			}
		}

		@Override
		public void onPause() {
			super.onPause();

			PPLog.debugLog("Dana20180831", "PermissionRequestActivity.onPause executed. mBooleanNoDismiss = " + mBooleanNoDismiss);
		}

		/**
		 * The activity is built on the main thread, so this Handler runs the finish runnable
		 * there.
		 */
		Handler mFinishHandler = new Handler();
		Runnable mFinishRunnable = new Runnable() {
			@Override
			public void run() {
				PPLog.debugLog("Dana20180831", "PermissionRequestActivity 結束任務.");
				// This check lets an early timer pass without finishing while a dialog or a system
				// prompt is still open.
				if (mPendingAnswers == 0)
					finish();
			}
		};

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
	}

	public static <T extends Context & ActivityCompat.OnRequestPermissionsResultCallback> void requestPermissions(
			final T context, final String permissions[], final int requestCode, String title,
			String subTitle, int requestIconResId, String[] aPermissionRequestRationalMessages) {

		// A Handler on the caller's main looper makes onReceiveResult, and with it the caller's
		// callback, run on the main thread.
		mResultReceiver = new ResultReceiver(new Handler(context.getMainLooper())) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {

				PPLog.releaseLog(TAG, "onReceiveResult, resultCode = " + resultCode);

				String[] permissions = resultData.getStringArray(RequestedPermissions);
				int[] grantResults   = resultData.getIntArray(PermissionsGrantResults);

				context.onRequestPermissionsResult(resultCode, permissions, grantResults);
			}
		};

		// A null permissions array does nothing beyond replacing mResultReceiver.
		if (permissions!=null) {

			int[] grantResults = new int[permissions.length];

			// Every entry starts as granted and only silenced entries are marked denied; the flag
			// below decides whether any prompt is needed.
			for (int i = 0; i < permissions.length; i++)
				grantResults[i] = PackageManager.PERMISSION_GRANTED;

			// True only while every permission so far is silenced.
			boolean bPermissionsArrayAllSilenced = true;

			for (int i = 0; i < permissions.length; i++) {

				String strPermission = permissions[i];

				String strPermissionState = Settings.getPermissionState(context, permissions[i]);
				PPLog.debugLog("Dana20180831", "權限 = " + strPermission + ", 之前的狀態是? " + strPermissionState );
				if (Const.PERMISSION_SILENCE.equalsIgnoreCase(strPermissionState)) {

					grantResults[i] = PackageManager.PERMISSION_DENIED;
					// 要求權限清單中有使用者已在先前選取不要再詢問我
				}
				else {
					bPermissionsArrayAllSilenced = false;
				}
			}

			PPLog.debugLog("Dana20180831", "需要啟動授權介面麼? " + !bPermissionsArrayAllSilenced);

			// An empty array leaves the flag true and reaches the else branch, where nothing is
			// found to report, so no callback is made.
			if (!bPermissionsArrayAllSilenced) {
				Intent intent = new Intent(context, PermissionRequestActivity.class);
				intent.putExtra(PermissionsResultReceiver, mResultReceiver);
				intent.putExtra(RequestedPermissions      , permissions);
				intent.putExtra(PermissionsRequestResultCode
						, requestCode);
				intent.putExtra(PermissionRequestRationalMessages
						, aPermissionRequestRationalMessages);
				// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
				// FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top instead of stacking
				// another.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				PPLog.debugLog("Dana20180831", "正在啟動授權介面");

				try {
					// If the start fails, the exception is only logged and the caller gets no
					// callback.
					context.startActivity(intent);
				} catch (Exception e) {
					PPLog.debugLog( "Dana20180831" , "Cannot start Activity", e);
				}
			}
			else {
				// 呼叫告知『此權限已拒絕』(使用者先前選取『不再提醒我』,因此不顯示對話窗)

				ArrayList<String> aListSilenced = new ArrayList<>();
				// Here every entry is silenced, so all of them are collected; for example, two
				// silenced permissions give two denied results in a single send.
				for (int nCount = 0; nCount < permissions.length; nCount ++)
					if (grantResults[nCount]==PackageManager.PERMISSION_DENIED)
						aListSilenced.add(permissions[nCount]);

				aListSilenced.trimToSize();

				if (aListSilenced.size() > 0) {

					String[] silenceDeniedPermissions = new String[aListSilenced.size()];
					int[] silenceDeniedGrantResults = new int[aListSilenced.size()];

					for (int nIndex = 0; nIndex < aListSilenced.size(); nIndex ++) {
						silenceDeniedPermissions[nIndex] = aListSilenced.get(nIndex);
						silenceDeniedGrantResults[nIndex] = PackageManager.PERMISSION_DENIED;
					}

					Bundle bundle = new Bundle();
					bundle.putStringArray(RequestedPermissions      , silenceDeniedPermissions);
					bundle.putIntArray(PermissionsGrantResults      , silenceDeniedGrantResults);

					if (mResultReceiver!=null)
						mResultReceiver.send(requestCode, bundle);
				}
			}
		}
	}

}
