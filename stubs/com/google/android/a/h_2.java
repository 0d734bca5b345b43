/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a;

import android.content.Context;

/** Makes players. */
public class h_2 {
    public static ac a(Context context, com.google.android.a.j.c trackSelector) {
        return new ac(context);
    }
}
