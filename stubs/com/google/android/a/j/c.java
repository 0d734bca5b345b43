/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a.j;

/** The track selector; MediaPlayer selects its own tracks. */
public class c {
    public c(a_2.a_3 trackSelectionFactory) {
    }
}
