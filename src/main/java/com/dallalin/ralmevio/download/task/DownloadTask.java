package com.dallalin.ralmevio.download.task;

import com.dallalin.ralmevio.download.DownloadCallback;
import com.dallalin.ralmevio.download.DownloadState;
import com.dallalin.ralmevio.network.PetApi;

/**
 * Plain holder for one download: URL, save path, API, callback, state and the total and
 * downloaded lengths, all set by callers.
 */
public class DownloadTask {
    private String url;
    private String savePath;
    /**
     * The connect timeout in seconds starts at 10 and has no setter, so every task reports 10.
     */
    private int connectTimeout = 10;
    private long totalLength, downloadedLength;
    private PetApi api;
    private DownloadCallback callback;
    private DownloadState state;

    public String getUrl() {
        return url;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public void setApi(PetApi api) {
        this.api = api;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setDownloadedLength(long downloadedLength) {
        this.downloadedLength = downloadedLength;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    public DownloadState getState() {
        return state;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public PetApi getApi() {
        return api;
    }
}
