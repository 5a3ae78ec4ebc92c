/*
 * An OkHttp interceptor that lets each request go on unchanged and hands back the response rebuilt
 * around a ProgressResponseBody holding the original body and the listener.
 */
package com.dallalin.ralmevio.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 下载进度拦截器：把响应体交给ProgressResponseBody，进度报给监听者
 */
public class ProgressInterceptor implements Interceptor {

    private ProgressListener listener;

    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Only the body is swapped; newBuilder carries the status and headers over.
        return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
    }
}
