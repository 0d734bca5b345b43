/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a.k;

/** The bandwidth meter; MediaPlayer measures its own. */
public class k {
}
