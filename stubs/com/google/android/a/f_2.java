/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a;

/** A playback error. */
public class f_2 extends Exception {
    public f_2(String message) {
        super(message);
    }
}
