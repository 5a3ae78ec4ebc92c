package com.dallalin.ralmevio.download;

import a.a.f_2;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

/**
 * 重复下载
 */
public class RetryWithDelay implements a.a.d.g<f_2<? extends Throwable>, f_2<?>> {

    private int maxRetries = 3;
    private long retryDelay = 3;
    private int retryCount = 0;

    @Override
    public f_2<?> a(f_2<? extends Throwable> throwableObservable) {
        return throwableObservable.a(new a.a.d.g<Throwable, f_2<?>>() {
            @Override
            public f_2<?> a(Throwable throwable) {

                if (retryCount < maxRetries && (throwable instanceof UnknownHostException
                        || throwable instanceof SocketException || throwable instanceof HttpException)) {
                    retryCount++;
                    return f_2.a(retryDelay, TimeUnit.SECONDS);
                } else if (retryCount < maxRetries && throwable instanceof NullPointerException
                        && throwable.getMessage() != null){
                    retryCount++;
                    return f_2.a(0L, TimeUnit.SECONDS);
                } else {
                    return f_2.a(throwable);
                }
            }
        });
    }
}
