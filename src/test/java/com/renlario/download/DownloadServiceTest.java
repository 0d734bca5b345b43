/*
 * Drives ServiceDownloadCustom under Robolectric against a loopback HttpServer that serves a fake
 * mp3, a thumbnail, a 999-byte body and a body that stalls after its first part. Each test builds
 * a track intent, starts the service and reads results from TestSupport.Results in arrival order:
 * first the start code, then progress, then a file, retry, cancel or failure result. It then
 * checks the saved file, its tags, the media scanner, DownloadDatabase, the notifications and
 * whether the service stopped itself. The release latch is the only state that the server threads
 * and the test share.
 */
package com.renlario.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.renlario.download.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final TestSupport.Results results = new TestSupport.Results();
    /**
     * Served as thumb.jpg and expected back byte for byte as the tag's album image.
     */
    private static final byte[] THUMBNAIL = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
    /**
     * Counted down once, by a test or by tearDown, after which no stalled handler waits any more.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /** A short MPEG-1 layer III body: silent 128 kbit/s, 44.1 kHz frames of 417 bytes. */
    static byte[] mp3() {
        // 20 frames make 8340 bytes; only the three header bytes at offsets 0, 417, ..., 7923 are
        // set, and the rest stay zero.
        byte[] body = new byte[417 * 20];
        for (int i = 0; i < body.length; i += 417) {
            body[i] = (byte) 0xFF;
            body[i + 1] = (byte) 0xFB;
            body[i + 2] = (byte) 0x90;
        }
        return body;
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] body = mp3();
        // Port 0 lets the system pick a free port, and base records the actual one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> send(exchange, body, body.length));
        server.createContext("/thumb.jpg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(exchange, THUMBNAIL, THUMBNAIL.length);
        });
        // A complete 999-byte response of zeros, which the service is expected to reject and
        // retry, as aShortBodyIsRetriedThenFailsAtTheRetryLimit checks.
        server.createContext("/short", exchange -> send(exchange, new byte[999], 999));
        // Sends a first part, then holds the rest until the test releases it.
        server.createContext("/slow", exchange -> send(exchange, body, 2000));
        // A pooled executor keeps a held /slow handler from blocking the requests of another
        // download in the same test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void send(HttpExchange exchange, byte[] body, int first) throws IOException {
        // The header always announces the full length, so the client keeps waiting for the rest
        // while the handler is held.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body, 0, first);
        // Flushing lets the client read and report the first part before the stall.
        os.flush();
        try {
            if (first < body.length)
                release.await();
            os.write(body, first, body.length - first);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
        exchange.close();
    }

    @After
    public void tearDown() throws Exception {
        // The latch opens before stop, so any handler still waiting can finish and its executor
        // thread can end.
        release.countDown();
        server.stop(0);
        TestSupport.resetStatics();
    }

    private Intent intent(String title, String path, int downloadType) {
        DownloadTrack track = new DownloadTrack();
        track.title = title;
        track.url = base + path;
        // trackId doubles as videoId, so database checks and stop requests use the title plus -id,
        // e.g. Song-id.
        track.trackId = title + "-id";
        track.videoId = track.trackId;
        // Notification 5 is the one the audio test opens and the id that retry results report
        // back.
        track.notificationId = 5;
        return new Intent(context, ServiceDownloadCustom.class)
                .putExtra(text(R.string.intent_extra_track), track)
                .putExtra(text(R.string.intent_extra_download_type), downloadType)
                .putExtra(text(R.string.intent_extra_engine_id), 2)
                .putExtra(text(R.string.intent_extra_receiver), results);
    }

    private ServiceController<ServiceDownloadCustom> start(Intent intent) {
        // Start id 1; later commands in a test pass 2 so that the stop id can be checked.
        return Robolectric.buildService(ServiceDownloadCustom.class, intent).create().startCommand(0, 1);
    }

    /** Reads the progress results up to the one with the file, then waits for the worker's end. */
    private File finished(ServiceController<ServiceDownloadCustom> service) throws Exception {
        // The first result must carry 8366; every later one must carry 8344 with progress that
        // never goes down, until one also holds the file.
        assertEquals(8366, results.next().getInt("code"));
        int last = -1;
        Bundle result;
        do {
            result = results.next();
            assertEquals(8344, result.getInt("code"));
            assertTrue(result.getInt(text(R.string.handler_progress)) >= last);
            last = result.getInt(text(R.string.handler_progress));
        } while (!result.containsKey(text(R.string.handler_file)));
        // The last progress, the one sent with the file, must be 100.
        assertEquals(100, last);
        awaitStopped(service);
        return (File) result.getSerializable(text(R.string.handler_file));
    }

    private void awaitStopped(ServiceController<ServiceDownloadCustom> service) throws InterruptedException {
        // Polls every 50 ms at most 200 times, so about 10 s pass before the check fails.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++)
            Thread.sleep(50);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void audioIsSavedTaggedScannedRecordedAndOpened() throws Exception {
        // Turns on the thumbnail setting synchronously before the start, so the tagger also
        // fetches thumb.jpg.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(text(R.string.settings_thumb_key), true).commit();
        Intent intent = intent("Song", "/track.mp3", 0);
        ((DownloadTrack) intent.getSerializableExtra(text(R.string.intent_extra_track))).thumbnailUrl = base + "/thumb.jpg";
        File file = finished(start(intent));

        // Audio is named after the title with .mp3, in the download folder.
        assertEquals(new File(MainActivity.getDownloadDirectory(context), "Song.mp3"), file);
        assertEquals("Song", new Mp3File(file).getId3v2Tag().getTitle());
        assertArrayEquals(THUMBNAIL, new Mp3File(file).getId3v2Tag().getAlbumImage());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        assertEquals(file.getAbsolutePath(), DownloadDatabase.getInstance(context).findPath("Song-id", 0));
        // Notification 5's pending intent must hold an ACTION_VIEW intent whose data is the file's
        // FileProvider uri.
        Intent open = shadowOf(shadowOf(notifications()).getNotification(5).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(FileUris.getUri(context, file), open.getData());
    }

    @Test
    public void videoKeepsItsExtensionTakesAFreeNameAndIsNotTagged() throws Exception {
        // Both runs fetch the same mp3 but ask for video; the second run finds the first file
        // already in place.
        File first = finished(start(intent("Clip", "/track.mp3", 1)));
        File second = finished(start(intent("Clip", "/track.mp3", 1)));

        File folder = MainActivity.getDownloadDirectory(context);
        assertEquals(new File(folder, "Clip.avi"), first);
        // A taken name gets (1) before the extension.
        assertEquals(new File(folder, "Clip(1).avi"), second);
        // Video files are not tagged, even though the served bytes are mp3 frames.
        assertFalse(new Mp3File(first).hasId3v2Tag());
        // The video run is expected under notification id 1005, not under the track's 5.
        assertNotNull(shadowOf(notifications()).getNotification(1005));
        assertNull(shadowOf(notifications()).getNotification(5));
        // The record for Clip-id with type 1 points at the later file.
        assertEquals(second.getAbsolutePath(), DownloadDatabase.getInstance(context).findPath("Clip-id", 1));
    }

    @Test
    public void cancelInterruptsTheDownloadAndDeletesThePartialFile() throws Exception {
        ServiceController<ServiceDownloadCustom> service = start(intent("Slow", "/slow", 0));
        // The first progress result comes from the 2000 bytes sent before the stall.
        assertEquals(8366, results.next().getInt("code"));
        assertEquals(8344, results.next().getInt("code"));

        // A stop request names the trackId and the download type.
        Intent stop = new Intent(context, ServiceDownloadCustom.class)
                .putExtra(text(R.string.intent_extra_stop), "Slow-id")
                .putExtra(text(R.string.intent_extra_type), 0)
                .putExtra(text(R.string.intent_extra_receiver), results);
        service.get().onStartCommand(stop, 0, 2);
        Bundle result;
        // Progress results already queued are skipped; the next other code must be 8377.
        while ((result = results.next()).getInt("code") == 8344)
            ;
        assertEquals(8377, result.getInt("code"));

        // The held handler is let go so that the worker can end; afterwards no partial file and no
        // record may remain.
        release.countDown();
        awaitStopped(service);
        assertFalse(new File(MainActivity.getDownloadDirectory(context), "Slow.mp3").exists());
        assertNull(DownloadDatabase.getInstance(context).findPath("Slow-id", 0));
    }

    @Test
    public void theServiceStopsOnlyWhenTheLastDownloadEnds() throws Exception {
        ServiceController<ServiceDownloadCustom> service = start(intent("Slow", "/slow", 0));
        assertEquals(8366, results.next().getInt("code"));
        assertEquals(8344, results.next().getInt("code"));

        // A second, unstalled video download runs beside the held audio one, with start id 2.
        service.get().onStartCommand(intent("Quick", "/track.mp3", 1), 0, 2);
        while (!results.next().containsKey(text(R.string.handler_file)))
            ;
        // Waits up to 10 s on results.sender before checking that the finished quick download
        // alone did not stop the service.
        results.sender.join(10000);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        release.countDown();
        while (!results.next().containsKey(text(R.string.handler_file)))
            ;
        awaitStopped(service);
        // The service must stop with the latest start id, 2, since stopSelf(int) takes effect only
        // for the most recent start.
        assertEquals(2, shadowOf(service.get()).getStopSelfId());
    }

    @Test
    public void aShortBodyIsRetriedThenFailsAtTheRetryLimit() throws Exception {
        Intent intent = intent("Short", "/short", 0);
        start(intent);
        assertEquals(8366, results.next().getInt("code"));
        // For the 999-byte body, 8322 follows the start result directly, and the service then
        // starts the very same Intent object again, which getNextStartedService shows within about
        // 10 s.
        assertEquals(8322, results.next().getInt("code"));
        Intent again = null;
        for (int i = 0; i < 200 && again == null; i++, Thread.sleep(50))
            again = shadowOf(context).getNextStartedService();
        assertSame(intent, again);
        assertFalse(new File(MainActivity.getDownloadDirectory(context), "Short.mp3").exists());

        DownloadTrack track = (DownloadTrack) intent.getSerializableExtra(text(R.string.intent_extra_track));
        // Setting retryCount to 9 on the shared track makes the next failure the final one, at the
        // limit the test's name refers to.
        track.retryCount = 9;
        start(intent);
        assertEquals(8366, results.next().getInt("code"));
        Bundle failed = results.next();
        assertEquals(8333, failed.getInt("code"));
        // This failure is not a space problem, so the nospace flag is false, and the track is
        // written back with mp3Status 7.
        assertFalse(failed.getBoolean(text(R.string.nospace_string)));
        assertEquals(7, track.mp3Status);
    }

    @Test
    public void aReadTimeoutIsRetried() throws Exception {
        start(intent("Stalled", "/slow", 0));
        assertEquals(8366, results.next().getInt("code"));
        Bundle result;
        do {
            // The read times out after 20 seconds.
            result = results.received.poll(30, TimeUnit.SECONDS);
        } while (result.getInt("code") == 8344);
        assertEquals(8322, result.getInt("code"));
        // The result names notification 5, the track's notificationId.
        assertEquals(5, result.getInt(text(R.string.id_string_name)));
        // The worker still shows the retry notification; the next test must not get it.
        results.sender.join(10000);
        assertFalse(new File(MainActivity.getDownloadDirectory(context), "Stalled.mp3").exists());
    }

    @Test
    public void noDownloadFolderFailsAsNoSpace() throws Exception {
        // Unmounted storage makes getDownloadDirectory return null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start(intent("Nowhere", "/track.mp3", 0));

        assertEquals(8366, results.next().getInt("code"));
        Bundle failed = results.next();
        assertEquals(8333, failed.getInt("code"));
        assertTrue(failed.getBoolean(text(R.string.nospace_string)));
        // The failure must be the last result.
        assertEquals(Arrays.asList(), results.codes());
    }
}
