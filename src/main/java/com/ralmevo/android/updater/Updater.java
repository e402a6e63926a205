/*
 * A lazily created, process-wide single instance that starts downloads through
 * FileDownloadManager. When showLog has been turned on, it logs each file URL together with the id
 * it got back.
 */
package com.ralmevo.android.updater;

import android.util.Log;

public class Updater {
    private static final String TAG = "Updater";
    private static Updater instance;
    private boolean showLog;

    private Updater() {
    }

    public static Updater get() {
        if (instance == null) {
            instance = new Updater();
        }
        return instance;
    }

    /**
     * Returns this so that calls can chain, as in Updater.get().showLog(true).download(config).
     */
    public Updater showLog(boolean showLog) {
        this.showLog = showLog;
        return this;
    }

    /**
     * Hands back the id from startDownload unchanged.
     */
    public long download(UpdaterConfig config) {
        long id = FileDownloadManager.get().startDownload(config);
        if (showLog) {
            Log.i(TAG, "download " + config.getFileUrl() + " as id " + id);
        }
        return id;
    }
}
