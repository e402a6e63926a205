/*
 * Keeps a single download id in the app's private "updater" preferences. The id is shared between
 * the code that saves it and DownloadCompleteReceiver, which compares incoming ids against it.
 */
package com.ralmevo.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class UpdaterUtils {
    private static final String PREFS = "updater";
    private static final String KEY_DOWNLOAD_ID = "downloadId";

    private UpdaterUtils() {
    }

    public static void saveDownloadId(Context context, long id) {
        // apply() writes to disk in the background but updates the in-memory value at once, so an
        // immediate getDownloadId already sees the new id.
        prefs(context).edit().putLong(KEY_DOWNLOAD_ID, id).apply();
    }

    /** The saved download id, or -1 when none is saved. */
    public static long getDownloadId(Context context) {
        return prefs(context).getLong(KEY_DOWNLOAD_ID, -1);
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means every caller, whether activity or receiver,
        // reaches the same preferences.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
