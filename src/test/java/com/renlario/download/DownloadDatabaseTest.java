/*
 * Checks DownloadDatabase record keeping on Robolectric's application context: records are keyed
 * by video id and type, listed per type and deleted one at a time.
 */
package com.renlario.download;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void recordsAreFoundByVideoIdAndTypeAndDeleted() {
        DownloadDatabase db = DownloadDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insertDownload("a", "/music/A.mp3", "A", 0);
        db.insertDownload("b", "/music/B.mp3", "B", 0);
        // The same video id with type 1 is a separate record from the type 0 one.
        db.insertDownload("a", "/music/A.avi", "A", 1);

        assertTrue(db.exists("a", 0));
        assertFalse(db.exists("b", 1));
        assertEquals("/music/A.avi", db.findPath("a", 1));
        assertNull(db.findPath("b", 1));
        List<LocalTrack> audio = db.getTracks(0);
        assertEquals(2, audio.size());
        // B, inserted later, is expected first, so this also pins the listing order.
        assertEquals("B", audio.get(0).title);
        assertEquals("/music/A.mp3", audio.get(1).path);
        assertEquals("a", audio.get(1).videoId);

        assertTrue(db.deleteEntry("a", 0));
        assertFalse(db.exists("a", 0));
        // Deletion removes only the record with the matching type.
        assertTrue(db.exists("a", 1));
    }
}
