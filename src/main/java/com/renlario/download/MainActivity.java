/*
 * Activity that tells the services where downloads go: the standard Downloads folder under the
 * external storage root.
 */
package com.renlario.download;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's screens are not part of this project; this holds what the services ask of it.
 */
public class MainActivity extends Activity {
    /**
     * The folder downloads are saved in, or null when external storage is not mounted.
     */
    public static File getDownloadDirectory(Context context) {
        // The context is never consulted and the folder is not created here. The download service
        // treats a null result as a lack of space.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }
}
