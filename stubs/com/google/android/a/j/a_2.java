/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a.j;

/** Track selection; MediaPlayer selects its own tracks. */
public class a_2 {
    public static class a_3 {
        public a_3(com.google.android.a.k.k bandwidthMeter) {
        }
    }
}
