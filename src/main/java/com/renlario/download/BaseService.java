/*
 * Abstract service that both player services extend, so a client or test can stop playback or seek
 * either one through a single type.
 */
package com.renlario.download;

import android.app.Service;

/**
 * What a bound client asks of either player service.
 */
public abstract class BaseService extends Service {
    public abstract void stopPlayback();

    public abstract void seekToPercent(int percent);
}
