/*
 * Holds a process-wide list of API keys, lazily seeded with a single key from string resources,
 * and hands one out on request. A key set through setSelectedKey always wins; otherwise one is
 * drawn at random from the list. removeKey drops a key and clears the selection, so the next
 * getKey draws again.
 */
package com.renlario.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

public class ApiKeyPool
{
    private static ArrayList<String> keys;
    private static String selectedKey;

    static String getKey(Context context)
    {
        try
        {
            ensureLoaded(context);

            if (selectedKey != null)
                return selectedKey;

            int count = keys.size();
            if (count == 0)
                return null;

            return keys.get(randomInt(0, count - 1));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requires the list to have been loaded first by ensureLoaded, addKey or getKey, because keys
     * is null until then.
     */
    static void removeKey(String key)
    {
        if (keys.contains(key))
            keys.remove(key);
        selectedKey = null;
    }

    static void addKey(Context context, String key)
    {
        ensureLoaded(context);
        if (!keys.contains(key))
            keys.add(key);
    }

    static void setSelectedKey(String key)
    {
        selectedKey = key;
    }

    private static Random random = new Random();

    private static int randomInt(int min, int max)
    {
        // Both bounds are inclusive: getKey's (0, 2) for three keys gives range 3, and nextInt(3)
        // returns 0, 1 or 2.
        int range = max - min + 1;
        return random.nextInt(range) + min;
    }

    public static boolean isEmpty()
    {
        return keys == null || keys.size() == 0;
    }

    public static void ensureLoaded(Context context)
    {
        if (keys == null)
        {
            keys = new ArrayList<>();
            keys.add(ResourceHelper.getString(context, R.string.yt_api_key_3_enc));
        }
    }
}
