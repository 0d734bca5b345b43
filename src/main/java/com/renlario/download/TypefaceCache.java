/*
 * Loads typefaces from app assets once per asset path and reuses them across the process.
 */
package com.renlario.download;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache
{
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(Context context, String assetPath)
    {
        // Locking the whole check-then-put keeps two threads from loading the same asset twice.
        synchronized (cache)
        {
            if (!cache.containsKey(assetPath))
            {
                try
                {
                    cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
                }
                catch (Exception e)
                {
                    // A failed load is not cached, so the next call for that path tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
