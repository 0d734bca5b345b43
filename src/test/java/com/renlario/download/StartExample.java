/*
 * Drives a download and then playback under Robolectric. The test builds a DownloadTrack from the
 * url system property and starts ServiceDownloadCustom with one ResultReceiver. A latch holds the
 * test until that receiver sees a saved file or one of two ending codes. The test then reads the
 * saved MP3's length and registers it with ShadowMediaPlayer. It starts ServicePlayCustom on the
 * same track and receiver and idles the main looper through the song.
 */
package com.renlario.download;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;

import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, left out of the test run: Robolectric plays the device. It downloads the
 * MP3 at -Durl through ServiceDownloadCustom, then plays the saved file through ServicePlayCustom,
 * printing each code a client's ResultReceiver gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void downloadAndPlay() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Robolectric's storage state is set before any service starts, so any check of
        // Environment.getExternalStorageState made by the services sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = System.getProperty("url");
        DownloadTrack track = new DownloadTrack();
        track.url = url;
        // For a url ending in /song.mp3, the last segment is song.mp3 and the title is song; a
        // segment without .mp3 is kept whole. Without -Durl, the property is null and Uri.parse
        // fails here.
        track.title = Uri.parse(url).getLastPathSegment().replaceFirst("\\.mp3$", "");
        track.trackId = track.title;
        track.videoId = track.title;
        track.notificationId = 1;

        CountDownLatch ended = new CountDownLatch(1);
        // A one-element array lets the anonymous receiver store the file, since a captured local
        // can't be reassigned.
        File[] saved = new File[1];
        // With a null handler, onReceiveResult runs on whichever thread calls send, so these
        // prints come from the services' own threads.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                String progress = context.getString(R.string.handler_progress);
                // Prints, for example, "3 42%" when the bundle carries progress, or the bare code
                // otherwise.
                System.out.println(code + (data.containsKey(progress) ? " " + data.getInt(progress) + "%" : ""));
                if (data.containsKey(context.getString(R.string.handler_file)))
                    saved[0] = (File) data.getSerializable(context.getString(R.string.handler_file));
                // Once the count is zero, later countDown calls do nothing, so the same receiver
                // can keep printing during playback.
                if (saved[0] != null || code == 8333 || code == 8377)
                    ended.countDown();
            }
        };
        Intent download = new Intent(context, ServiceDownloadCustom.class)
                .putExtra(context.getString(R.string.intent_extra_track), track)
                .putExtra(context.getString(R.string.intent_extra_download_type), 0)
                .putExtra(context.getString(R.string.intent_extra_receiver), receiver);
        ServiceController<ServiceDownloadCustom> downloader = Robolectric.buildService(ServiceDownloadCustom.class, download).create().startCommand(0, 1);
        // await gives up after five minutes without failing; the test then goes on regardless.
        ended.await(5, TimeUnit.MINUTES);
        // Polls up to 600 × 100 ms, which is 60 s, until the service has called stopSelf, so the
        // service has finished before its records are printed.
        for (int i = 0; i < 600 && !shadowOf(downloader.get()).isStoppedBySelf(); i++)
            Thread.sleep(100);
        // If no file arrived, for example after one of the two ending codes, the test ends quietly
        // without playback.
        if (saved[0] == null)
            return;
        System.out.println("saved: " + saved[0]);
        // Lists the records for 0, the same value passed above as the download type.
        for (LocalTrack record : DownloadDatabase.getInstance(context).getTracks(0))
            System.out.println("record: " + record.title + ", " + record.path + ", " + record.videoId);

        Mp3File mp3 = new Mp3File(saved[0]);
        System.out.println("ID3 title: " + (mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getTitle() : null));
        long length = mp3.getLengthInMilliseconds();
        // ShadowMediaPlayer only plays data sources that have registered MediaInfo; this gives the
        // file its MP3 length as duration and a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(saved[0])), new ShadowMediaPlayer.MediaInfo((int) length, 0));
        track.mp3Status = DownloadTrack.STATUS_DOWNLOADED;
        Intent play = new Intent(context, ServicePlayCustom.class)
                .putExtra(context.getString(R.string.intent_extra_track), track)
                .putExtra(context.getString(R.string.intent_extra_receiver), receiver);
        Robolectric.buildService(ServicePlayCustom.class, play).create().startCommand(0, 1);
        // Advances the simulated clock by the song's length plus one second, so a 180000 ms song
        // runs the looper for 181000 ms. The player's queued callbacks fire within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length + 1000));
    }
}
