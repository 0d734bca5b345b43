/*
 * Serializable record of one track that travels as an intent extra to the download and player
 * services, which read its public fields and write some of them back.
 */
package com.renlario.download;

import java.io.File;
import java.io.Serializable;

/**
 * A track as the services receive it in the track extra. The download service writes back
 * engineId, retryCount and the two statuses (2 after a retry or cancel, 7 after a failure).
 */
public class DownloadTrack implements Serializable {
    /** The mp3Status of a track whose audio has been downloaded. */
    public static final int STATUS_DOWNLOADED = 1;

    public int id;
    public int notificationId;
    public int engineId;
    public int retryCount;
    public int mp3Status;
    public int videoStatus;
    /** 3: the track has its own local file, localFile. */
    public int type;
    public String title;
    public String url;
    public String trackId;
    public String videoId;
    public String thumbnailUrl;
    public File localFile;

    /**
     * Looks only at mp3Status, so a track whose video alone is downloaded still answers false.
     */
    public boolean isDownloaded() {
        return mp3Status == STATUS_DOWNLOADED;
    }
}
