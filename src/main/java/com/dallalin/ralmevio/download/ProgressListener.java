/*
 * Receives the running byte count, the total length and an end-of-stream flag.
 */
package com.dallalin.ralmevio.download;

/**
 * 下载进度回调接口
 */
public interface ProgressListener {
    void onProgress(long currentBytes, long totalBytes, boolean isDown);
}
