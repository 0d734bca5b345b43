/*
 * Constructing the object starts the scan at once; with null MIME types and a null callback, the
 * scanner infers the type and nothing reports completion.
 */
package com.renlario.download;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner add a downloaded file to the media library.
 */
public class MediaScanner {
    public MediaScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
