/*
 * Robolectric tests of signing in from the side menu's last row, index 10, on a screen only 200 dp
 * tall, so the menu has to scroll and recycle its row views. signIn clicks that row and expects an
 * activity started for result with request code 11101, and the tests feed a response back through
 * receiveResult. A complete response with a profile makes the server record the token and the
 * avatar load from the local pet server; an empty JSON object brings up an error dialog and no
 * session. menuTitle reads row 10's label, which switches between its signed-in and signed-out
 * forms.
 */
package com.dallalin.ralmevio.activity;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmevio.live2d.R;
import com.tencent.tauth.c_2;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h200dp")
public class QqLoginTest {

    /** The sign-in row's title, the short menu scrolled down to it and back, recycling its rows. */
    private static String menuTitle(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.side_menu);
        // Thirty scrolls of 40 px bring the last row into view; its child index is 10 minus the
        // first visible position.
        for (int i = 0; i < 30; i++) {
            menu.scrollListBy(40);
        }
        String title = ((TextView) menu.getChildAt(10 - menu.getFirstVisiblePosition())
                .findViewById(R.id.side_menu_title)).getText().toString();
        // Scrolling back rebuilds the recycled top rows for the checks that follow.
        for (int i = 0; i < 30; i++) {
            menu.scrollListBy(-40);
        }
        return title;
    }

    private static Intent signIn(MainActivity activity) {
        ((ListView) activity.findViewById(R.id.side_menu)).performItemClick(null, 10, 0);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11101, asked.requestCode);
        return asked.intent;
    }

    @Test
    public void signInShowsTheProfileAndSignOutClearsIt() throws Exception {
        // The avatar is placed in the server folder, which is served under files/, the address the
        // profile gives as figureurl_qq_2.
        Files.write(new File(serverFolder(), "avatar.png").toPath(), assets("bg/sky_bg_preview.png").readAllBytes());
        MainActivity activity = startMain(new Intent());
        Intent asked = signIn(activity);
        // The profile is set before the result is delivered; its 13-character nickname is expected
        // cut to its first 12 characters followed by three dots.
        MainActivity.tencentAuth.setProfile(new JSONObject().put("nickname", "一二三四五六七八九十壹贰叁")
                .put("figureurl", "x").put("figureurl_qq_2", server().getBase() + "files/avatar.png"));
        JSONObject answer = new JSONObject().put("access_token", "T0K").put("expires_in", "7776000").put("openid", "OPEN");
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(c_2.KEY_RESPONSE, answer.toString()));
        assertTrue(MainActivity.tencentAuth.a());
        java.util.List<String> logins = server().logins;
        // Waits until the server has logged the token and the avatar image has been set on the
        // view.
        waitFor(() -> logins.contains("T0K") && ((ImageView) activity.findViewById(R.id.user_avatar)).getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_frame).getVisibility());
        assertEquals("一二三四五六七八九十壹贰...", ((TextView) activity.findViewById(R.id.user_nickname)).getText().toString());
        assertEquals("退出登录", menuTitle(activity));

        ((ListView) activity.findViewById(R.id.side_menu)).performItemClick(null, 10, 0);
        assertFalse(MainActivity.tencentAuth.a());
        assertEquals(View.GONE, activity.findViewById(R.id.user_frame).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.user_nickname)).getText().toString());
        assertEquals("QQ登录", menuTitle(activity));
    }

    @Test
    public void anEmptyAnswerIsAnErrorAndNoSession() throws Exception {
        MainActivity activity = startMain(new Intent());
        Intent asked = signIn(activity);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(c_2.KEY_RESPONSE, "{}"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录失败", shadowOf(error).getTitle().toString());
        assertEquals("返回为空", shadowOf(error).getMessage().toString());
        assertFalse(MainActivity.tencentAuth.a());
        assertEquals("QQ登录", menuTitle(activity));
    }
}
