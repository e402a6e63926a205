/*
 * Starts APK downloads through the system DownloadManager and looks them up later by the id it
 * returns. startDownload builds a request from an UpdaterConfig, enqueues it and stores the id
 * through UpdaterUtils. The query methods take that id and read one row of download state, status
 * or progress. One lazily created instance holds one lazily fetched DownloadManager, which all the
 * methods share.
 */
package com.ralmevo.android.updater;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.ralmevo.android.util.UpdaterUtils;

class FileDownloadManager {
    private static FileDownloadManager instance;
    private DownloadManager mDownloadManager;

    private FileDownloadManager() {
    }

    /**
     * Creates the single instance on first call, with no locking.
     */
    static FileDownloadManager get() {
        if (instance == null) {
            instance = new FileDownloadManager();
        }
        return instance;
    }

    public DownloadManager getDM(Context context) {
        if (mDownloadManager == null) {
            // The service is fetched from the application context, so the cached manager does not
            // hold on to whichever Activity context came first.
            mDownloadManager = ((DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE));
        }
        return mDownloadManager;
    }

    long startDownload(UpdaterConfig config) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(config.getFileUrl()));
        request.setAllowedNetworkTypes(config.getAllowedNetworkTypes());//设置可用网络类型
        request.setAllowedOverRoaming(config.isAllowedOverRoaming());//漫游网络是否可以下载
        if (config.isCanMediaScanner())
            request.allowScanningByMediaScanner();
        // The notification stays visible after the download completes, not only while it runs.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(config.isShowDownloadUI());

        // The file is always named update.apk in the app's own external Downloads folder.
        request.setDestinationInExternalFilesDir(config.getContext(), Environment.DIRECTORY_DOWNLOADS, "update.apk");
        request.setTitle(config.getTitle());
        request.setDescription(config.getDescription());
        // The returned id is the key that getDownloadStatus, getDownloadProgress and
        // getDownloadUri take.
        final long enqueue = getDM(config.getContext()).enqueue(request);
        // 保存下载 id
        UpdaterUtils.saveDownloadId(config.getContext(), enqueue);
        return enqueue;
    }

    private String getDownloadPath(Context context, long id) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = getDM(context).query(query);
        // Returns null when the query gives no cursor or no row matches the id; the cursor is
        // closed on every path.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据Id获取下载的APK文件Uri
     */
    public Uri getDownloadUri(Context context, long id) {
        return getDM(context).getUriForDownloadedFile(id);
    }

    /**
     * 根据Id获取下载Apk的状态，返回DownloadManager.STATUS_FAILED、STATUS_PAUSED、STATUS_PENDING、STATUS_RUNNING、STATUS_SUCCESSFUL，查询失败返回-1。
     */
    public int getDownloadStatus(Context context, long id) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = getDM(context).query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * 根据Id获取下载进度百分比，查询失败返回-1，出错返回0。
     */
    public int getDownloadProgress(Context context, long id) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = getDM(context).query(query);
        // An empty cursor leaves progress at 0, so only a null cursor gives -1.
        int progress = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int soFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // The multiplication is done in long before dividing: 512 of 2048 bytes gives
                    // 51200 / 2048 = 25. A total of 0 throws, and the catch returns 0.
                    return progress = (int) (soFar * 100L / total);
                }
            } catch (Throwable ignored) {
                return 0;
            } finally {
                cursor.close();
            }
        } else return -1;
        return progress;
    }
}
