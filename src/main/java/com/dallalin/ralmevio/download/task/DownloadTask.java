package com.dallalin.ralmevio.download.task;

import com.dallalin.ralmevio.download.DownloadCallback;
import com.dallalin.ralmevio.download.DownloadState;
import com.dallalin.ralmevio.network.PetApi;

/**
 * Plain holder for one download: title, image URL, API, callback, state and start/end times, all
 * set by callers.
 */
public class DownloadTask {
    private String title;
    private String imageUrl;
    /**
     * pageSize starts at 10 and has no setter, so every task reports 10.
     */
    private int pageSize = 10;
    private long startTime, endTime;
    private PetApi api;
    private DownloadCallback callback;
    private DownloadState meta;

    public String getTitle() {
        return title;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void setMeta(DownloadState meta) {
        this.meta = meta;
    }

    public void setApi(PetApi api) {
        this.api = api;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    public DownloadState getMeta() {
        return meta;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getPageSize() {
        return pageSize;
    }

    public PetApi getApi() {
        return api;
    }
}
