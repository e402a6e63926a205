/*
 * Handles download-complete broadcasts. It reads the download id from the intent and compares it
 * with the id that UpdaterUtils stored. It then asks FileDownloadManager for that download's
 * status, and on success for its file URI, which it hands to an install screen.
 */
package com.ralmevo.android.updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmevo.android.util.UpdaterUtils;

/**
 * When the download that was saved by id completes successfully, opens the package installer on it.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        FileDownloadManager manager = FileDownloadManager.get();
        if (id != UpdaterUtils.getDownloadId(context)
                || manager.getDownloadStatus(context, id) != DownloadManager.STATUS_SUCCESSFUL) {
            return;
        }
        // NEW_TASK is required because a receiver's context is not an activity. The read grant
        // lets the installer open the download URI.
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(manager.getDownloadUri(context, id), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
