/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a.h;

import android.net.Uri;

/** A media source: what to play and the user agent to fetch it with. */
public class e {
    public final Uri uri;
    public final String userAgent;

    e(Uri uri, String userAgent) {
        this.uri = uri;
        this.userAgent = userAgent;
    }

    /** Builds sources from a data source factory. */
    public static class a_2 {
        private final com.google.android.a.k.m dataSourceFactory;

        public a_2(com.google.android.a.k.m dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public a_2 a(com.google.android.a.e.c_2 extractorsFactory) {
            return this;
        }

        public e a(Uri uri) {
            return new e(uri, dataSourceFactory.userAgent);
        }
    }
}
