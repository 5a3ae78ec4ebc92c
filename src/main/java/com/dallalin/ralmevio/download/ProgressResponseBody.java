/*
 * Wraps a response body so that each read from its source reports the running byte count to a
 * ProgressListener. Content length and type come unchanged from the wrapped body.
 */
package com.dallalin.ralmevio.download;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 下载进度获取类
 */
public class ProgressResponseBody extends ResponseBody {

    private ResponseBody responseBody;
    private ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener){
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // The source is built once and then reused, so the count keeps growing across calls to
        // source().
        if (bufferedSource == null){
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source){
        return new ForwardingSource(source) {

            long totalRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // At end of stream, read returns -1, which adds nothing to the count. Only that
                // final call reports isDown as true.
                totalRead += bytesRead != -1 ? bytesRead : 0;
                if (listener != null){
                    listener.onProgress(totalRead,responseBody.contentLength(),(bytesRead == -1));
                }
                return bytesRead;
            }
        };
    }


}
