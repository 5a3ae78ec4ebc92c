package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's listener: a(Object) with the answer, a() when cancelled,
 * a(d) on an error.
 */
public interface b_2 {
    void a(Object data);

    void a();

    void a(d error);
}
