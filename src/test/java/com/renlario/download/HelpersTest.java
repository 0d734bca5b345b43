/*
 * Exercises ApiKeyPool's key choice, an AesCipher round trip and TypefaceCache reuse. No reset
 * runs between these tests, so each test removes the keys it adds.
 */
package com.renlario.download;

import android.app.Application;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** ApiKeyPool, AesCipher and TypefaceCache, which the app's screens call. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void apiKeyPoolGivesTheSelectedKeyElseALoadedOne() {
        // With no key selected, the pool returns the yt_api_key_3_enc resource text as loaded.
        String loaded = TestSupport.text(R.string.yt_api_key_3_enc);
        assertEquals(loaded, ApiKeyPool.getKey(context));

        // A selected key wins until it is removed, after which the loaded one comes back.
        ApiKeyPool.setSelectedKey("chosen");
        assertEquals("chosen", ApiKeyPool.getKey(context));
        ApiKeyPool.removeKey("chosen");
        assertEquals(loaded, ApiKeyPool.getKey(context));

        ApiKeyPool.addKey(context, "second");
        Set<String> seen = new HashSet<>();
        // With a second key added, 200 calls are expected to return both keys, so getKey varies
        // among the loaded keys.
        for (int i = 0; i < 200; i++)
            seen.add(ApiKeyPool.getKey(context));
        assertEquals(2, seen.size());
        ApiKeyPool.removeKey("second");
    }

    @Test
    public void aesCipherDecryptsWhatItEncrypts() throws Exception {
        AesCipher cipher = new AesCipher();
        // encrypt gives bytes shown as hex, and decrypt takes hex and gives UTF-8 bytes, so
        // non-ASCII text must survive the round trip.
        String hex = AesCipher.toHex(cipher.encrypt("héllo, world"));
        assertEquals("héllo, world", new String(cipher.decrypt(hex), "UTF-8"));
        // Odd-length hex is rejected with null.
        assertNull(AesCipher.fromHex("a"));
        try {
            // Encrypting an empty text is expected to throw.
            cipher.encrypt("");
            fail("an empty text was encrypted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void typefaceCacheLoadsAnAssetOnce() {
        Typeface typeface = TypefaceCache.getTypeface(context, "DejaVuSans.ttf");
        assertNotNull(typeface);
        // The second lookup returns the same instance, and a missing asset returns null rather
        // than throwing.
        assertSame(typeface, TypefaceCache.getTypeface(context, "DejaVuSans.ttf"));
        assertNull(TypefaceCache.getTypeface(context, "missing.ttf"));
    }
}
