/*
 * Runs each test once with ServicePlayCustom and once with ServicePlayOld, through the shared
 * BaseService type. ShadowMediaPlayer is set so that every source lasts 10 seconds, and every
 * requested source and every created MediaPlayer is recorded; tests can then see which file or url
 * was opened and reach the latest player. Robolectric creates the service, but each start is a
 * direct onStartCommand call, and the main looper is idled with fake time to drive progress and
 * completion. Tests call results.codes() both to read what arrived and to discard it.
 */
package com.renlario.download;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static com.renlario.download.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The same playback through ServicePlayCustom (the player library) and ServicePlayOld (MediaPlayer). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayServicesTest {
    /**
     * The name pattern puts the service class into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][]{{ServicePlayCustom.class}, {ServicePlayOld.class}});
    }

    private final Class<? extends BaseService> serviceClass;
    private final Application context = RuntimeEnvironment.getApplication();
    private final TestSupport.Results results = new TestSupport.Results();
    private final List<DataSource> sources = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private BaseService service;

    public PlayServicesTest(Class<? extends BaseService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    @Before
    public void setUp() {
        // Every source is 10 seconds long; the sources asked for are kept.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // 10000 ms duration and no preparation delay, whatever the source.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Only created here; each test calls onStartCommand and so picks its own start ids.
        service = Robolectric.buildService(serviceClass).create().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
    }

    private DownloadTrack track(int id, String url) {
        DownloadTrack track = new DownloadTrack();
        track.id = id;
        track.title = "Track " + id;
        track.url = url;
        track.videoId = "v" + id;
        return track;
    }

    /**
     * extra picks the key, track or trackfile; the casts select the Serializable putExtra
     * overload, because the parameter is an Object.
     */
    private void play(String extra, Object track) {
        Intent intent = new Intent(context, serviceClass)
                .putExtra(text(R.string.intent_extra_receiver), results);
        if (track instanceof DownloadTrack)
            intent.putExtra(extra, (DownloadTrack) track);
        else
            intent.putExtra(extra, (LocalTrack) track);
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs work already posted to the main looper without moving the clock.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private File file(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // An empty file is enough, because durations come from the media info provider, not from
        // the file.
        new FileOutputStream(file).close();
        return file;
    }

    private boolean played(File file) {
        // Either form of data source counts, since a service may open a file by path or by Uri.
        return sources.contains(DataSource.toDataSource(file.getAbsolutePath()))
                || sources.contains(DataSource.toDataSource(context, Uri.fromFile(file)));
    }

    private int notificationCount() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void aUrlTrackIsReadyReportsProgressAndEnds() {
        play(text(R.string.intent_extra_track), track(1, "http://127.0.0.1/one.mp3"));

        Bundle ready;
        // Earlier results are skipped until 8201, which must name track 1 and mark it as a network
        // source.
        do {
            ready = results.received.poll();
        } while (ready.getInt("code") != 8201);
        assertEquals(1, ready.getInt(text(R.string.id_string_name)));
        assertTrue(ready.getBoolean(text(R.string.handler_isnetwork)));
        // One notification is shown while the track plays.
        assertEquals(1, notificationCount());
        // Drains what arrived so far; one second of fake time must then give exactly one 8203.
        results.codes();
        idle(1000);
        assertEquals(Arrays.asList(8203), results.codes());
        // Going past the 10-second duration must produce 8200.
        idle(10000);
        assertTrue(results.codes().contains(8200));
    }

    @Test
    public void downloadedAndOwnFileTracksPlayTheirFiles() throws Exception {
        File downloaded = file("downloaded.mp3");
        // A downloaded track plays the file the database records for v2 with type 0, not its url.
        DownloadDatabase.getInstance(context).insertDownload("v2", downloaded.getAbsolutePath(), "Track 2", 0);
        DownloadTrack track = track(2, "http://127.0.0.1/two.mp3");
        track.mp3Status = DownloadTrack.STATUS_DOWNLOADED;
        play(text(R.string.intent_extra_track), track);
        assertTrue(played(downloaded));

        File own = file("own.mp3");
        track = track(3, "http://127.0.0.1/three.mp3");
        // Type 3 plays localFile directly.
        track.type = 3;
        track.localFile = own;
        play(text(R.string.intent_extra_track), track);
        assertTrue(played(own));
        // Two sources in all, so neither url was ever opened.
        assertEquals(2, sources.size());
    }

    @Test
    public void aLocalTrackPlaysAndAMissingOneDoesNot() throws Exception {
        File saved = file("saved.mp3");
        // A saved file arrives as a LocalTrack under the trackfile extra; it reports 8271 first,
        // then 8270 once its 10 seconds have passed.
        play(text(R.string.intent_extra_trackfile), new LocalTrack("Saved", saved.getAbsolutePath(), "s1"));
        assertTrue(played(saved));
        idle(10000);
        List<Integer> codes = results.codes();
        assertEquals(8271, (int) codes.get(0));
        assertTrue(codes.contains(8270));

        // A path with no file behind it must report 8274 and open no source.
        play(text(R.string.intent_extra_trackfile), new LocalTrack("Gone", new File(context.getCacheDir(), "gone.mp3").getPath(), "g1"));
        assertTrue(results.codes().contains(8274));
        assertEquals(1, sources.size());
    }

    @Test
    public void stopAndAnIncomingCallStopPlayback() {
        play(text(R.string.intent_extra_track), track(4, "http://127.0.0.1/four.mp3"));
        results.codes();
        // A stop command with a true boolean extra and start id 2 must end playback with 8200 and
        // clear the notification.
        service.onStartCommand(new Intent(context, serviceClass).putExtra(text(R.string.intent_extra_stop), true), 0, 2);
        assertTrue(results.codes().contains(8200));
        assertEquals(0, notificationCount());

        play(text(R.string.intent_extra_track), track(5, "http://127.0.0.1/five.mp3"));
        results.codes();
        // A ringing call, seen once the looper runs, must stop playback the same way.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertTrue(results.codes().contains(8200));
        assertEquals(0, notificationCount());

        // A destroyed service no longer hears calls.
        play(text(R.string.intent_extra_track), track(7, "http://127.0.0.1/seven.mp3"));
        service.onDestroy();
        // Drained after onDestroy, so that only what the call triggers is compared with the empty
        // list.
        results.codes();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertEquals(Arrays.asList(), results.codes());
    }

    @Test
    public void seekThroughTheBinderAndAPlayerError() {
        play(text(R.string.intent_extra_track), track(6, "http://127.0.0.1/six.mp3"));
        IBinder binder = service.onBind(new Intent(context, serviceClass));
        // onBind returns one of the two LocalBinder types, and either one hands back the service
        // as a BaseService.
        BaseService bound = binder instanceof ServicePlayCustom.LocalBinder
                ? ((ServicePlayCustom.LocalBinder) binder).getService()
                : ((ServicePlayOld.LocalBinder) binder).getService();
        // 40 percent of the 10000 ms source is 4000 ms, checked on the most recently created
        // player.
        bound.seekToPercent(40);
        idle(0);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(4000, player.getCurrentPosition());

        results.codes();
        // A player error must report 8204 first and leave the player out of the STARTED state.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        List<Integer> codes = results.codes();
        assertEquals(8204, (int) codes.get(0));
        assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
    }
}
