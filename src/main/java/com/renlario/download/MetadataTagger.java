/*
 * Rewrites a downloaded mp3's ID3v2 tag: writeTags reads the file, keeps any existing ID3v2 tag or
 * makes a v2.4 one, and sets the title and a fetched cover as the flags allow. It then saves to a
 * side file and swaps that in under the original name.
 */
package com.renlario.download;

import android.content.Context;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Writes the ID3v2 title and, when asked, the track's thumbnail into a downloaded mp3. The file
 * keeps its name.
 */
public class MetadataTagger {
    private DownloadTrack track;
    private File file;
    private boolean wantThumbnail;
    private boolean wantMetadata;

    public MetadataTagger(DownloadTrack track, File file, Context context, boolean wantThumbnail, boolean wantMetadata) {
        this.track = track;
        this.file = file;
        this.wantThumbnail = wantThumbnail;
        this.wantMetadata = wantMetadata;
    }

    public void writeTags() throws Exception {
        // The cover is fetched only when it is asked for and a thumbnail url exists; when neither
        // this nor wantMetadata holds, the file is left untouched.
        boolean withThumbnail = wantThumbnail && track.thumbnailUrl != null;
        if (!wantMetadata && !withThumbnail)
            return;
        Mp3File mp3 = new Mp3File(file);
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        if (wantMetadata)
            tag.setTitle(track.title);
        if (withThumbnail) {
            HttpURLConnection connection = (HttpURLConnection) new URL(track.thumbnailUrl).openConnection();
            try {
                // The picture's MIME type is taken as sent in the response's Content-Type header.
                tag.setAlbumImage(HttpHelper.readAll(connection.getInputStream()), connection.getContentType());
            } finally {
                connection.disconnect();
            }
        }
        mp3.setId3v2Tag(tag);
        // Saves to name.mp3.tag next to the original, then deletes the original and renames the
        // copy over it. A failure in either step throws with the side file's path.
        File tagged = new File(file.getPath() + ".tag");
        mp3.save(tagged.getPath());
        if (!file.delete() || !tagged.renameTo(file))
            throw new IOException(tagged.getPath());
    }
}
