/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a.e;

/** The extractors; MediaPlayer picks its own. */
public class c_2 {
}
