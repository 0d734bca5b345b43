/*
 * Stand-in (stubs/) for a class of the player library that ServicePlayCustom names under short
 * names; no registry serves that library. Only what ServicePlayCustom uses.
 */
package com.google.android.a;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player, handing on to android.media.MediaPlayer. Listeners get state 2 while a source
 * prepares, 3 when it is ready, 4 at its end, and an f_2 on an error.
 */
public class ac {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<v.a_2> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private boolean prepared;
    private int bufferedPercentage;

    ac(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady)
                mp.start();
            stateChanged(3);
        });
        mediaPlayer.setOnCompletionListener(mp -> stateChanged(4));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercentage = percent);
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            failed(new f_2("MediaPlayer error " + what + ", " + extra));
            return true;
        });
    }

    private void stateChanged(int state) {
        for (v.a_2 listener : listeners)
            listener.a(playWhenReady, state);
    }

    private void failed(f_2 error) {
        for (v.a_2 listener : listeners)
            listener.a(error);
    }

    public void a(v.a_2 listener) {
        listeners.add(listener);
    }

    /**
     * Unlike the library's player, which tells its listeners when playWhenReady changes, this stub
     * only stores the flag and starts or pauses MediaPlayer, calling no listener; before
     * preparation the flag is just kept for the prepared callback to act on.
     */
    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared && playWhenReady)
            mediaPlayer.start();
        else if (prepared)
            mediaPlayer.pause();
    }

    public boolean a() {
        return playWhenReady;
    }

    public void a(com.google.android.a.h.e mediaSource) {
        try {
            c();
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", mediaSource.userAgent);
            mediaPlayer.setDataSource(context, mediaSource.uri, headers);
            stateChanged(2);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            failed(new f_2(e.toString()));
        }
    }

    public void c() {
        mediaPlayer.reset();
        prepared = false;
    }

    public void b() {
        mediaPlayer.release();
        prepared = false;
    }

    public long e() {
        return mediaPlayer.getDuration();
    }

    public long f() {
        return mediaPlayer.getCurrentPosition();
    }

    public int h() {
        return bufferedPercentage;
    }

    public void a(long positionMs) {
        mediaPlayer.seekTo((int) positionMs);
    }
}
