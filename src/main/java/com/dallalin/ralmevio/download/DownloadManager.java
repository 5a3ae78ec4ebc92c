/*
 * Runs model downloads as RxJava chains over Retrofit and writes each response into the target
 * file at the task's current offset, so an interrupted download can resume. start keys a
 * DownloadObserver by the task URL and subscribes it to a ranged request. stop disposes of that
 * observer and drops it, while finish only drops it; either way, a later start for the same URL
 * can begin again. One shared instance comes from getInstance, and its observer map and api field
 * are shared by all tasks.
 */
package com.dallalin.ralmevio.download;

import com.dallalin.ralmevio.download.task.DownloadTask;
import com.dallalin.ralmevio.network.PetApi;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 下载管理器类
 */
public class DownloadManager {

    //下载任务集合
    private HashSet<DownloadTask> tasks = new HashSet<>();
    /**
     * Observers of current downloads, keyed by URL, with at most one per URL.
     */
    private HashMap<String, DownloadObserver> observers=new HashMap<>();
    //PetApi网络请求API实例
    private PetApi api;
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static DownloadManager instance;
    //懒汉式单例模式获取DownloadManager对象
    public static DownloadManager getInstance(){
        if (instance == null){
            synchronized (DownloadManager.class){
                if (instance == null){
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }
    //私有构造，只能通过getInstance获取
    private DownloadManager(){
    }
    /**
     * writeBody 写模型资源
     */
    public void writeBody(ResponseBody body, File file, final DownloadTask task) throws IOException{
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        RandomAccessFile randomAccessFile = null;
        FileChannel channelOut = null;

        MappedByteBuffer mappedByteBuffer = null;
        long allLength;

        // A total of 0 means none is known yet, so the body's own length is used; for a download
        // from byte 0 that is the whole file.
        if (task.getTotalLength() == 0) {
            allLength = body.contentLength();
        }else{
            allLength = task.getTotalLength();
        }
        try {
            randomAccessFile = new RandomAccessFile(file, "rwd");
            channelOut = randomAccessFile.getChannel();
            // The mapped region starts after the bytes already on disk and covers the rest. For
            // example, a total of 1000 with 400 downloaded maps bytes 400 to 999. A shorter file
            // is extended to the end of the mapping.
            mappedByteBuffer = channelOut.map(FileChannel.MapMode.READ_WRITE,
                    task.getDownloadedLength(), allLength - task.getDownloadedLength());
            byte[] buffer = new byte[1024 * 8];
            int len;
            int record = 0;
            // Each chunk goes straight into the mapping, and putting more bytes than the mapped
            // length throws BufferOverflowException.
            while ((len = body.byteStream().read(buffer)) != -1) {
                mappedByteBuffer.put(buffer, 0, len);
                record += len;
            }
        } finally {
            // Runs on success and on failure alike, closing the response stream before the channel
            // and the file.
            body.byteStream().close();
            if (channelOut != null) {
                channelOut.close();
            }
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
    }
    /**
     * 开始下载模型
     */
    public void start(final DownloadTask task){
        if (task == null) {
            return;
        }
        // A URL that already has an observer is left alone, so calling start twice does not open a
        // second request.
        if(observers.get(task.getUrl())!=null){
        }else {
            DownloadObserver observer = new DownloadObserver(task);
            observers.put(task.getUrl(),observer);
            // A task found in tasks reuses the api stored on it. Otherwise a new client is built
            // whose interceptor is given this observer, and its api is saved on the task.
            if (tasks.contains(task)) {
                api = task.getApi();
            } else {
                ProgressInterceptor interceptor = new ProgressInterceptor(observer);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(task.getConnectTimeout(), TimeUnit.SECONDS);
                builder.addInterceptor(interceptor);

                Retrofit retrofit = new Retrofit.Builder()
                        .client(builder.build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .baseUrl("http://db.example/ralmevio/api/")
                        .build();
                api = retrofit.create(PetApi.class);
                task.setApi(api);
            }
            // The header bytes=N- asks for everything from the downloaded offset, for example
            // bytes=400- after 400 bytes. Because of subscribeOn io and the map placed before
            // observeOn, both the request and writeBody run off the main thread, and only the
            // observer's callbacks run on it. Each call creates a new RetryWithDelay, so each
            // start has its own retry count.
            api.downloadRange("bytes=" + task.getDownloadedLength() + "-", task.getUrl())
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .retryWhen(new RetryWithDelay())
                    .map(new Function<ResponseBody, DownloadTask>() {
                        @Override
                        public DownloadTask apply(ResponseBody responseBody) throws IOException {
                            // A failed write reaches the observer as an error, not as a result.
                            writeBody(responseBody, new File(task.getSavePath()), task);
                            // The returned task is the value the observer receives in onNext.
                            return task;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }

    }
    /**
     * 停止下载
     */
    public void stop(DownloadTask task){
        if (task == null) {
            return;
        }
        // The state is set before the callback hears onCancel. Disposing of the observer stops
        // further events, and removing it lets start run again for this URL.
        task.setState(DownloadState.STOP);
        task.getCallback().onCancel();
        if (observers.containsKey(task.getUrl())){
            observers.get(task.getUrl()).dispose();
            observers.remove(task.getUrl());
        }
    }
    /**
     * 完成下载
     */
    public void finish(DownloadTask task){
        if (task == null) {
            return;
        }
        task.setState(DownloadState.FINISH);
        if (observers.containsKey(task.getUrl())){
            // Unlike stop, this removes the observer without disposing of it.
            observers.remove(task.getUrl());
        }
    }

}
