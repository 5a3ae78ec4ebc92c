/*
 * Tests download rules. RetryWithDelay retries socket errors but not other IOExceptions,
 * DownloadManager resumes a task from the bytes already on disk, and a save path that cannot be
 * written ends in onFailure and state ERROR. The retry test swaps RxJava's computation scheduler
 * for a TestScheduler so delays pass only when the test advances virtual time. The download tests
 * fetch served model zips and record the callbacks into final arrays that waitFor polls.
 */
package com.dallalin.ralmevio.download;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;

import com.dallalin.ralmevio.download.task.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * The error supplier runs on every subscription, so tries counts the first attempt plus each
     * retry.
     */
    private static Observable<Object> failing(AtomicInteger tries, Throwable error) {
        return Observable.error(() -> {
            tries.incrementAndGet();
            return error;
        });
    }

    @Test
    public void networkErrorsAreRetriedThreeTimesOthersNot() {
        TestScheduler time = new TestScheduler();
        // Delays that RetryWithDelay schedules on the computation scheduler now run on virtual
        // time. RxJavaPlugins.reset() in finally restores the global hooks for other tests.
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        try {
            AtomicInteger tries = new AtomicInteger();
            TestObserver<Object> network = failing(tries, new SocketException()).retryWhen(new RetryWithDelay()).test();
            time.advanceTimeBy(2, TimeUnit.SECONDS);
            // After 2 seconds only the first attempt has run. By 12 seconds there are 4 attempts,
            // the first plus 3 retries, after which the SocketException reaches the observer.
            assertEquals(1, tries.get());
            time.advanceTimeBy(10, TimeUnit.SECONDS);
            assertEquals(4, tries.get());
            network.assertError(SocketException.class);

            tries.set(0);
            // SocketException is a subclass of IOException, but a plain IOException is not
            // retried: it fails at once after 1 attempt.
            failing(tries, new IOException()).retryWhen(new RetryWithDelay()).test().assertError(IOException.class);
            assertEquals(1, tries.get());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void aDownloadResumesFromTheBytesItHas() throws Exception {
        serveModel("20", "二十", "1");
        byte[] whole = Files.readAllBytes(new File(serverFolder(), "models/20.zip").toPath());
        File file = File.createTempFile("part", ".zip");
        // The file holds the first half of the zip, and downloadedLength says so, so the task
        // should fetch only the rest.
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
        DownloadTask task = new DownloadTask();
        task.setUrl(server().getBase() + "files/models/20.zip");
        task.setSavePath(file.getPath());
        task.setTotalLength(whole.length);
        task.setDownloadedLength(whole.length / 2);
        // last[0] holds the latest progress and last[1] becomes 1 on completion. Arrays are used
        // because the anonymous callback can only change captured final variables through them.
        final long[] last = {0, 0};
        task.setCallback(new DownloadCallback() {
            @Override public void onStart() { }
            @Override public void onProgress(long progress, long total) { last[0] = progress; }
            @Override public void onResult(Object value) { }
            @Override public void onComplete() { last[1] = 1; }
        });
        DownloadManager.getInstance().start(task);
        waitFor(() -> last[1] == 1);
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        // The final progress equals the whole length, so the bytes already present count toward
        // the progress.
        assertEquals(whole.length, last[0]);
    }

    @Test
    public void aFileThatCannotBeWrittenIsAFailureNotAResult() throws Exception {
        serveModel("21", "二十一", "1");
        DownloadTask task = new DownloadTask();
        task.setUrl(server().getBase() + "files/models/21.zip");
        // The parent of the save path is a regular file, so the download cannot create its output.
        task.setSavePath(File.createTempFile("notafolder", "").getPath() + "/21.zip");
        final Object[] end = {null};
        task.setCallback(new DownloadCallback() {
            @Override public void onStart() { }
            @Override public void onProgress(long progress, long total) { }
            @Override public void onResult(Object value) { end[0] = "result"; }
            @Override public void onComplete() { }
            @Override public void onFailure(Throwable e) { end[0] = e; }
        });
        DownloadManager.getInstance().start(task);
        waitFor(() -> end[0] != null);
        // The failure arrives as an IOException instead of a call to onResult, and the task is
        // left in ERROR.
        assertTrue(end[0] instanceof IOException);
        assertEquals(DownloadState.ERROR, task.getState());
    }
}
