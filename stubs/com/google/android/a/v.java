/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a;

/** The player's listener interface, a_2. */
public interface v {
    interface a_2 {
        void a(ad timeline, Object manifest, int reason);

        void a(com.google.android.a.h.o trackGroups, com.google.android.a.j.g trackSelections);

        void a(boolean playWhenReady, int playbackState);

        void b(int repeatMode);

        void a(boolean shuffleModeEnabled);

        void a(f_2 error);

        void a(u parameters);

        void b();
    }
}
