/*
 * Plays either a DownloadTrack or a LocalTrack in an Android service that clients start with
 * intents or bind to, keeps a foreground notification while an item plays, and reports events to a
 * ResultReceiver taken from the start intent. onStartCommand reads the extras: a stop extra ends
 * playback, while a track or trackfile extra releases the old player and builds a new one through
 * switchTrack or switchTrackFile, stores the item, posts the notification and passes a Uri to
 * prepareMedia. The player calls back into this class as its listener, and those callbacks send
 * result codes to the receiver and start a one-second progress loop on the Handler. The fields
 * track and trackFile say which kind of item is current, and each switch method nulls the other
 * kind's field.
 */
package com.renlario.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.a.e.c_2;
import com.google.android.a.f_2;
import com.google.android.a.h_2;

import java.io.File;

/**
 * The interface implemented here is what lets the player deliver the a(boolean, int) state
 * callback and the a(f_2) error callback below to this service.
 */
public class ServicePlayCustom extends BaseService implements com.google.android.a.v.a_2 {

    /**
     * Set to null by stopPlayback and onDestroy, and replaced by a newly built player on every
     * switch.
     */
    com.google.android.a.ac player;
    private final IBinder binder = new LocalBinder();
    private int playCount = 0;
    /**
     * Taken from the receiver extra of any start command and kept for later commands that lack
     * that extra.
     */
    ResultReceiver receiver;
    private DownloadTrack track;
    private LocalTrack trackFile;
    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the last state number passed to a(boolean, int).
     */
    int playbackState;
    /**
     * Kept so that onDestroy can unregister the same listener instance.
     */
    private CallStateListener callStateListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Failures in channel creation or telephony registration are only logged, so the service
        // still builds its first player.
        try {
            ServiceDownloadCustom.createNotificationChannel(this);
            TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (tmgr != null)
                tmgr.listen(callStateListener = new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds a player at creation; with track and trackFile both null, no message is sent to
        // the receiver.
        switchTrack(null);
    }

    // Stops playback when an incoming call rings
    class CallStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state){
                case TelephonyManager.CALL_STATE_RINGING:
                    stopPlayback();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases the current player, tells the receiver the previous item ended, cancels
     * notification 1 and builds a new player with this service as listener. Callers assign track
     * only after this returns, so track still holds the previous DownloadTrack here.
     */
    private void switchTrack(DownloadTrack newTrack) {
        if (player != null) {
            try {
                if (player.a())
                    player.c();
                player.b();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (receiver != null && track != null) {
            // A previous DownloadTrack is reported only when the new one has a different id: with
            // current id 5, a new id 5 sends nothing and a new id 7 sends 8200 carrying 5. A
            // previous LocalTrack instead is always reported with 8270.
            if (newTrack != null && newTrack.id != track.id) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.id_string_name), track.id);
                receiver.send(8200, bundle);
            }
        }
        else if (receiver != null && trackFile != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_video_id), trackFile.videoId);
            receiver.send(8270, bundle);
        }
        // Cleared so that later callbacks and stopPlayback report against the DownloadTrack that
        // the caller stores next.
        trackFile = null;

        if (notificationManager == null)
            notificationManager = NotificationManagerCompat.from(ServicePlayCustom.this);
        notificationManager.cancel(1);

        com.google.android.a.k.k bandwidthMeter = new com.google.android.a.k.k();
        com.google.android.a.j.a_2.a_3 trackSelectionFactory = new com.google.android.a.j.a_2.a_3(bandwidthMeter);
        // A new player is built on every switch, so the listener registration and the next call
        // have to be repeated for each one.
        player = h_2.a(this,
                new com.google.android.a.j.c(trackSelectionFactory));

        // Registers this service so that the player's state and error callbacks reach the methods
        // below.
        player.a(this);
        player.a(true);
    }

    /**
     * Wraps the uri in a media source built from a data-source object and a c_2 instance, and
     * hands it to the current player. The player field is used without a null check, so
     * onStartCommand runs a switch method before calling this.
     */
    private void prepareMedia(Uri uri) {
        com.google.android.a.k.m ds = new com.google.android.a.k.m(
                this,
                com.google.android.a.l.x.a(this, "MYT"),
                null);
        c_2 ef = new c_2();
        com.google.android.a.h.e mediaSource = new com.google.android.a.h.e.a_2(ds).a(ef).a(uri);
        player.a(mediaSource);
    }

    /**
     * Mirrors switchTrack for a LocalTrack. The previous LocalTrack is reported only when the
     * videoId differs by equals, so "x" followed by "x" sends nothing, while a previous
     * DownloadTrack is always reported with 8200; track is then cleared.
     */
    private void switchTrackFile(LocalTrack newTrack) {
        if (player != null) {
            try {
                if (player.a())
                    player.c();
                player.b();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (receiver != null && trackFile != null) {
            if (newTrack != null && !newTrack.videoId.equals(trackFile.videoId)) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_video_id), trackFile.videoId);
                receiver.send(8270, bundle);
            }
        }
        else if (receiver != null && track != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.id_string_name), track.id);
            receiver.send(8200, bundle);
        }
        track = null;

        if (notificationManager == null)
            notificationManager = NotificationManagerCompat.from(ServicePlayCustom.this);
        notificationManager.cancel(1);

        com.google.android.a.k.k bandwidthMeter = new com.google.android.a.k.k();
        com.google.android.a.j.a_2.a_3 trackSelectionFactory = new com.google.android.a.j.a_2.a_3(bandwidthMeter);
        player = h_2.a(this,
                new com.google.android.a.j.c(trackSelectionFactory));

        player.a(this);
        player.a(true);
    }

    /**
     * The checks run in a fixed order. The stop extra comes first and returns early, and the
     * receiver extra is read before the track extras, so a new receiver already gets the switch
     * messages. The track extra is tested before the trackfile extra, so an intent carrying both
     * plays only the track. Every path returns START_NOT_STICKY, and only the three listed
     * exception types are caught.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                if (intent.hasExtra(ResourceHelper.getString(this, R.string.intent_extra_stop))) {
                    stopPlayback();
                    // stopPlayback has already reported a current DownloadTrack, so here 8200 is
                    // sent once more with the same id.
                    if (receiver != null && track != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.id_string_name), track.id);
                        receiver.send(8200, bundle);
                    }
                    return START_NOT_STICKY;
                }

                if (intent.hasExtra(ResourceHelper.getString(ServicePlayCustom.this, R.string.intent_extra_receiver))) {
                    receiver = intent.getParcelableExtra(ResourceHelper.getString(ServicePlayCustom.this, R.string.intent_extra_receiver));
                }

                if (intent.hasExtra(ResourceHelper.getString(ServicePlayCustom.this, R.string.intent_extra_track))) {
                    if (intent.getExtras() != null) {
                        // Switching before assigning track lets switchTrack compare the new id
                        // against the previous track's id.
                        switchTrack((DownloadTrack) intent.getExtras().get(ResourceHelper.getString(ServicePlayCustom.this, R.string.intent_extra_track)));
                        track = (DownloadTrack) intent.getExtras().get(ResourceHelper.getString(ServicePlayCustom.this, R.string.intent_extra_track));
                    }

                    Intent notIntent = new Intent(this, ServicePlayCustom.class);
                    notIntent.putExtra(ResourceHelper.getString(this, R.string.intent_extra_stop), true);
                    // Tapping the notification starts this service again with the stop extra,
                    // which takes the early stop branch above.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, notIntent, 0);

                    notificationManager = NotificationManagerCompat.from(ServicePlayCustom.this);
                    notificationBuilder = new NotificationCompat.Builder(this, ResourceHelper.getString(ServicePlayCustom.this, R.string.notification_channel_download));
                    notificationBuilder.setContentTitle(track.title)
                            .setContentText(ResourceHelper.getString(this, R.string.string_resource_066))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true)
                            .setChannelId(ResourceHelper.getString(ServicePlayCustom.this, R.string.notification_channel_download));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                    // Uses notification id 1, the same id that the switch methods, stopPlayback
                    // and state 4 cancel.
                    startForeground(1, notificationBuilder.build());

                    // Type 3 plays the track's own local file if it exists. Otherwise a
                    // downloaded track is looked up in the database, and any other track streams
                    // from its url.
                    if (this.track.type == 3 && this.track.localFile != null && this.track.localFile.exists()) {
                        prepareMedia(Uri.fromFile(this.track.localFile));
                    }
                    else if (this.track.isDownloaded()) {
                        try {
                            // The lookup passes the videoId with 0. If the file is missing, or the
                            // lookup or new File throws (a null path makes new File throw
                            // NullPointerException), playback falls back to the track's url.
                            String path = DownloadDatabase.getInstance(this).findPath(this.track.videoId, 0);
                            File file = new File(path);
                            if (file.exists()) {
                                prepareMedia(Uri.fromFile(file));
                            }
                            else {
                                prepareMedia(Uri.parse(this.track.url));
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            prepareMedia(Uri.parse(this.track.url));
                        }
                    }
                    else
                        prepareMedia(Uri.parse(this.track.url));
                }
                else if (intent.hasExtra(ResourceHelper.getString(this, R.string.intent_extra_trackfile))) {
                    if (intent.getExtras() != null) {
                        switchTrackFile((LocalTrack) intent.getExtras().get(ResourceHelper.getString(ServicePlayCustom.this, R.string.intent_extra_trackfile)));
                        trackFile = (LocalTrack) intent.getExtras().get(ResourceHelper.getString(ServicePlayCustom.this, R.string.intent_extra_trackfile));
                    }
                    Intent notIntent = new Intent(this, ServicePlayCustom.class);
                    notIntent.putExtra(ResourceHelper.getString(this, R.string.intent_extra_stop), true);
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, notIntent, 0);
                    // Reads the trackFile that was assigned just above, so a trackfile intent
                    // whose extras are null leaves this depending on an earlier value.
                    String fileName = this.trackFile.path;

                    File file = new File(fileName);
                    // When the file is missing, no notification is posted and no media is
                    // prepared. switchTrackFile has already released the old player, so nothing
                    // plays, and the receiver gets 8274 with the videoId and title.
                    if (file.exists()) {
                        notificationManager = NotificationManagerCompat.from(ServicePlayCustom.this);
                        notificationBuilder = new NotificationCompat.Builder(this, ResourceHelper.getString(ServicePlayCustom.this, R.string.notification_channel_download));
                        notificationBuilder.setContentTitle(trackFile.title)
                                .setContentText(ResourceHelper.getString(this, R.string.string_resource_066))
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setOngoing(true)
                                .setChannelId(ResourceHelper.getString(ServicePlayCustom.this, R.string.notification_channel_download));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                        startForeground(1, notificationBuilder.build());

                        prepareMedia(Uri.fromFile(new File(fileName)));
                    }
                    else if (receiver != null && trackFile != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_video_id), trackFile.videoId);
                        bundle.putString(ResourceHelper.getString(this, R.string.title_string_name), trackFile.title);
                        receiver.send(8274, bundle);
                    }
                }
            }
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void stopPlayback() {
        try {
            if (player != null) {
                try {
                    if (player.a())
                        player.c();
                    player.b();
                }
                finally {
                    // The finally block nulls the field even when releasing the player throws, so
                    // the progress loop and seekToPercent stop using it.
                    player = null;
                }
            }

            if (receiver != null && track != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.id_string_name), track.id);
                receiver.send(8200, bundle);
            }
            else if (receiver != null && trackFile != null) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_video_id), trackFile.videoId);
                receiver.send(8270, bundle);
            }

            // Falls back to a fresh manager when none has been cached yet, so the notification is
            // still cancelled.
            if (notificationManager != null)
                notificationManager.cancel(1);
            else
                NotificationManagerCompat.from(ServicePlayCustom.this).cancel(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs in finally, so the service leaves the foreground even when reporting or
            // cancelling throws.
            stopForegroundNotification();
        }
    }

    private void stopForegroundNotification() {
        try {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Seeks to the given percentage of the duration
    @Override
    public void seekToPercent(int percent) {
        // The duration is divided by 100 before it is multiplied by percent. For 250000 and
        // percent = 40 that gives 2500 * 40 = 100000.
        if (player != null && player.a()) {
            player.a(player.e() / 100 * percent);
        }
    }

    @Override
    public void onDestroy() {
        // This releases the player without reporting to the receiver or cancelling the
        // notification, and stops listening for calls.
        super.onDestroy();
        // LISTEN_NONE unregisters the listener that onCreate stored.
        if (callStateListener != null)
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        if (player != null) {
            try {
                player.c();
                player.b();
            } finally {
                player = null;
            }
        }
    }

    @Override
    public void b(int repeatMode) {

    }

    @Override
    public void a(boolean shuffleModeEnabled) {

    }

    /**
     * Records the state and acts only on states 2, 3 and 4. In state 3 the current item is
     * reported with 8201 for a DownloadTrack or 8271 for a LocalTrack, and the progress loop
     * starts. State 4 reports the end as a stop does but leaves the player unreleased. State 2 is
     * reported, with 8202, only for a DownloadTrack.
     */
    @Override
    public void a(boolean playWhenReady, int playbackState) {
        this.playbackState = playbackState;
        if (playbackState == 3) {
            if (receiver != null && track != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(this, R.string.id_string_name), track.id);
                bundle.putString(ResourceHelper.getString(this, R.string.title_string_name), track.title);
                // The network flag is false only for type 3 or downloaded tracks.
                bundle.putBoolean(ResourceHelper.getString(this, R.string.handler_isnetwork), track.type == 3 || track.isDownloaded() ? false : true);
                receiver.send(8201, bundle);
            }
            else if (receiver != null && trackFile != null) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(this, R.string.handler_video_id), trackFile.videoId);
                bundle.putString(ResourceHelper.getString(this, R.string.title_string_name), trackFile.title);
                bundle.putBoolean(ResourceHelper.getString(this, R.string.handler_isnetwork), false);
                receiver.send(8271, bundle);
            }
            // Posted even when no receiver is set; the runnable reschedules itself only while its
            // condition holds, so a single run then ends the loop.
            handler.post(progressRunnable);
        }
        else if (playbackState == 4) {
            if (receiver != null && track != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.id_string_name), track.id);
                receiver.send(8200, bundle);
            }
            else if (receiver != null && trackFile != null) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_video_id), trackFile.videoId);
                receiver.send(8270, bundle);
            }
            // Replaces the cached manager before cancelling notification 1.
            notificationManager = NotificationManagerCompat.from(ServicePlayCustom.this);
            notificationManager.cancel(1);
            stopForegroundNotification();
        }
        else if (playbackState == 2) {
            if (receiver != null && track != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.id_string_name), track.id);
                // player is read without a null check because this callback comes from the current
                // player.
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_progress), player.h());
                receiver.send(8202, bundle);
            }
        }
    }

    /**
     * Sends 8204 with the LocalTrack's videoId when one is held and otherwise the DownloadTrack's.
     * stopPlayback then releases the player and sends its own end message as well.
     */
    @Override
    public void a(f_2 error) {
        Bundle bundle = new Bundle();
        bundle.putString(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_video_id), trackFile != null ? trackFile.videoId : track.videoId);
        receiver.send(8204, bundle);
        stopPlayback();
    }

    @Override
    public void a(com.google.android.a.u parameters) {

    }

    @Override
    public void a(com.google.android.a.ad timeline, Object manifest, int reason) {

    }

    @Override
    public void a(com.google.android.a.h.o trackGroups, com.google.android.a.j.g trackSelections) {

    }

    @Override
    public void b() {

    }

    /**
     * Bound clients call getService to reach this instance directly, which works only inside the
     * same process.
     */
    public class LocalBinder extends Binder {
        ServicePlayCustom getService() {
            return ServicePlayCustom.this;
        }
    }


    /**
     * Created when the service object is constructed, so it posts to the thread that constructs
     * services, which is the main thread.
     */
    Handler handler = new Handler();
    // Reports playback progress every second while playing
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (receiver != null && track != null && player != null && player.a()) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.id_string_name), track.id);
                // The two player values are divided as floats and then truncated: f() = 30000 and
                // e() = 120000 give 0.25 × 100 = 25.
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_progress), (int) ((float)player.f() / player.e() * 100.0F));
                receiver.send(8203, bundle);
                // Reschedules itself after 1000 ms only while the player exists and player.a() is
                // true, so the loop ends on its own after a stop or a switch.
                handler.postDelayed(progressRunnable, 1000);
            }
            else if (receiver != null && trackFile != null && player != null && player.a()) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_video_id), trackFile.videoId);
                bundle.putInt(ResourceHelper.getString(ServicePlayCustom.this, R.string.handler_progress), (int) ((float)player.f() / player.e() * 100.0F));
                receiver.send(8273, bundle);
                handler.postDelayed(progressRunnable, 1000);
            }
        }
    };
}
