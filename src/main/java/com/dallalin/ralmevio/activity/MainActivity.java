/*
 * Runs the app's main full-screen screen: a Live2D model view in a FrameLayout with a camera
 * preview that can be added beneath it, a right-hand drawer menu, a popup of seek bars for placing
 * the model, and account login. onCreate either calls init directly or, on Android M and later
 * with permissions missing, defers it until onActivityResult returns from the permission screen;
 * isInited then gates onPause and onResume. The camera opens on a worker thread after a delay
 * guarded by cameraRequest, and CameraManager hands control back through onCameraOpened to start
 * the preview. Model placement is saved as a size_x_y string in per-model preferences.
 */
package com.dallalin.ralmevio.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ralmevio.live2d.BackgroundRenderer;
import com.ralmevio.live2d.DebugFlags;
import com.ralmevio.live2d.ModelManager;
import com.ralmevio.live2d.ModelView;
import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.adapter.SideMenuAdapter;
import com.dallalin.ralmevio.camera.CameraManager;
import com.dallalin.ralmevio.camera.CameraView;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.BackgroundRegistry;
import com.dallalin.ralmevio.config.model.PlaceholderModel;
import com.dallalin.ralmevio.database.ModelDbHelper;
import com.dallalin.ralmevio.network.ApiClient;
import com.dallalin.ralmevio.util.AppStorage;
import com.dallalin.ralmevio.util.AppUpdater;
import com.dallalin.ralmevio.util.PermissionChecker;
import com.dallalin.ralmevio.util.ScreenUtil;
import com.dallalin.ralmevio.util.ServiceUtil;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.ToastUtil;
import com.dallalin.ralmevio.util.TouchHelper;
import com.dallalin.ralmevio.util.ZipUtils;

import common.util.BitmapSaver;
import common.util.DebugLog;
import common.util.DisplayUtil;

import helper.DialogHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import jp.live2d.Live2D;
import jp.live2d.framework.L2DMatrix44;
import jp.live2d.framework.L2DModelMatrix;
import jp.live2d.framework.L2DTargetPoint;
import jp.live2d.framework.L2DViewMatrix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CameraManager.CameraCallback so that the open call in startCameraDelay, which passes
 * this activity, can lead back to onCameraOpened.
 */
