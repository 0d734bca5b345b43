/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a.k;

import android.content.Context;

/** Where sources are read from: here only the user agent for http. */
public class m {
    public final String userAgent;

    public m(Context context, String userAgent, Object transferListener) {
        this.userAgent = userAgent;
    }
}
