/*
 * Plays audio in a background service, either a DownloadTrack that is streamed from its URL or
 * played from a local copy, or a LocalTrack file on disk, and reports every change to a
 * ResultReceiver passed in a start intent. Each play request arrives through onStartCommand. It
 * first calls playTrack or playTrackFile, which tear down the current MediaPlayer, tell the
 * receiver the old item ended and build a fresh player. It then records the new item, posts an
 * ongoing notification whose tap stops playback, and sets the data source. Which of track and
 * trackFile is set decides the result codes and bundle keys used, and playback also stops when the
 * phone rings.
 */
package com.renlario.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;

public class ServicePlayOld extends BaseService implements MediaPlayer.OnErrorListener {
    /**
     * At most one of track and trackFile stays set after a play request, because playTrack clears
     * trackFile and playTrackFile clears track.
     */
    private DownloadTrack track;
    private LocalTrack trackFile;
    private final IBinder binder = new LocalBinder();
    private int state = 0;
    /**
     * The handler is created along with the service, so progressUpdater runs on the main thread's
     * looper.
     */
    private Handler handler = new Handler();
    MediaPlayer player;

    /**
     * This is set or replaced by any start intent that carries the receiver extra; until then, no
     * result codes are sent.
     */
    ResultReceiver receiver;
    NotificationManager notificationManager;

