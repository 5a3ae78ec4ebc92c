package com.dallalin.ralmevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.dallalin.ralmevio.activity.MainActivity;
import com.dallalin.ralmevio.activity.PermissionsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import petserver.PetServer;

/**
 * Starts the app in Robolectric, the host here, as a person on a phone would: the launcher
 * activity, the permission screen with every permission granted, then the pet. The pet server
 * replacement serves stubs/server/samples on 127.0.0.1. The screen it reaches is saved as
 * target/screen.png. Run by README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        PetServer server = new PetServer(new File("stubs/server/samples"), 0);
        System.setProperty("ralmevio.api", server.getBase() + "pet/api/");
        System.setProperty("ralmevio.update", server.getUpdateUrl());
        System.out.println("pet server replacement at " + server.getBase());

        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(main.get()).getNextStartedActivity();
        if (asked != null && asked.getComponent().getClassName().equals(PermissionsActivity.class.getName())) {
            PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
            String[] permissions = asked.getStringArrayExtra("com.dallalin.ralmevio.permission.extra_permission");
            shadowOf(app).grantPermissions(permissions);
            screen.onRequestPermissionsResult(0, permissions, new int[permissions.length]);
            shadowOf(main.get()).receiveResult(asked, shadowOf(screen).getResultCode(), null);
        }
        // The GL thread does not run here: one frame is driven by hand.
        GLSurfaceView.Renderer renderer = TestSupport.field(TestSupport.field(main.get(), "live2DView"), "renderer");
        renderer.onSurfaceCreated(TestSupport.gl(), null);
        renderer.onSurfaceChanged(TestSupport.gl(), 1080, 1920);
        renderer.onDrawFrame(TestSupport.gl());
        Thread.sleep(1000);
        TestSupport.idle();

        View decor = main.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/screen.png");
        server.stop();
    }
}
