package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.b_2;
import com.tencent.tauth.c_2;
import com.tencent.tauth.d;

/**
 * Stand-in for the QQ sign-in SDK's profile call: it answers with the profile set on the session,
 * or with an error while there is none to give.
 */
public class a_2 {
    private final c_2 session;

    public a_2(Context context, c_2 session) {
        this.session = session;
    }

    public void a(b_2 listener) {
        if (session.getProfile() == null) {
            listener.a(new d(-1, "no profile", "no profile for this session"));
        } else {
            listener.a(session.getProfile());
        }
    }
}
