/*
 * Runs a runtime-permission request for a caller that starts it with startForResult, passing the
 * permission names as an intent extra. onResume asks for any missing permissions.
 * onRequestPermissionsResult then either finishes or shows a dialog offering the app settings
 * page. The ready flag stops a new request while that dialog is open. The caller gets
 * RESULT_CANCELED when everything is granted and EXE_FAILED when the user declines in the dialog.
 */
package com.dallalin.ralmevio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.util.PermissionChecker;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * Result code for the dialog's negative button; it differs from RESULT_CANCELED (0), which
     * this class returns when permissions are in place.
     */
    public static final int EXE_FAILED = 1;

    public static final int REQUEST_PERMISSION = 0;

    private PermissionChecker permissionChecker;
    /**
     * True means the next onResume checks and requests; false means the next onResume only resets
     * it.
     */
    private boolean ready;

    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        // The same extra key is read back by getRequestedPermissions and tested in onCreate.
        intent.putExtra("com.dallalin.ralmevio.permission.extra_permission", permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    private void requestRuntimePermissions(String... permissions) {
        // Request code 0 equals REQUEST_PERMISSION, which onRequestPermissionsResult requires.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    private boolean allGranted(@NonNull int[] grantResults) {
        // An empty array passes as all granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private String[] getRequestedPermissions(){
        return getIntent().getStringArrayExtra("com.dallalin.ralmevio.permission.extra_permission");
    }

    private void finishCancelled(){
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void showSettingsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pm_dialog_title);
        builder.setMessage(R.string.pm_dialog_message);
        builder.setNegativeButton(R.string.pm_dialog_btn_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(EXE_FAILED);
                finish();
            }
        });
        builder.setPositiveButton(R.string.pm_dialog_btn_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is not finished here, so coming back from settings resumes it and
                // onResume checks again.
                openAppSettings();
            }
        });
        builder.show();
    }

    private void openAppSettings(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started without the extra, the activity fails at once instead of requesting nothing.
        if(getIntent() == null || !getIntent().hasExtra("com.dallalin.ralmevio.permission.extra_permission")){
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
        setContentView(R.layout.act_permissions);
        permissionChecker = new PermissionChecker(this);
        ready = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A wrong code or any denial leads to the settings dialog; for example, results of granted
        // and denied make allGranted return false.
        if(requestCode != REQUEST_PERMISSION || !allGranted(grantResults)){
            ready = false;
            showSettingsDialog();
        }else{
            ready = true;
            finishCancelled();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(ready){
            final String[] permissions = getRequestedPermissions();
            if(permissionChecker.lacksPermissions(permissions)){
                requestRuntimePermissions(permissions);
            }else{
                finishCancelled();
            }
        }else{
            // Skips one check after a denial so the request is not repeated while the dialog
            // shows; the resume after that checks again.
            ready = true;
        }
    }
}
