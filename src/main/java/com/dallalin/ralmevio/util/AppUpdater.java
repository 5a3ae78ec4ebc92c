/*
 * Checks a version endpoint for a newer version code, offers the update in a dialog, downloads the
 * package on a background thread and passes it to the system installer after matching its package
 * name and signatures against the running app. Control runs checkForUpdate, requestVersion, the
 * Volley response, showUpdateDialog, showProgressDialog and startDownload. The download thread
 * reports back through handler message 1 (progress), 2 (finished) or 3 (failed). The thread and
 * the UI share progress, cancelled and downloadUrl, and downloadUrl must come from a version
 * response before a download starts.
 */
package com.dallalin.ralmevio.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ralmevio.live2d.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class AppUpdater {
    private Context context;
    private SharedPreferences prefs;
    private RequestQueue requestQueue;
    private Dialog updateDialog;
    private Dialog progressDialog;
    private String updateMessage = "有最新的软件包哦，亲快下载吧~";
    private ProgressBar progressBar;
    /**
     * Percentage written by the download thread and read by the handler when message 1 arrives.
     */
    private int progress;
    /**
     * Set from the response's "verUrl" field; while empty, new URL fails with
     * MalformedURLException and the thread sends failure message 3.
     */
    private String downloadUrl = "";
    private Thread downloadThread;
    /**
     * Written by the Cancel button and polled by the download loop after each written chunk;
     * nothing here resets it to false.
     */
    private boolean cancelled = false;
    private String downloadDir;
    private String apkPath;
    private int localVersion = 0;
    private int serverVersion = 0;

    /**
     * Must run on a thread with a Looper, because the handler field is created with the
     * no-argument Handler constructor, which binds to the constructing thread's Looper.
     */
    public AppUpdater(Context context){
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(this.context);
        this.prefs = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);

        // Every download writes to the same update.apk under the external cache, so each one
        // overwrites the last.
        downloadDir = this.context.getExternalCacheDir() + "/download/";
        apkPath = downloadDir + "update.apk";
    }

    // 提示有新版本
    private void showUpdateDialog(){
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.customDialog));
        b.setTitle("软件版本更新");
        b.setMessage(updateMessage);
        // Choosing download closes the prompt and opens the progress dialog, which starts the
        // download at once.
        b.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgressDialog();
            }
        });
        b.setNegativeButton("以后再说", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        updateDialog = b.create();
        updateDialog.show();
    }

    private void showProgressDialog(){
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.customDialog));
        b.setTitle("软件版本更新");
        View v = LayoutInflater.from(context).inflate(R.layout.view_progress_update, null);
        // progressBar must be assigned before startDownload, since the handler dereferences it on
        // the first progress message.
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        b.setView(v);
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only raises the flag; the thread finishes its current chunk and leaves the loop
                // without message 2, so no install follows.
                cancelled = true;
            }
        });
        progressDialog = b.create();
        progressDialog.show();
        // 下载
        startDownload();
    }

    // 开始下载...
    private void startDownload(){
        // Each call starts a new thread running the same shared Runnable.
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    // 下载
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try{
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.connect();
                // Used only for the percentage; for example, 1024 bytes read of 2048 gives (1024 /
                // 2048) * 100 = 50.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                File dirFile = new File(downloadDir);
                if(!dirFile.exists()){
                    // mkdir creates just the last directory level, so the external cache directory
                    // itself must already exist.
                    dirFile.mkdir();
                }
                File file = new File(apkPath);
                FileOutputStream fos = new FileOutputStream(file);
                int count = 0;
                byte[] buf = new byte[1024];
                for(;;){
                    int b = is.read(buf);
                    count += b;
                    progress = (int)(((float)count / length) * 100);
                    // A progress message goes out before the end-of-stream check, so every read,
                    // the final one included, posts message 1.
                    handler.sendEmptyMessage(1); // 进度更新
                    // A read of 0 or -1 ends the loop and requests installation.
                    if(b <= 0){
                        handler.sendEmptyMessage(2); // 下载完毕
                        break;
                    }
                    fos.write(buf, 0, b);
                    if(cancelled){
                        break;
                    }
                }
                fos.close();
                is.close();
            }catch (MalformedURLException e){
                e.printStackTrace();
                handler.sendEmptyMessage(3); // 下载失败
            }catch (IOException e){
                e.printStackTrace();
                handler.sendEmptyMessage(3); // 下载失败
            }
        }
    };

    /**
     * Runs on the Looper of the thread that built this object, so progress and install calls stay
     * off the download thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    // The progress dialog is not dismissed on this path.
                    installApk();
                    break;
                case 3:
                    progressDialog.dismiss();
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // 安装apk
    private void installApk(){
        File file = new File(apkPath);
        if(file.exists()){
            // A package that fails the check is deleted and nothing is shown to the user.
            if(!hasMatchingSignature(file)){
                file.delete();
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = FileProvider.getUriForFile(context, "com.dallalin.ralmevio.fileprovider", file);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }

            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // Needed because the context may not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    // 校验安装包与当前应用的包名和签名一致
    private boolean hasMatchingSignature(File file){
        try {
            PackageManager pm = context.getPackageManager();
            // Parses the archive on disk; returns null when it cannot be read as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if(archive == null || !context.getPackageName().equals(archive.packageName)){
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so the signers must match in
            // number and order; an empty archive list is rejected so two empty arrays never count
            // as a match.
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }

    // 请求更新版本
    public void checkForUpdate(){
        requestVersion();
    }

    /**
     * True only after a response reported a server version no newer than the installed one;
     * defaults to false and is never cleared here.
     */
    public Boolean isUpdated(){
        return prefs.getBoolean("isupdate", false);
    }

    // 接口请求版本（系统属性ralmevio.update可指向另一台更新服务器）
    public void requestVersion(){
        // The system property ralmevio.update, if set, replaces the default endpoint.
        ParsedJsonRequest jsonObjectRequest = new ParsedJsonRequest(
                System.getProperty("ralmevio.update", "http://content.example/plus/android/getManhuaVersion.php?action=ralmevio"),
                null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        parseResponse((JSONObject)response);
                    }

                    public void parseResponse(JSONObject response){
                        Log.e("hot", "------" + response);
                        try {
                            JSONObject result = response.getJSONObject("result");
                            // "id" must arrive as a JSON string; a numeric value throws
                            // ClassCastException, which is caught below so no dialog appears.
                            serverVersion = Integer.parseInt((String) result.get("id"));
                            downloadUrl = result.getString("verUrl");

                            PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            localVersion = pi.versionCode;
                            Log.e("version", "server:" + serverVersion + "localversion:" + localVersion);

                            // Example: installed 12, server 13 gives the dialog; installed 13,
                            // server 13 records the up-to-date flag instead.
                            if(localVersion < serverVersion){
                                showUpdateDialog();
                            }else{
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("isupdate", true);
                                editor.commit();
                            }
                        } catch (Exception err){
                            err.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        requestQueue.add(jsonObjectRequest);
    }
}