    NotificationCompat.Builder notificationBuilder;
    private PhoneCallListener phoneCallListener;

    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only the ringing state triggers a stop; answering or ending a call does not resume
            // playback.
            if (state == TelephonyManager.CALL_STATE_RINGING)
                stopPlayback();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephony != null)
                telephony.listen(phoneCallListener = new PhoneCallListener(), PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds an initial MediaPlayer with its listeners; with no receiver or current item yet,
        // no result is sent.
        playTrack(null);
    }

    /**
     * This must run before the track field is replaced, because it compares newTrack with the
     * current track to decide what to report.
     */
    private void playTrack(DownloadTrack newTrack) {
        if (player != null) {
            try {
                if (player.isPlaying())
                    player.stop();

                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A repeat request for the same track id reports nothing, and a different id sends 8200
        // with the old id. If the previous item was a LocalTrack, 8270 is sent with its video id.
        if (receiver != null && track != null) {
            if (newTrack == null || newTrack.id == track.id)
                ;
            else {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(this, R.string.id_string_name), track.id);
                receiver.send(8200, bundle);
            }
        } else if (receiver != null && trackFile != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ResourceHelper.getString(this, R.string.handler_video_id), trackFile.videoId);
            receiver.send(8270, bundle);
        }

        trackFile = null;
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification id 0 is shared by both kinds of item, so cancelling it here removes
        // whatever was showing before the new one is posted.
        notificationManager.cancel(0);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(this);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (receiver != null && track != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ResourceHelper.getString(ServicePlayOld.this, R.string.id_string_name), track.id);
                    bundle.putString(ResourceHelper.getString(ServicePlayOld.this, R.string.title_string_name), track.title);

                    // The isnetwork flag is true unless the track is type 3 or already downloaded.
                    bundle.putBoolean(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_isnetwork), track.type != 3 && !track.isDownloaded());
                    receiver.send(8201, bundle);
                }
                // Playback and progress polling begin only from this prepared callback, never
                // directly from onStartCommand.
                player.start();
                handler.post(progressUpdater);
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (receiver != null && track != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ResourceHelper.getString(ServicePlayOld.this, R.string.id_string_name), track.id);
                    receiver.send(8200, bundle);
                }
                // Completion only cancels the notification; the player is kept until the next
                // request or stop releases it.
                NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationService.cancel(0);
            }

        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Only players built by playTrack forward buffering percentages, as 8202 with the
                // track id; playTrackFile sets no buffering listener.
                if (receiver != null && track != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ResourceHelper.getString(ServicePlayOld.this, R.string.id_string_name), track.id);
                    bundle.putInt(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_progress), percent);
                    receiver.send(8202, bundle);
                }
            }

        });
    }

    /**
     * Mirrors playTrack for LocalTrack items, which are matched by videoId instead of the numeric
     * id. It clears track, and its prepared and completion callbacks send 8271 and 8270 keyed by
     * video id.
     */
    private void playTrackFile(LocalTrack newTrack) {
        if (player != null) {
            try {
                if (player.isPlaying())
                    player.stop();

                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (receiver != null && trackFile != null) {
            // A repeat of the same video id sends nothing, and a different one sends 8270 for the
            // old file. If the previous item was a DownloadTrack, 8200 is sent instead.
            if (newTrack == null || newTrack.videoId.equals(trackFile.videoId))
                ;
            else {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(this, R.string.handler_video_id), trackFile.videoId);
                receiver.send(8270, bundle);
            }
        } else if (receiver != null && track != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(ResourceHelper.getString(this, R.string.id_string_name), track.id);
            receiver.send(8200, bundle);
        }

        track = null;
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(this);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (receiver != null && trackFile != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_video_id), trackFile.videoId);
                    bundle.putString(ResourceHelper.getString(ServicePlayOld.this, R.string.title_string_name), trackFile.title);
                    bundle.putBoolean(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_isnetwork), false);
                    receiver.send(8271, bundle);
                }
                player.start();
                handler.post(progressUpdater);
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (receiver != null && trackFile != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_video_id), trackFile.videoId);
                    receiver.send(8270, bundle);
                }
                NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationService.cancel(0);
            }

        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                // A stop intent, such as the one the notification sends, ends here without reading
                // any other extras.
                if (intent.hasExtra(ResourceHelper.getString(this, R.string.intent_extra_stop))) {
                    stopPlayback();
                    if (receiver != null && track != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(ResourceHelper.getString(this, R.string.id_string_name), track.id);
                        receiver.send(8200, bundle);
                    }
                    return START_NOT_STICKY;
                }

                // The receiver is updated before the track is handled, so an intent carrying both
                // sends the switch reports to the new receiver.
                if (intent.hasExtra(ResourceHelper.getString(this, R.string.intent_extra_receiver)))
                    receiver = intent.getParcelableExtra(ResourceHelper.getString(this, R.string.intent_extra_receiver));

                if (intent.hasExtra(ResourceHelper.getString(this, R.string.intent_extra_track))) {
                    // The same extra is read twice: first so playTrack can compare it with the old
                    // track, then again to store it.
                    playTrack((DownloadTrack) intent.getExtras().get(ResourceHelper.getString(this, R.string.intent_extra_track)));

                    track = (DownloadTrack) intent.getExtras().get(ResourceHelper.getString(this, R.string.intent_extra_track));
                    Intent stopPlaybackService = new Intent(this, ServicePlayOld.class);
                    stopPlaybackService.putExtra(ResourceHelper.getString(this, R.string.intent_extra_stop), true);
                    // Both kinds of item use request code 0, flags 0 and the same target, so both
                    // notifications resolve to one stop PendingIntent.
                    PendingIntent notPendingIntent = PendingIntent.getService(this, 0, stopPlaybackService, 0);

                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationBuilder = new NotificationCompat.Builder(getBaseContext());
                    notificationBuilder
                            .setContentTitle(track.title)
                            .setContentText(ResourceHelper.getString(this, R.string.string_resource_066))
                            .setContentIntent(notPendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true);
                    notificationManager.notify(0, notificationBuilder.build());


                    // Remote sources are prepared asynchronously, local files synchronously
                    boolean startAsync = true;
                    // The source is chosen in this order. A type 3 track with an existing local
                    // file plays that file. A downloaded track plays the path recorded in
                    // DownloadDatabase under type 0, if that file still exists. Everything else
                    // streams track.url.
                    if (track.type == 3 && track.localFile != null && track.localFile.exists()) {
                        player.setDataSource(track.localFile.getAbsolutePath());
                        startAsync = false;
                    } else {
                        if (track.isDownloaded()) {
                            try {
                                DownloadDatabase localDatabase = DownloadDatabase.getInstance(this);
                                String path = localDatabase.findPath(track.videoId, 0);
                                // If findPath returns null, new File(null) throws and the catch
                                // falls back to the URL, just as it does for a recorded path whose
                                // file is gone.
                                File file = new File(path);
                                if (!file.exists())
                                    player.setDataSource(track.url);
                                else {
                                    player.setDataSource(path);
                                    startAsync = false;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                player.setDataSource(track.url);
                            }
                        } else {
                            player.setDataSource(track.url);
                        }
                    }

                    // prepare() blocks the calling thread, which here is the main thread, so it is
                    // kept for local paths only.
                    if (startAsync)
                        player.prepareAsync();
                    else
                        player.prepare();

                } else if (intent.hasExtra(ResourceHelper.getString(this, R.string.intent_extra_trackfile))) {
                    playTrackFile((LocalTrack) intent.getExtras().get(ResourceHelper.getString(this, R.string.intent_extra_trackfile)));

                    trackFile = (LocalTrack) intent.getExtras().get(ResourceHelper.getString(this, R.string.intent_extra_trackfile));
                    Intent stopPlaybackService = new Intent(this, ServicePlayOld.class);
                    stopPlaybackService.putExtra(ResourceHelper.getString(this, R.string.intent_extra_stop), true);
                    PendingIntent notPendingIntent = PendingIntent.getService(this, 0, stopPlaybackService, 0);

                    String path = trackFile.path;
                    File file = new File(path);
                    // A missing file sends 8274 with the video id and title, then returns before
                    // any notification is posted, leaving the freshly built player without a data
                    // source.
                    if (!file.exists()) {
                        if (receiver != null && trackFile != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString(ResourceHelper.getString(this, R.string.handler_video_id), trackFile.videoId);
                            bundle.putString(ResourceHelper.getString(this, R.string.title_string_name), trackFile.title);
                            receiver.send(8274, bundle);
                        }
                        return START_NOT_STICKY;
                    }

                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationBuilder = new NotificationCompat.Builder(getBaseContext());
                    notificationBuilder
                            .setContentTitle(trackFile.title)
                            .setContentText(ResourceHelper.getString(this, R.string.string_resource_066))
                            .setContentIntent(notPendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true);
                    notificationManager.notify(0, notificationBuilder.build());

                    player.setDataSource(path);
                    player.prepare();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
        return START_NOT_STICKY;

    }

    @Override
    public void stopPlayback() {
        try {
            if (player != null) {
                try {
                    if (player.isPlaying())
                        player.stop();

                    player.release();
                } finally {
                    player = null;
                }
            }

            // Sends 8200 with the track id, or 8270 with the file's video id, whichever kind of
            // item was last played.
            if (receiver != null && track != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(this, R.string.id_string_name), track.id);
                receiver.send(8200, bundle);
            } else if (receiver != null && trackFile != null) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(this, R.string.handler_video_id), trackFile.videoId);
                receiver.send(8270, bundle);
            }

            // Falls back to fetching the service when no notification was ever posted through
            // notificationManager.
            if (notificationManager != null)
                notificationManager.cancel(0);
            else {
                NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationService.cancel(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable progressUpdater = new Runnable() {
        public void run() {
            // The updater reschedules itself every 1000 ms only while the player is playing, so it
            // stops after a pause, completion or release and restarts with the next onPrepared.
            // The percentage uses float division: 45,000 ms of 180,000 gives 0.25, sent as 25,
            // where integer division would give 0.
            if (receiver != null && track != null && player != null && player.isPlaying()) {
                Bundle bundle = new Bundle();
                bundle.putInt(ResourceHelper.getString(ServicePlayOld.this, R.string.id_string_name), track.id);
                bundle.putInt(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_progress), (int) ((float) player.getCurrentPosition() / player.getDuration() * 100));
                receiver.send(8203, bundle);
                handler.postDelayed(progressUpdater, 1000);
            } else if (receiver != null && trackFile != null && player != null && player.isPlaying()) {
                Bundle bundle = new Bundle();
                bundle.putString(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_video_id), trackFile.videoId);
                bundle.putInt(ResourceHelper.getString(ServicePlayOld.this, R.string.handler_progress), (int) ((float) player.getCurrentPosition() / player.getDuration() * 100));
                receiver.send(8273, bundle);
                handler.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void seekToPercent(int percent) {
        if (player != null && player.isPlaying())
            player.seekTo((player.getDuration() / 100) * percent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the telephony service from calling back into a destroyed service.
        if (phoneCallListener != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);

        if (player != null) {
            try {
                player.stop();
                player.release();
            } finally {
                player = null;
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Lets components bound in the same process call methods such as stopPlayback and
         * seekToPercent directly.
         */
        ServicePlayOld getService() {
            return ServicePlayOld.this;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Bundle bundle = new Bundle();
        // Either trackFile or track must be set, since the bundle reads a video id from one of
        // them, and trackFile wins when both are. The error goes out as 8204 for both kinds of
        // item, keyed by video id rather than the numeric id.
        bundle.putString(ResourceHelper.getString(this, R.string.handler_video_id), trackFile != null ? trackFile.videoId : track.videoId);
        if (receiver != null)
            receiver.send(8204, bundle);
        stopPlayback();
        // Returning false tells MediaPlayer the error was not handled here.
        return false;
    }
}
