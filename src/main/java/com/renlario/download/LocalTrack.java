/*
 * Serializable title, file path and video id of a saved file, passed to the player services as the
 * trackfile intent extra.
 */
package com.renlario.download;

import java.io.Serializable;

/**
 * A downloaded file, as DownloadDatabase lists it.
 */
public class LocalTrack implements Serializable {
    public String title;
    public String path;
    public String videoId;

    public LocalTrack(String title, String path, String videoId) {
        this.title = title;
        this.path = path;
        this.videoId = videoId;
    }
}
