/*
 * Wraps framework calls that need newer API levels in static methods marked @RequiresApi, so
 * callers must check Build.VERSION.SDK_INT before calling, as LVLChecker.ShowStatusBar does before
 * creating its channel.
 */
package com.zenvetia.ime.freewriter;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;

public final class ExternalApiModelHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * exported is passed as the flags argument of Context.registerReceiver; the return value is a
     * matching sticky broadcast Intent, or null when there is none.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(FreeWriterIme ime, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return ime.registerReceiver(receiver, filter, exported);
    }

    /**
     * Same call as the IME overload, made on the settings activity instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(PPSettingsActivity activity, BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }
}
