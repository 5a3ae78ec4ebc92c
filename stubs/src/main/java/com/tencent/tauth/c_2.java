package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK (a sign-in service, not rebuilt here). There is no session until
 * a token with its lifetime and an openid are set. The sign-in starts an activity for request
 * code 11101; the result handed back to a(requestCode, resultCode, data, listener) carries the
 * answer as JSON text under "key_response". The profile is what the host (or a test) set with
 * setProfile, and nothing until then.
 */
public class c_2 {
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String KEY_RESPONSE = "key_response";
    public static final int REQUEST_LOGIN = 11101;

    private final String appId;
    private String token;
    private long expiresAt;
    private String openId;
    private JSONObject profile;

    private c_2(String appId) {
        this.appId = appId;
    }

    public static c_2 a(String appId, Context context) {
        return new c_2(appId);
    }

    /** Whether a session is held: a token that has not expired, and an openid. */
    public boolean a() {
        return token != null && openId != null && System.currentTimeMillis() < expiresAt;
    }

    /** Starts the sign-in; its result comes back through the activity's onActivityResult. */
    public void a(Activity activity, String scope, b_2 listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("appid", appId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    /** Signs out. */
    public void a(Activity activity) {
        token = null;
        openId = null;
        expiresAt = 0;
    }

    /** Sets the token and its lifetime in seconds. */
    public void a(String accessToken, String expiresIn) {
        token = accessToken;
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public void a(String openId) {
        this.openId = openId;
    }

    /** The session, for the profile call. */
    public c_2 c() {
        return this;
    }

    public void setProfile(JSONObject profile) {
        this.profile = profile;
    }

    public JSONObject getProfile() {
        return a() ? profile : null;
    }

    public static boolean a(int requestCode, int resultCode, Intent data, b_2 listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != 10102) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.a();
            return true;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.a((Object) null);
            return true;
        }
        try {
            listener.a(new JSONObject(response));
        } catch (JSONException e) {
            listener.a(new d(-4, "bad response", e.getMessage()));
        }
        return true;
    }
}
