/*
 * Callback a download reports to; failure and cancel default to doing nothing.
 */
package com.dallalin.ralmevio.download;

/**
 * 模型下载回调抽象类
 */
public abstract class DownloadCallback<T> {

    public abstract void onStart();
    public abstract void onProgress(long progress,long total);
    public void onFailure(Throwable e){};
    public abstract void onResult(T value);
    public abstract void onComplete();
    public void onCancel(){};
}
