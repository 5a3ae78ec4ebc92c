/*
 * Relays one download's Rx events and byte progress to the task's callback, and keeps the task's
 * state, total length and downloaded length current. The callback is held through a weak
 * reference, so each use first checks that it is still reachable.
 */
package com.dallalin.ralmevio.download;

import com.dallalin.ralmevio.download.task.DownloadTask;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import java.lang.ref.WeakReference;

/**
 * 下载观察者类
 */
public class DownloadObserver<T> extends DisposableObserver<T> implements ProgressListener {

    private WeakReference<DownloadCallback> callbackRef;
    private DownloadTask task;

    public DownloadObserver(DownloadTask task){
        this.task = task;
        this.callbackRef = new WeakReference<>(task.getCallback());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.callbackRef.get() != null){
            this.callbackRef.get().onStart();
        }
        this.task.setState(DownloadState.START);
    }

    @Override
    public void onProgress(long currentBytes, long totalBytes, boolean isDown) {
        // 断点续传时本次响应长度小于总长度，需加上已下载部分
        if (task.getTotalLength() > totalBytes) {
            // For example, with a total of 1000 and a resume at 400, the ranged response reports
            // 600; after 100 bytes are read, 100 + 400 gives 500.
            currentBytes += task.getTotalLength() - totalBytes;
        }else{
            task.setTotalLength(totalBytes);
        }
        task.setDownloadedLength(currentBytes);
        if (this.callbackRef.get() != null){
            // Progress is posted to the main thread and dropped there if the task has been paused
            // or stopped in the meantime.
            Observable.just(currentBytes)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            if(task.getState()!= DownloadState.PAUSE
                                    && task.getState()!= DownloadState.STOP){
                                task.setState(DownloadState.DOWN);
                                callbackRef.get().onProgress(aLong, task.getTotalLength());
                            }
                        }
                    });

        }
    }

    @Override
    public void onError(Throwable e) {
        // stop sets STOP and calls onCancel before onFailure runs, and the state then ends as
        // ERROR.
        DownloadManager.getInstance().stop(task);
        if (this.callbackRef.get() != null){
            this.callbackRef.get().onFailure(e);
        }
        this.task.setState(DownloadState.ERROR);
    }

    @Override
    public void onComplete() {
        if (this.callbackRef.get() != null){
            this.callbackRef.get().onComplete();
        }
        this.task.setState(DownloadState.FINISH);
    }

    @Override
    public void onNext(T value) {
        if (this.callbackRef.get() != null){
            // The callback receives the task itself, not the emitted value.
            this.callbackRef.get().onResult(task);
        }
    }
}
