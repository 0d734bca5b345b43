/*
 * Turns a downloaded file into a content uri under the app's FileProvider authority, and marks an
 * intent so that the receiving app may read that uri.
 */
package com.renlario.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Content uris for downloaded files, served by the FileProvider declared in the manifest.
 */
public class FileUris {
    /**
     * The authority is the package name plus .fileprovider and must match the manifest's provider,
     * otherwise getUriForFile throws IllegalArgumentException.
     */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void addPermissions(Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
