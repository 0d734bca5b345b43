/*
 * Thin wrappers over resource lookup; getString throws Resources.NotFoundException for an unknown
 * id.
 */
package com.renlario.download;

import android.content.Context;

public class ResourceHelper {
    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    public static String emptyString() {
        return "";
    }
}
