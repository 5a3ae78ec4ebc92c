/*
 * Decides, for retryWhen, whether a failed request is subscribed again. Network and HTTP errors
 * are retried after three seconds, a null-pointer error with a message is retried at once, and any
 * other error passes through.
 */
package com.dallalin.ralmevio.download;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

/**
 * 重复下载
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {

    private int maxRetries = 3;
    private long retryDelay = 3;
    /**
     * One count covers every error kind for this instance, so at most three retries happen in
     * total and the fourth error is passed on.
     */
    private int retryCount = 0;

    @Override
    public Observable<?> apply(Observable<? extends Throwable> throwableObservable) {
        return throwableObservable.flatMap(new Function<Throwable, Observable<?>>() {
            @Override
            public Observable<?> apply(Throwable throwable) {

                if (retryCount < maxRetries && (throwable instanceof UnknownHostException
                        || throwable instanceof SocketException || throwable instanceof HttpException)) {
                    retryCount++;
                    return Observable.timer(retryDelay, TimeUnit.SECONDS);
                } else if (retryCount < maxRetries && throwable instanceof NullPointerException
                        && throwable.getMessage() != null){
                    retryCount++;
                    return Observable.timer(0L, TimeUnit.SECONDS);
                } else {
                    return Observable.error(throwable);
                }
            }
        });
    }
}