public class MainActivity extends Activity implements CameraManager.CameraCallback {
    /**
     * Assigned in the constructor, so it holds the most recently constructed instance.
     */
    private static Activity sActivity;
    /**
     * Static so the static handleLoginResult can reach it. It is null until init assigns it;
     * loadProfile and refreshMenu test for null, while onLogin and handleLoginResult expect init
     * to have run.
     */
    public static com.tencent.tauth.c_2 tencentAuth;
    /**
     * Checked in onCreate on Android M and later; if any one is missing, the whole list is handed
     * to PermissionsActivity.
     */
    static final String[] requiredPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.RECEIVE_SMS",
            "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION"};
    Context appContext;
    /**
     * Built in init from fileHelper and passed into ModelManager along with appStorage.
     */
    BackgroundRenderer modelResources;
    AppUpdater updateChecker;
    ModelView live2DView = null;
    FrameLayout live2DLayout = null;
    L2DMatrix44 projectionMatrix = null;
    /**
     * init limits it to scales between 0.8 and 2.0 and a screen rect of -2 to 2 on both axes.
     */
    L2DViewMatrix viewMatrix = null;
    L2DTargetPoint targetPoint = null;
    TouchHelper pointTracker = null;
    /**
     * True while capture mode is on. Only doCameraStart flips it; the delayed open thread, onPause
     * and onResume read it, and onPause leaves it set so capture resumes.
     */
    boolean isCapturing = false;
    ImageButton cameraFrontButton = null;
    ImageButton shutterButton = null;
    ImageButton cameraButton = null;
    ImageButton sideMenuButton = null;
    DrawerLayout drawerLayout = null;
    ListView sideMenuList = null;
    private ModelManager modelManager = null;
    private AppStorage appStorage = null;
    private StreamOpener fileHelper = null;
    /**
     * Stays -1 until initCameraViews reads the display scale; onCameraOpened passes it to
     * startPreview.
     */
    float displayScale = -1.0f;
    /**
     * Reloaded from AppConfig each time the delayed open runs, toggled by the facing button, and
     * written back to AppConfig when capture stops.
     */
    boolean isFrontCamera = false;
    CameraView cameraView = null;
    private PopupWindow adjustPopup = null;
    private RelativeLayout seekBarPanel = null;
    private SeekBar seekBarSize = null;
    private SeekBar seekBarX = null;
    private SeekBar seekBarY = null;
    private TextView seekBarSizeValue = null;
    private TextView seekBarXValue = null;
    private TextView seekBarYValue = null;
    /**
     * Progress values for size, x and y, recomputed from model 0 each time initAdjustParam opens
     * the panel; the reset button restores them.
     */
    private int[] defaultAdjust = null;
    private com.tencent.connect.a_2 qqConnect = null;
    /**
     * Static flag read by onLogin and refreshMenu; the login paths and the cancel callback clear
     * it.
     */
    private static boolean loginPending = false;
    private TextView nicknameView = null;
    private ImageView avatarView = null;
    private LinearLayout userFrame = null;
    private PermissionChecker permissionChecker;
    /**
     * Set only at the end of init, so lifecycle callbacks that arrive while the permission screen
     * is up skip work on fields that are still null.
     */
    private boolean isInited = false;
    /** Counts camera open requests; a delayed open runs only while it is the latest. */
    private volatile int cameraRequest = 0;

    /**
     * Runs as the callback handed to CameraManager.open in startCameraDelay; it starts the preview
     * on the camera view's surface, scaled by displayScale from initCameraViews.
     */
    @Override
    public void onCameraOpened() {
        SurfaceHolder holder = this.cameraView.getSurfaceHolder();
        CameraManager.getInstance(this.appContext).startPreview(holder, this.displayScale);
    }

    /**
     * Live2D.init runs here, before onCreate and before init loads any model; debug logging is
     * also switched off and given its tag.
     */
    public MainActivity() {
        sActivity = this;
        Live2D.init();
        DebugLog.enabled = false;
        DebugLog.setTag("Live2DMoePet");
    }

    // Rounds to four decimal places.
    private float round4(float value) {
        // For 0.123456 the product is 1234.56, which rounds to 1235 and divides back to 0.1235; it
        // also trims float noise such as 0.4000001 to 0.4.
        return Math.round(value * 10000.0f) / 10000.0f;
    }

    /**
     * Toggles AppConfig's two-finger flag and flips the menu title. Only switching it off saves
     * model 0's matrix as "width_centerX_centerY" in the "modelAdjust_<model name>" preferences, the same
     * entry the adjust panel writes.
     */
    private void toggleTwoFingerMode(View view) {
        // Switching on only sets the flag and relabels menu item 4 as save-and-exit; nothing is
        // stored until it is switched off.
        if (!AppConfig.isTwoFingerMode()) {
            Toast.makeText(this.appContext, "双指缩放已开启", Toast.LENGTH_SHORT).show();
            AppConfig.setTwoFingerMode(true);
            ((SideMenuAdapter) this.sideMenuList.getAdapter()).setTitle(4, "保存退出");
            return;
        }
        Toast.makeText(this.appContext, "双指缩放已关闭", Toast.LENGTH_SHORT).show();
        AppConfig.setTwoFingerMode(false);
        ((SideMenuAdapter) this.sideMenuList.getAdapter()).setTitle(4, "双指缩放");
        // Example: width 2.0, centerX 0.0 and centerY 0.4 are stored as 2.0_0.0_0.4.
        L2DModelMatrix modelMatrix = this.modelManager.getModel(0).getModelMatrix();
        String param = round4(modelMatrix.modelWidth) + "_" + round4(modelMatrix.modelCenterX) + "_" + round4(modelMatrix.modelCenterY);
        // commit() writes synchronously before returning.
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("modelAdjust_" + this.modelManager.getCurrentModelName(), Context.MODE_PRIVATE).edit();
        editor.putString("modelAdjustParam", param);
        editor.commit();
    }

    /**
     * Reads the three fields from a login response. getString throws JSONException when a field is
     * absent, which the catch below prints; an empty value returns early. Only when all three are
     * present are they passed to tencentAuth and a token login is started on the io scheduler,
     * with its result observed on the main thread.
     */
    public static void handleLoginResult(JSONObject response) {
        try {
            String token = response.getString("access_token");
            String expiresIn = response.getString("expires_in");
            String openId = response.getString("openid");
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(expiresIn) || TextUtils.isEmpty(openId)) {
                return;
            }
            tencentAuth.a(token, expiresIn);
            tencentAuth.a(openId);
            DebugLog.log(token, "Token");
            DebugLog.log(openId, "OpenID");
            // The subscriber does nothing on success or completion; only an error is acted on, by
            // printing its stack trace.
            ApiClient.getInstance().getPetApi().loginWithToken(token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver() {
                public void onLoginResponse(PlaceholderModel response) {
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable th) {
                    th.printStackTrace();
                }

                @Override
                public void onNext(Object value) {
                    // Each emitted value is cast to PlaceholderModel before being forwarded.
                    onLoginResponse((PlaceholderModel) value);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects at least three entries, in the order size, x, y. setProgress fires
     * SeekBarHandler.onProgressChanged whenever a value changes, so this moves the model as well
     * as updating the labels.
     */
    private void updateSeekBarProgress(int[] progress) {
        this.seekBarSize.setProgress(progress[0]);
        this.seekBarX.setProgress(progress[1]);
        this.seekBarY.setProgress(progress[2]);
        this.seekBarSizeValue.setText(String.valueOf(progress[0]));
        this.seekBarXValue.setText(String.valueOf(progress[1]));
        this.seekBarYValue.setText(String.valueOf(progress[2]));
    }

    /**
     * Menu positions are fixed by the adapter: MenuItemClickHandler switches on position and
     * setTitle targets items 4 and 10, so reordering the adapter's items must be matched in both
     * places.
     */
    private void initSideMenuList() {
        SideMenuAdapter sideMenuAdapter = new SideMenuAdapter(this.appContext);
        this.sideMenuList = (ListView) findViewById(R.id.side_menu);
        this.sideMenuList.setAdapter(sideMenuAdapter);
        this.sideMenuList.setOnItemClickListener(new MenuItemClickHandler());
        this.sideMenuList.setCacheColorHint(getResources().getColor(R.color.core_pink_light_a50));
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerLayout.setDrawerListener(new DrawerHandler());
        // A scrim colour of 0 is fully transparent, so the model is not shaded while the drawer is
        // open.
        this.drawerLayout.setScrimColor(0);
    }

    private void initAdjustParam() {
        // Converts model 0's matrix to progress units: size = width×200, x = (1 + centerX/2)×500,
        // y = (1 + centerY/4)×750, truncated to int. Width 2.0, centerX 0 and centerY 0.4 give
        // 400, 500 and 825; the btnSetModelAdjust case inverts the same formulas.
        this.defaultAdjust = new int[]{(int) (this.modelManager.getModel(0).getModelMatrix().modelWidth * 200.0f), (int) ((1.0f + (this.modelManager.getModel(0).getModelMatrix().modelCenterX / 2.0f)) * 500.0f), (int) ((1.0f + (this.modelManager.getModel(0).getModelMatrix().modelCenterY / 4.0f)) * 750.0f)};
        updateSeekBarProgress(this.defaultAdjust);
        // The panel is centred 100 px above the bottom edge.
        this.adjustPopup.showAtLocation((View) findViewById(R.id.live2DLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
    }

    /**
     * Checks by class name whether the wallpaper service is running: if it is, the new model is
     * broadcast to it; if not, the system live wallpaper picker is opened.
     */
    private void initWallpaperModel() {
        if (ServiceUtil.isServiceRunning("com.dallalin.ralmevio.wallpaper.WallpaperService", this.appContext)) {
            setWallpaper();
        } else {
            initWallpaperService();
        }
    }

    /**
     * Stores the chosen model and background under the ws keys before the picker opens. Below API
     * 16 only the generic chooser intent is available; from API 16 the intent names the wallpaper
     * component. It returns with request code 0, the same as the permission screen, so
     * onActivityResult applies the same EXE_FAILED and isInited checks.
     */
    private void initWallpaperService() {
        AppConfig.putString("wsModelID", AppConfig.getModelId());
        AppConfig.putString("wsBgName", AppConfig.getBgName());
        ComponentName componentName = new ComponentName("com.dallalin.ralmevio", "com.dallalin.ralmevio.wallpaper.WallpaperService");
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        } else {
            intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
        }
        startActivityForResult(intent, 0);
    }

    /**
     * Saves the same ws keys and broadcasts action wsChangeModel with model and background extras;
     * the success toast appears right away, without waiting for any reply.
     */
    private void setWallpaper() {
        AppConfig.putString("wsModelID", AppConfig.getModelId());
        AppConfig.putString("wsBgName", AppConfig.getBgName());
        Intent intent = new Intent();
        intent.setAction("wsChangeModel");
        intent.putExtra("modelID", AppConfig.getModelId());
        intent.putExtra("bgName", AppConfig.getBgName());
        sendBroadcast(intent);
        Toast.makeText(getApplicationContext(), "更新壁纸成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds the camera view at index 0 of live2DLayout. init has already put live2DView at index 0,
     * so the camera view lands beneath the model, sized to the full DisplayUtil screen size.
     */
    private void initCameraViews() {
        BitmapSaver.init(this);
        BitmapSaver.setTag("Live2DMoePet");
        this.cameraView = new CameraView(this.appContext);
        this.shutterButton = (ImageButton) findViewById(R.id.btn_shutter);
        this.cameraFrontButton = (ImageButton) findViewById(R.id.btnCameraFront);
        this.live2DLayout.addView(this.cameraView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewGroup.LayoutParams layoutParams = this.cameraView.getLayoutParams();
        Point size = DisplayUtil.getSize(this);
        layoutParams.width = size.x;
        layoutParams.height = size.y;
        this.displayScale = DisplayUtil.getScale(this);
        this.cameraView.setLayoutParams(layoutParams);
        this.shutterButton.setOnClickListener(new ClickHandler());
        // The shutter is shown only while capturing.
        this.shutterButton.setVisibility(View.INVISIBLE);
        this.cameraFrontButton.setOnClickListener(new ClickHandler());
    }

    /**
     * Toggles capture mode. Starting hides the model's background so the preview shows through,
     * raises the shutter and facing buttons, swaps the camera icon and schedules the delayed open.
     * Stopping reverses the views, releases the camera and stores isFrontCamera.
     */
    private void doCameraStart() {
        if (!this.isCapturing) {
            this.isCapturing = true;
            this.live2DView.setBackgroundVisible(false);
            this.shutterButton.setVisibility(View.VISIBLE);
            this.shutterButton.bringToFront();
            this.cameraFrontButton.setVisibility(View.VISIBLE);
            this.cameraFrontButton.bringToFront();
            this.cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_finish));
            startCameraDelay();
            return;
        }
        this.isCapturing = false;
        this.live2DView.setBackgroundVisible(true);
        this.shutterButton.setVisibility(View.INVISIBLE);
        this.cameraFrontButton.setVisibility(View.INVISIBLE);
        this.cameraButton.setImageDrawable(getResources().getDrawable(R.drawable.camera));
        CameraManager.getInstance(this.appContext).release();
        AppConfig.putBoolean("isFrontCamera", Boolean.valueOf(this.isFrontCamera));
    }

    private void startCameraDelay() {
        // Each call takes a new ticket, and onPause also increments the counter. Example: two
        // quick calls take 1 and 2; after the wait the first sees 2 and returns, so only the
        // second opens the camera.
        final int request = ++this.cameraRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits half a second off the main thread before opening the camera.
                    // onCameraOpened then starts the preview using displayScale.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A pause, a stop of capture or a later request in the meantime cancels this one.
                if (request != MainActivity.this.cameraRequest || !MainActivity.this.isCapturing) {
                    return;
                }
                // Rereading AppConfig here is what carries the facing toggle, because the stop
                // half of the facing button's restart saves isFrontCamera before this line runs.
                MainActivity.this.isFrontCamera = AppConfig.isFrontCamera();
                CameraManager.getInstance(MainActivity.this.appContext).open(MainActivity.this, MainActivity.this.isFrontCamera);
            }
        }).start();
    }

    private void initExtras() {
    }

    /**
     * Reached from menu item 10. The branches differ in the calls they make on tencentAuth and all
     * clear loginPending; the two that pass authListener get their data through its onLoginData,
     * which reloads profile and menu, while the last branch reloads them directly.
     */
    private void onLogin() {
        if (!tencentAuth.a()) {
            tencentAuth.a(this, "all", this.authListener);
            loginPending = false;
            return;
        }
        if (loginPending) {
            tencentAuth.a(this);
            tencentAuth.a(this, "all", this.authListener);
            loginPending = false;
            return;
        }
        tencentAuth.a(this);
        loadProfile();
        refreshMenu();
    }

    /**
     * When tencentAuth exists and its a() returns true, profile data is requested with the
     * listener below; otherwise the nickname is cleared and the nickname, avatar and user frame
     * are hidden. The listener posts the profile as message 0 to messageHandler, then fetches the
     * avatar on a new thread and posts it as message 1, so every view change happens on
     * messageHandler's thread.
     */
    final void loadProfile() {
        if (tencentAuth != null && tencentAuth.a()) {
            com.tencent.tauth.b_2 listener = new com.tencent.tauth.b_2() {
                @Override
                public void a(Object data) {
                    Message message = new Message();
                    message.obj = data;
                    message.what = 0;
                    MainActivity.this.messageHandler.sendMessage(message);
                    // Load the avatar off the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            Bitmap bitmap;
                            JSONObject profile = (JSONObject) data;
                            // The avatar is fetched only when the profile has figureurl; a
                            // JSONException posts a null bitmap, which leaves the avatar view
                            // empty.
                            if (profile.has("figureurl")) {
                                try {
                                    bitmap = DialogHelper.loadBitmap(profile.getString("figureurl_qq_2"));
                                } catch (JSONException unused) {
                                    bitmap = null;
                                }
                                Message message2 = new Message();
                                message2.obj = bitmap;
                                message2.what = 1;
                                MainActivity.this.messageHandler.sendMessage(message2);
                            }
                        }
                    }.start();
                }

                @Override
                public void a() {
                }

                @Override
                public void a(com.tencent.tauth.d error) {
                }
            };
            this.qqConnect = new com.tencent.connect.a_2(this, tencentAuth.c());
            this.qqConnect.a(listener);
            return;
        }
        this.nicknameView.setText("");
        this.nicknameView.setVisibility(View.GONE);
        this.avatarView.setVisibility(View.GONE);
        this.userFrame.setVisibility(View.GONE);
    }

    /**
     * Labels menu item 10 as log out when tencentAuth.a() is true and no login is pending, leaves
     * it unchanged while one is pending, and labels it as login when tencentAuth is null or a() is
     * false.
     */
    final void refreshMenu() {
        if (tencentAuth != null && tencentAuth.a()) {
            if (!loginPending) {
                ((SideMenuAdapter) this.sideMenuList.getAdapter()).setTitle(10, "退出登录");
                return;
            }
            return;
        }
        ((SideMenuAdapter) this.sideMenuList.getAdapter()).setTitle(10, "QQ登录");
    }

    /**
     * Shared handling for login callbacks: null data or an empty JSON object shows a failure
     * dialog, and any other response goes to onLoginData, which does nothing unless a subclass
     * overrides it.
     */
    class BaseLoginListener implements com.tencent.tauth.b_2 {
        @Override
        public void a() {
            // This callback dismisses the dialog and clears loginPending.
            DialogHelper.dismiss();
            if (MainActivity.loginPending) {
                MainActivity.loginPending = false;
            }
        }

        @Override
        public void a(com.tencent.tauth.d error) {
            // The error callback shows the error's c field in a message, then dismisses the
            // dialog.
            DialogHelper.showMessage(MainActivity.this, "onError: " + error.c);
            DialogHelper.dismiss();
        }

        BaseLoginListener() {
        }

        @Override
        public void a(Object data) {
            if (data == null) {
                DialogHelper.showError(MainActivity.this, "返回为空", "登录失败");
                return;
            }
            JSONObject response = (JSONObject) data;
            // data was already checked for null, so the length test is what catches an empty
            // object {}.
            if (response != null && response.length() == 0) {
                DialogHelper.showError(MainActivity.this, "返回为空", "登录失败");
            } else {
                onLoginData(response);
            }
        }

        protected void onLoginData(JSONObject response) {
        }
    }

    /**
     * Given to both login calls in onLogin and to the static call in onActivityResult; when data
     * arrives it stores the login, then refreshes the profile and the menu label.
     */
    com.tencent.tauth.b_2 authListener = new BaseLoginListener() {
        @Override
        protected void onLoginData(JSONObject response) {
            MainActivity.handleLoginResult(response);
            MainActivity.this.loadProfile();
            MainActivity.this.refreshMenu();
        }
    };
    /**
     * Created with the no-argument Handler constructor during field initialization, so it is bound
     * to the thread that constructs the activity. what 0 carries the profile JSON and what 1 the
     * avatar bitmap; other values are ignored.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                JSONObject profile = (JSONObject) message.obj;
                if (profile.has("nickname")) {
                    try {
                        MainActivity.this.userFrame.setVisibility(View.VISIBLE);
                        MainActivity.this.nicknameView.setVisibility(View.VISIBLE);
                        String nickname = profile.getString("nickname");
                        // Names longer than 12 characters are cut: a 15-character nickname shows
                        // its first 12 followed by an ellipsis.
                        if (nickname.length() > 12) {
                            nickname = nickname.substring(0, 12) + "...";
                        }
                        MainActivity.this.nicknameView.setText(nickname);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            }
            if (message.what == 1) {
                MainActivity.this.userFrame.setVisibility(View.VISIBLE);
                Bitmap bitmap = (Bitmap) message.obj;
                // The bitmap may be null when the avatar URL could not be read, which clears the
                // image.
                MainActivity.this.avatarView.setImageBitmap(bitmap);
                MainActivity.this.avatarView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Order matters: AppConfig and BackgroundRegistry load first because the database step, model
     * ID and background name all come from AppConfig; ModelManager needs the storage, stream
     * opener and renderer built just before it; live2DView must already be in live2DLayout before
     * initCameraViews inserts the camera view beneath it.
     */
    public void init() {
        AppConfig.init(this.appContext);
        BackgroundRegistry.load(this.appContext);
        StatService.setDebugOn(false);
        StatService.start(this);
        // The first-start flag is cleared only once the database opens, so a failed first start
        // repeats this on the next init.
        if (AppConfig.isFirstStart()) {
            initModelDatabase();
        }
        this.appStorage = new AppStorage(this.appContext);
        this.fileHelper = new StreamOpener(this.appContext);
        this.modelResources = new BackgroundRenderer(this.fileHelper);
        this.modelManager = new ModelManager(this.fileHelper, this.appStorage, this.modelResources);
        this.projectionMatrix = new L2DMatrix44();
        this.viewMatrix = new L2DViewMatrix();
        // The scale limits and the -2 to 2 screen rect bound how far the view matrix can zoom and
        // pan.
        this.viewMatrix.setMaxScale(2.0f);
        this.viewMatrix.setMinScale(0.8f);
        this.viewMatrix.setMaxScreenRect(-2.0f, 2.0f, -2.0f, 2.0f);
        this.pointTracker = new TouchHelper();
        this.targetPoint = new L2DTargetPoint();
        try {
            // getStringExtra returns null when the extra is absent, and the resulting
            // NullPointerException is swallowed, so a missing or empty extra keeps the stored
            // model ID.
            String modelId = getIntent().getStringExtra("modelID").toString();
            if (modelId.length() > 0) {
                AppConfig.setModelId(modelId);
                AppConfig.putString("appModelID", modelId);
            }
        } catch (Exception unused) {
        }
        // Loads whichever model ID AppConfig now holds, which is the intent's when one was given.
        this.modelManager.loadModel(AppConfig.getModelId());
        try {
            // The background extra follows the same rules as the model extra and is stored before
            // createView builds the model view.
            String bgName = getIntent().getStringExtra("bgName").toString();
            if (bgName.length() > 0) {
                AppConfig.setBgName(bgName);
                AppConfig.putString("appBgName", bgName);
            }
        } catch (Exception unused2) {
        }
        this.live2DView = this.modelManager.createView(this);
        this.live2DLayout = (FrameLayout) findViewById(R.id.live2DLayout);
        this.live2DLayout.addView(this.live2DView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initButtons();
        initAdjustPanel();
        initCameraViews();
        initSideMenuList();
        // Runs only while DebugFlags.autoCheckUpdate is set and the isAutoCheckUpdate preference
        // is true, the default when it is unset; the flag is then cleared, so a later init skips
        // the check unless something sets it again.
        if (DebugFlags.autoCheckUpdate && PreferenceManager.getDefaultSharedPreferences(this.appContext).getBoolean("isAutoCheckUpdate", true)) {
            this.updateChecker = new AppUpdater(this);
            this.updateChecker.checkForUpdate();
            DebugFlags.autoCheckUpdate = false;
        }
        // Assigned only here, so login and profile calls before init would find it null.
        tencentAuth = com.tencent.tauth.c_2.a("YOUR_QQ_APP_ID", this.appContext);
        this.nicknameView = (TextView) findViewById(R.id.user_nickname);
        this.avatarView = (ImageView) findViewById(R.id.user_avatar);
        this.userFrame = (LinearLayout) findViewById(R.id.user_frame);
        initExtras();
        ScreenUtil.init(this.appContext);
        // Set last, so onPause, onResume and onActivityResult treat the activity as ready only
        // once every view above exists.
        this.isInited = true;
    }

    /**
     * Creates the database directory if needed, opens the database through ModelDbHelper, inserts
     * the default model, clears the first-start flag and unpacks the bundled model/8.zip into the
     * model directory. If the database cannot be opened, only a toast is shown and isFirstStart
     * stays true, so the step runs again on the next init.
     */
    public void initModelDatabase() {
        SQLiteDatabase database = null;
        File file = new File(AppConfig.getDatabaseDir());
        if (!file.exists()) {
            file.mkdirs();
        } else {
            Toast.makeText(this.appContext, "数据文件夹已存在", Toast.LENGTH_SHORT).show();
        }
        ModelDbHelper modelDbHelper = new ModelDbHelper(this, AppConfig.getDatabasePath(), null, AppConfig.getDatabaseVersion());
        try {
            database = modelDbHelper.getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException unused) {
            Toast.makeText(this.appContext, "缺少存储权限，请手动开启", Toast.LENGTH_SHORT).show();
        }
        if (database != null) {
            modelDbHelper.insertDefaultModel(database);
            database.close();
            AppConfig.putBoolean("isFirstStart", false);
            // isFirstStart is already cleared at this point, so a failed extraction only shows a
            // toast and is not retried by later starts.
            if (!ZipUtils.extractAssetZip(this.appContext, "model/8.zip", AppConfig.getModelDir(), true)) {
                Toast.makeText(this.appContext, "模型解压失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both buttons get a ClickHandler, which routes every click by view id.
     */
    public void initButtons() {
        this.cameraButton = (ImageButton) findViewById(R.id.btnCamera);
        this.sideMenuButton = (ImageButton) findViewById(R.id.btnSideMenu);
        this.cameraButton.setOnClickListener(new ClickHandler());
        this.sideMenuButton.setOnClickListener(new ClickHandler());
    }

    /**
     * Builds the popup once; initAdjustParam fills and shows it. The popup is focusable and has a
     * background drawable, which lets a touch outside or the back key dismiss it; the interceptor
     * returns false, so touches go on to the popup's own views.
     */
    public void initAdjustPanel() {
        View seekView = LayoutInflater.from(this).inflate(R.layout.panel_seekbar, null);
        this.adjustPopup = new PopupWindow(seekView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.adjustPopup.setTouchable(true);
        this.adjustPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        this.adjustPopup.setBackgroundDrawable(new BitmapDrawable());
        this.seekBarPanel = (RelativeLayout) seekView.findViewById(R.id.seekBarPanel);
        this.seekBarSize = (SeekBar) seekView.findViewById(R.id.seekBarSize);
        this.seekBarX = (SeekBar) seekView.findViewById(R.id.seekBarX);
        this.seekBarY = (SeekBar) seekView.findViewById(R.id.seekBarY);
        this.seekBarSizeValue = (TextView) seekView.findViewById(R.id.seekBarSizeValue);
        this.seekBarXValue = (TextView) seekView.findViewById(R.id.seekBarXValue);
        this.seekBarYValue = (TextView) seekView.findViewById(R.id.seekBarYValue);
        // Each seek bar moves the model live through SeekBarHandler; only btnSetModelAdjust saves
        // the values.
        this.seekBarSize.setOnSeekBarChangeListener(new SeekBarHandler());
        this.seekBarX.setOnSeekBarChangeListener(new SeekBarHandler());
        this.seekBarY.setOnSeekBarChangeListener(new SeekBarHandler());
        ((Button) seekView.findViewById(R.id.btnSetModelAdjust)).setOnClickListener(new ClickHandler());
        ((Button) seekView.findViewById(R.id.btnResetModelAdjust)).setOnClickListener(new ClickHandler());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request codes 11101 and 10102 are forwarded together with authListener to
        // the static handler.
        if (requestCode == 11101 || requestCode == 10102) {
            com.tencent.tauth.c_2.a(requestCode, resultCode, data, this.authListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // This covers returning from the permission screen. EXE_FAILED ends the activity; anything
        // else runs init if it has not run yet.
        if (requestCode == 0 && resultCode == PermissionsActivity.EXE_FAILED) {
            finish();
        } else if (!this.isInited) {
            init();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The title must be removed before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_main);
        // The application context is kept for toasts, preferences, config and singletons
        // throughout the class.
        this.appContext = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.permissionChecker = new PermissionChecker(this.appContext);
            if (this.permissionChecker.lacksPermissions(requiredPermissions)) {
                // init is not called on this path; onActivityResult runs it when the permission
                // screen returns with anything but EXE_FAILED.
                PermissionsActivity.startForResult(this, 0, requiredPermissions);
            } else {
                init();
            }
        } else {
            init();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause before init, for example while the permission screen is up, skips this block
        // because modelManager is still null then.
        if (this.isInited) {
            StatService.onPause(this);
            this.modelManager.pause();
            // The camera is released on pause, and a pending open is cancelled, but isCapturing
            // stays set, so onResume reopens it after the usual delay.
            this.cameraRequest++;
            if (this.isCapturing) {
                CameraManager.getInstance(this.appContext).release();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isInited) {
            StatService.onResume(this);
            // Capture mode that survived a pause reopens the camera after the usual delay, then
            // the model resumes.
            if (this.isCapturing) {
                startCameraDelay();
            }
            this.modelManager.resume();
        }
    }

    /**
     * Each button gets its own instance; all of them route clicks by view id.
     */
    class ClickHandler implements View.OnClickListener {
        ClickHandler() {
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnCamera:
                    MainActivity.this.doCameraStart();
                    return;
                case R.id.btnCameraFront:
                    if (!MainActivity.this.isFrontCamera) {
                        MainActivity.this.isFrontCamera = true;
                        ToastUtil.show(MainActivity.this.appContext, MainActivity.this.appContext.getString(R.string.camera_front));
                    } else {
                        MainActivity.this.isFrontCamera = false;
                        ToastUtil.show(MainActivity.this.appContext, MainActivity.this.appContext.getString(R.string.camera_back));
                    }
                    // Restart the camera so the new facing takes effect.
                    MainActivity.this.doCameraStart();
                    MainActivity.this.doCameraStart();
                    return;
                case R.id.btnSetModelAdjust:
                    // Inverts initAdjustParam: progress 400, 500 and 825 give size 2.0, x (500/500
                    // − 1)×2 = 0.0 and y (825/750 − 1)×4 ≈ 0.4000001, which round4 turns into 0.4,
                    // so the saved string is 2.0_0.0_0.4.
                    float size = MainActivity.this.seekBarSize.getProgress() / 200.0f;
                    float x = ((MainActivity.this.seekBarX.getProgress() / 500.0f) - 1.0f) * 2.0f;
                    float y = ((MainActivity.this.seekBarY.getProgress() / 750.0f) - 1.0f) * 4.0f;
                    // This is the same "size_x_y" string and the same preference file that
                    // toggleTwoFingerMode writes, keyed by the current model name.
                    String param = MainActivity.this.round4(size) + "_" + MainActivity.this.round4(x) + "_" + MainActivity.this.round4(y);
                    SharedPreferences.Editor editor = MainActivity.this.appContext.getSharedPreferences("modelAdjust_" + MainActivity.this.modelManager.getCurrentModelName(), Context.MODE_PRIVATE).edit();
                    editor.putString("modelAdjustParam", param);
                    editor.commit();
                    MainActivity.this.adjustPopup.dismiss();
                    Toast.makeText(MainActivity.this.getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
                    return;
                case R.id.btnResetModelAdjust:
                    // Restoring the progress values also fires SeekBarHandler, so the model moves
                    // back to where it was when the panel opened.
                    MainActivity.this.updateSeekBarProgress(MainActivity.this.defaultAdjust);
                    return;
                case R.id.btnSideMenu:
                    // Opens the drawer from the right-hand edge.
                    MainActivity.this.drawerLayout.openDrawer(Gravity.RIGHT);
                    return;
                case R.id.btn_shutter:
                    DebugLog.logEvent("Take Picture");
                    // The picture itself is taken by the model view on request.
                    MainActivity.this.live2DView.requestCapture();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * fromUser is ignored, so drags and setProgress calls from updateSeekBarProgress are handled
     * alike; each change goes straight to ModelManager as raw progress and updates its label.
     */
    class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        SeekBarHandler() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekBarSize:
                    MainActivity.this.modelManager.setModelSize(progress);
                    MainActivity.this.seekBarSizeValue.setText(String.valueOf(progress));
                    return;
                case R.id.seekBarX:
                    MainActivity.this.modelManager.setModelX(progress);
                    MainActivity.this.seekBarXValue.setText(String.valueOf(progress));
                    return;
                case R.id.seekBarY:
                    MainActivity.this.modelManager.setModelY(progress);
                    MainActivity.this.seekBarYValue.setText(String.valueOf(progress));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Positions without a case, such as 2, 6 and 9, are still marked checked and close the drawer
     * like the others.
     */
    private class MenuItemClickHandler implements AdapterView.OnItemClickListener {
        private MenuItemClickHandler() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (position) {
                case 0:
                    MainActivity.this.startActivity(new Intent(MainActivity.this, UserActivity.class));
                    break;
                case 1:
                    MainActivity.this.startActivity(new Intent(MainActivity.this, ShopActivity.class));
                    break;
                case 3:
                    MainActivity.this.initWallpaperModel();
                    break;
                case 4:
                    MainActivity.this.toggleTwoFingerMode(view);
                    break;
                case 5:
                    MainActivity.this.initAdjustParam();
                    break;
                case 7:
                    MainActivity.this.startActivity(new Intent(MainActivity.this, PreferenceActivity.class));
                    break;
                case 8:
                    MainActivity.this.startActivity(new Intent(MainActivity.this, AboutActivity.class));
                    break;
                case 10:
                    MainActivity.this.onLogin();
                    break;
            }
            // Every click, handled or not, checks the item and closes the drawer after the action
            // starts.
            MainActivity.this.sideMenuList.setItemChecked(position, true);
            MainActivity.this.drawerLayout.closeDrawer(MainActivity.this.sideMenuList);
        }
    }

    private class DrawerHandler extends DrawerLayout.SimpleDrawerListener {
        @Override
        public void onDrawerClosed(View view) {
        }

        @Override
        public void onDrawerOpened(View view) {
        }

        private DrawerHandler() {
        }

        /**
         * On every slide step the menu list is raised above the model view and the model's touch
         * is ended, so a drag that opens the drawer stops steering the model.
         */
        @Override
        public void onDrawerSlide(View view, float slideOffset) {
            MainActivity.this.sideMenuList.bringToFront();
            MainActivity.this.live2DView.onTouchEnded();
        }
    }
}
