/*
 * Download settings that the download code reads through getters. Only the nested Builder sets
 * them, writing straight into the one config object it holds. Because build() returns that same
 * object, builder calls made after build() still change it. Title, description, file URL and the
 * media-scanner flag start as null or false. Network types default to mobile plus Wi-Fi, roaming
 * defaults to off, and the download UI defaults to shown.
 */
package com.ralmevo.android.updater;

import android.app.DownloadManager;
import android.content.Context;

public class UpdaterConfig {
    private Context context;
    private String title;
    private String description;
    private String fileUrl;
    private boolean canMediaScanner;
    /**
     * A bit mask of DownloadManager.Request network flags. setAllowedNetworkTypes replaces the
     * whole mask, so passing NETWORK_WIFI alone drops mobile.
     */
    private int allowedNetworkTypes = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
    /**
     * The builder has no setter for roaming or the download UI, so these two keep their defaults.
     */
    private boolean allowedOverRoaming = false;
    private boolean showDownloadUI = true;

    /**
     * Private, so instances come only from Builder.
     */
    private UpdaterConfig() {
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public boolean isCanMediaScanner() {
        return canMediaScanner;
    }

    public int getAllowedNetworkTypes() {
        return allowedNetworkTypes;
    }

    public boolean isAllowedOverRoaming() {
        return allowedOverRoaming;
    }

    public boolean isShowDownloadUI() {
        return showDownloadUI;
    }

    public static class Builder {
        private final UpdaterConfig config = new UpdaterConfig();

        public Builder(Context context) {
            config.context = context;
        }

        public Builder setTitle(String title) {
            config.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            config.description = description;
            return this;
        }

        public Builder setFileUrl(String fileUrl) {
            config.fileUrl = fileUrl;
            return this;
        }

        public Builder setCanMediaScanner(boolean canMediaScanner) {
            config.canMediaScanner = canMediaScanner;
            return this;
        }

        public Builder setAllowedNetworkTypes(int allowedNetworkTypes) {
            config.allowedNetworkTypes = allowedNetworkTypes;
            return this;
        }

        public UpdaterConfig build() {
            return config;
        }
    }
}
