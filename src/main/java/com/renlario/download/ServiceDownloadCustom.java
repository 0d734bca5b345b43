/*
 * Runs file downloads as a started Android service. Each start intent that carries a track gets a
 * reserved output file, an indeterminate notification and a worker thread registered in
 * activeThreads; an intent carrying the stop extra interrupts the matching worker instead. The
 * worker streams the HTTP body into the file, reports progress to the caller's ResultReceiver and
 * to the notification, then tags, scans and records the file. Failures go through
 * handleDownloadError, which ends the download as a cancel, restarts the same intent, or posts a
 * failure notification. The cancel, success and final-failure paths call stopWhenIdle, which drops
 * the worker and stops the service once no download is left.
 */
package com.renlario.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceDownloadCustom extends Service {
    /**
     * Upper bound for track.retryCount, which handleDownloadError increments before testing it. A
     * failure that brings the count to 10 takes the final-failure branch, as does any count above
     * that.
     */
    private static int maxRetries = 10;
    /**
     * Tap target for the queued and in-progress notifications: a PendingIntent to this service
     * with an empty Intent, built once in onCreate.
     */
    private PendingIntent contentIntent;
    /**
     * onStartCommand and cancelDownload use this map on the main thread, and each worker removes
     * its own entry as it ends, so it is a concurrent map.
     */
    private Map<String, Thread> activeThreads = new ConcurrentHashMap<>();
    // The newest start id, written after that start's download is in activeThreads.
    private volatile int lastStartId;

    @Override
    public void onCreate(){
        this.contentIntent = PendingIntent.getService(this,0,new Intent(),0);
        super.onCreate();
    }



    @Override
    public IBinder onBind(Intent intent){
        // Returning null means clients cannot bind, so downloads run only through startService and
        // onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        try {
            // Creating the channel is attempted on every start, and a failure is only logged, so a
            // start still posts its notification and runs.
            ServiceDownloadCustom.createNotificationChannel(this);
        } catch(Exception e){
            e.printStackTrace();
        }

        // The stop extra is checked first, so an intent that carries both a stop extra and a track
        // only cancels and starts nothing.
        if(intent!=null && intent.hasExtra(ResourceHelper.getString(this,R.string.intent_extra_stop))){
            String trackID = intent.getStringExtra(ResourceHelper.getString(this,R.string.intent_extra_stop));
            int type = intent.getIntExtra(ResourceHelper.getString(this, R.string.intent_extra_type), 0);
            int name_id = intent.getIntExtra(ResourceHelper.getString(this, R.string.id_string_name), 0);
            ResultReceiver receiver = intent.getParcelableExtra(ResourceHelper.getString(this, R.string.intent_extra_receiver));

            // This is recorded before the cancel so the interrupted worker's stopWhenIdle can pass
            // this newer id to stopSelf(int).
            lastStartId = startId;
            cancelDownload(trackID, name_id, type, receiver);
            return START_REDELIVER_INTENT;
        }
        if(intent!=null && intent.hasExtra(ResourceHelper.getString(this,R.string.intent_extra_track))){
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            String channelId = ResourceHelper.getString(this,R.string.notification_channel_download);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,channelId);
            // The track and the receiver are used without a null check, so a track intent must
            // carry both.
            DownloadTrack track = (DownloadTrack) intent.getSerializableExtra(ResourceHelper.getString(this,R.string.intent_extra_track));
            int download_type = intent.getIntExtra(ResourceHelper.getString(this,R.string.intent_extra_download_type),0);
            int engineId = intent.getIntExtra(ResourceHelper.getString(this,R.string.intent_extra_engine_id),-1);
            ResultReceiver receiver = intent.getParcelableExtra(ResourceHelper.getString(this,R.string.intent_extra_receiver));

            // The bar is indeterminate (100, 0, true) until the worker posts real progress.
            notificationBuilder.setContentTitle(track.title)
                    .setContentText(ResourceHelper.getString(this,R.string.string_resource_062))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(contentIntent)
                    .setProgress(100,0,true);
            // Video downloads use a notification id offset by 1000 so both types can coexist
            notificationManager.notify((download_type==0?track.notificationId:track.notificationId+1000),notificationBuilder.build());
            Bundle progressBundle = new Bundle();
            progressBundle.putInt(ResourceHelper.getString(this,R.string.id_string_name),track.notificationId);
            progressBundle.putInt(ResourceHelper.getString(this,R.string.intent_extra_engine_id),engineId);
            progressBundle.putInt(ResourceHelper.getString(this,R.string.intent_extra_download_type),download_type);
            // Code 8366 is sent once per start, before the output file is created, with the
            // notification id, engine id and download type.
            receiver.send(8366,progressBundle);
            // The engine id is stored on the track, so the progress and failure bundles that carry
            // the track also carry it.
            track.engineId = engineId;

            // This returns null only when no download directory is available; that case is
            // reported below as a no-space error.
            File output = createOutputFile(track,download_type);
            if(output!=null){
                DownloadTask task = new DownloadTask(track,output,receiver,download_type,startId,intent,this,engineId);
                Thread t = new Thread(task);
                // The key is the track id, plus a suffix for video, so the audio and the video
                // download of one track can be cancelled separately. A second start for the same
                // key replaces the earlier thread in the map, and a cancel then reaches only the
                // newer one.
                activeThreads.put(track.trackId+(download_type==1?ResourceHelper.getString(this,R.string.video_string_extra):ResourceHelper.emptyString()),t);
                t.start();
            }
            else{
                String noSpace = ResourceHelper.getString(this,R.string.no_space_let_text);
                IOException noSpaceException = new IOException(noSpace);
                // Called on the main thread with a null file. deleteFile skips the null, and
                // stopWhenIdle finds no entry for this thread to remove.
                handleDownloadError(null,intent,noSpaceException,track,download_type,startId,engineId);
            }
        }
        // If the process is killed before it stops itself, the system redelivers the last
        // intent. A redelivered track intent starts the download over into a new file.
        lastStartId = startId;
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void cancelDownload(String trackID, int name_id, int type, ResultReceiver receiver) {
        // With no registered worker there is nothing to interrupt, and no reply is sent to the
        // receiver.
        if(activeThreads==null || activeThreads.isEmpty())return;
        // The key is built with the same formula as in onStartCommand, so the type must match the
        // one used at start.
        Thread t = activeThreads.get(trackID + (type==1?ResourceHelper.getString(this,R.string.video_string_extra):ResourceHelper.emptyString()));
        if(t!=null){
            // The worker sees the interrupt either through its Thread.interrupted check after a
            // read or as an InterruptedIOException that reaches handleDownloadError.
            t.interrupt();
            Bundle extras = new Bundle();
            extras.putInt(ResourceHelper.getString(this,R.string.id_string_name),name_id);
            extras.putInt(ResourceHelper.getString(this,R.string.intent_extra_download_type),type);
            // Code 8377 is sent only when a worker was found, and it carries the caller's name_id
            // rather than the track's notification id.
            receiver.send(8377,extras);
        }
    }

    private void handleDownloadError(File file, Intent intent, Exception e, DownloadTrack track, int downloadType, final int startId, int engine_id) {
        // Without a track there is no counter to update and no notification id, so the error is
        // dropped.
        if(track == null)return;
        track.retryCount++;
        // The partial or reserved file is removed on every path, including retries, and a retry
        // reserves a new file.
        deleteFile(file);
        boolean noSpaceError = e != null && e instanceof IOException && e.getMessage()!=null && e.getMessage().toLowerCase(Locale.ENGLISH).contains(ResourceHelper.getString(this,R.string.no_space_let_text));
        // An interrupted read ends like a cancel: no retry and no failure notification, only code
        // 8377 and status 2. SocketTimeoutException extends InterruptedIOException, but connect and
        // read timeouts are network failures and take the retry path below.
        if(e!=null && e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)){
            if(downloadType==0)track.mp3Status = 2;
            else track.videoStatus = 2;
            // In this branch the receiver gets an empty bundle, unlike the cancelDownload reply,
            // which carries the id and type.
            ResultReceiver receiver = intent.getParcelableExtra(ResourceHelper.getString(this,R.string.intent_extra_receiver));
            receiver.send(8377, new Bundle());
            NotificationManager mgr = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            if(mgr!=null)mgr.cancel((downloadType==0?track.notificationId:track.notificationId+1000));
            // A user cancel skips both the retry and the failure notification.
            stopWhenIdle(startId);
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra(ResourceHelper.getString(this,R.string.intent_extra_receiver));
        Bundle bData = new Bundle();
        bData.putInt(ResourceHelper.getString(this,R.string.id_string_name), track.notificationId);
        bData.putInt(ResourceHelper.getString(this,R.string.intent_extra_download_type), downloadType);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,ResourceHelper.getString(this,R.string.notification_channel_download));
        // Retry by restarting the service with the same intent while online and below the retry limit
        if(isNetworkAvailable() && track.retryCount < maxRetries && !noSpaceError){
            if(downloadType==0)track.mp3Status = 2;
            else track.videoStatus = 2;
            // Code 8322 carries the notification id and the download type, and the status is set
            // to 2 before the restart.
            receiver.send(8322, bData);
            // The retry notification taps to an empty service intent with request code 0, the same
            // as contentIntent.
            PendingIntent cancelIntent = PendingIntent.getService(this,0,new Intent(),0);
            builder.setContentTitle(track.title)
                    .setContentText(ResourceHelper.getString(this,R.string.string_resource_041))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(cancelIntent)
                    .setProgress(0,0,false)
                    .setOngoing(false);
            if(mNotificationManager!=null)mNotificationManager.notify((downloadType==0?track.notificationId:track.notificationId+1000),builder.build());
            // startService issues a new start with the same intent. onStartCommand then gets a new
            // start id and creates a fresh output file. This branch does not call stopWhenIdle.
            startService(intent);
        }
        else{
            // The counter is reset, so a later try begins counting from zero again.
            track.retryCount = 0;
            if(downloadType==0)track.mp3Status = 7;
            else track.videoStatus = 7;
            // Code 8333 carries the no-space flag, the track itself and the engine id, so the
            // receiver can tell a full disk from other failures.
            bData.putBoolean(ResourceHelper.getString(this,R.string.nospace_string),noSpaceError);
            bData.putSerializable("track",track);
            bData.putInt(ResourceHelper.getString(this,R.string.intent_extra_engine_id),engine_id);
            receiver.send(8333, bData);
            builder.setContentTitle(track.title)
                    .setContentText(noSpaceError ? ResourceHelper.getString(this,R.string.string_resource_039) : ResourceHelper.getString(this,R.string.string_resource_065))
                    .setProgress(0,0,false)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(false);
            // Tapping the failure notification sends the original intent back to this service and
            // so starts the download again. The notification id is the request code, so each track
            // keeps its own PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with this
            // intent's.
            PendingIntent pendingIntent = PendingIntent.getService(this, track.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            if(mNotificationManager!=null)mNotificationManager.notify((downloadType==0?track.notificationId:track.notificationId+1000),builder.build());
            // The service stops only once no other download runs.
            stopWhenIdle(startId);
        }
    }

    /**
     * Ends a download: the calling worker's entry is dropped, and the service stops once no
     * download is left. stopSelf(int) stops only for the newest start id. That id is read before
     * the map is checked, and onStartCommand writes it after registering a download, so one
     * started meanwhile keeps the service.
     */
    private void stopWhenIdle(int startId) {
        // For example, a worker started with id 3 fails after a cancel intent with id 4 set
        // lastStartId. newestId is 4, and stopSelf(4) succeeds once the map is empty.
        int newestId = Math.max(startId, lastStartId);
        // The entry is removed by value, so the key does not matter. A call from the main thread
        // matches no entry.
        activeThreads.values().remove(Thread.currentThread());
        if(activeThreads.isEmpty())stopSelf(newestId);
    }

    private void deleteFile(File file) {
        if(file!=null && file.exists())file.delete();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline, which makes
        // handleDownloadError skip the retry.
        NetworkInfo activeNetwork = cm!=null?cm.getActiveNetworkInfo():null;
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    private File createOutputFile(DownloadTrack track, int downloadType) {
        String dir_name;
        // The directory comes from MainActivity. When it is null, no file is reserved and
        // onStartCommand reports a no-space error.
        File externalStorage = MainActivity.getDownloadDirectory(this);
        if(externalStorage!=null){
            dir_name=externalStorage.getAbsolutePath();
            String finalName = track.title + (downloadType==0?ResourceHelper.getString(this,R.string.mp3_extension_string): ResourceHelper.getString(this,R.string.avi_extension_string));
            // Replace characters that are not allowed in file names
            finalName = finalName.replaceAll("[|\\?*<\":>+\\[\\]/'\\\\]", ResourceHelper.getString(this,R.string.alt_tire_string));
            File f = new File(dir_name+ResourceHelper.getString(this,R.string.slash_string)+finalName);
            // The parent is created if missing. The return value is not checked, and a failure
            // shows up later when the worker opens the file.
            f.getParentFile().mkdirs();
            int i = 0;
            // Append a counter until the name is free
            while(f.exists()){
                // This drops the last four characters of finalName, then appends the opening text,
                // the counter and the closing part, which ends in finalName's own extension. The
                // counter starts at 1 and rises until no file with that name exists.
                f = new File(dir_name+ResourceHelper.getString(this,R.string.slash_string)+finalName.substring(0,finalName.length()-4)+ResourceHelper.getString(this,R.string.parantez_ac)+(++i)+ResourceHelper.getString(this,R.string.mp3_filename_part_string).replace(ResourceHelper.getString(this,R.string.mp3_extension_string),finalName.substring(finalName.length()-4)));
            }
            // The name is taken at once, so a download with the same title started before this
            // one's worker writes picks the next free name.
            try{
                f.createNewFile();
            }
            catch(IOException e){
                // A failed reservation is only logged, and the File is still returned, so the
                // worker can still open it for writing.
                e.printStackTrace();
            }
            return f;
        }
        return null;
    }

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26. Creating a channel that already exists does not fail,
        // so this is safe to call on every start and in every worker.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CharSequence name = ResourceHelper.getString(context, R.string.notification_channel_download);
            String description = ResourceHelper.getString(context, R.string.notification_channel_download);
            // Low importance together with no sound, lights or vibration keeps the frequent
            // progress updates silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(ResourceHelper.getString(context, R.string
                    .notification_channel_download), name, importance);
            channel.setDescription(description);
            channel.setSound(null,null);
            channel.enableLights(false);
            channel.enableVibration(false);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * This runs on a worker thread but calls the service's handleDownloadError and stopWhenIdle
     * directly. Every notify and cancel uses the same id formula as onStartCommand.
     */
    private class DownloadTask implements Runnable{
        /**
         * These fields are set once in the constructor. context is the service itself, as passed
         * from onStartCommand.
         */
        private DownloadTrack track;
        private File file;
        private ResultReceiver receiver;
        private int startId;
        private Intent intent;
        private Context context;
        private int downloadType;
        private int engineId;

        DownloadTask(DownloadTrack track,File file,ResultReceiver receiver,int downloadType,int startId,Intent intent,Context context,int engineId){
            this.track = track;
            this.file = file;
            this.receiver = receiver;
            this.downloadType=downloadType;
            this.startId = startId;
            this.intent = intent;
            this.context = context;
            this.engineId = engineId;
        }

        @Override
        public void run() {
            try{
                // A channel failure is only logged and the download goes on. handleDownloadError
                // runs here only if printing the trace throws.
                ServiceDownloadCustom.createNotificationChannel(context);
            }
            catch (Exception e){
                try{
                    e.printStackTrace();
                }
                catch(Exception ee){
                    ee.printStackTrace();
                    handleDownloadError(file,intent,ee,track,downloadType,startId,engineId);
                    return;
                }
            }
            try {

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder b = new NotificationCompat.Builder(context, ResourceHelper.getString(context, R.string.notification_channel_download));

                URL url =new URL(track.url);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                // The connect timeout is 10 seconds and the read timeout is 20 seconds. Either one
                // raises SocketTimeoutException, which handleDownloadError treats as a retryable
                // network failure.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(20000);

                if (downloadType==0) {
                    // Only audio downloads turn off automatic redirects, so their 301 and 302
                    // responses reach the manual handling below. Video keeps the connection's
                    // default redirect behaviour.
                    urlConnection.setInstanceFollowRedirects(false);
                }

                // Follow a single redirect manually, escaping spaces in the target
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                        urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String redirect = urlConnection.getHeaderField(ResourceHelper.getString(context, R.string.string_location_name));
                    // Without a Location header the original response is kept and then fails or
                    // passes the length check.
                    if (redirect != null) {
                        urlConnection.disconnect();
                        url = new URL(redirect.replace(ResourceHelper.getString(context, R.string.string_space_name), ResourceHelper.getString(context, R.string.string_percenttwenty_name)));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(20000);
                    }
                }

                // For the redirected connection this opens it; for the original one the request
                // has already been made by getResponseCode.
                urlConnection.connect();

                long totalsize = urlConnection.getContentLength();

                // getContentLength returns -1 when the length is unknown, so such responses also
                // fail here, along with bodies under 1000 bytes. The exception goes to the retry
                // path when online.
                if (totalsize < 1000) {
                    throw new Exception(ResourceHelper.getString(context, R.string.exception_length));
                }

                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                // The file is opened only after the length check, so a rejected response leaves
                // only the empty reserved file, which handleDownloadError deletes.
                OutputStream os = new FileOutputStream(file);
                b.setContentTitle(track.title)
                        .setContentText(ResourceHelper.getString(ServiceDownloadCustom.this, R.string.string_resource_042))
                        .setContentIntent(contentIntent)
                        .setProgress(100, 0, true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(false)
                .setChannelId(ResourceHelper.getString(context, R.string.notification_channel_download));
                int max = 100;
                // Starting at -1 and -50 makes the first computed percentage, even 0, pass every
                // check below and be sent at once.
                int lastProgressSent = -1;
                int lastProgressSentNotif = -50;
                int lastProgressSentToEngine = -50;
                byte[] data = new byte[1024];
                long total = 0;
                int count;

                while ((count = is.read(data)) != -1) {
                    // Thread.interrupted clears the flag, so it is tested once per 1024-byte read,
                    // before that chunk is written.
                    if(Thread.interrupted()){
                        os.flush();
                        os.close();
                        is.close();
                        urlConnection.disconnect();
                        if(mNotificationManager!=null)mNotificationManager.cancel((downloadType==0?track.notificationId:track.notificationId+1000));
                        // The service may stop here before the partial file is deleted on the next
                        // line; the deletion still runs on this worker thread.
                        stopWhenIdle(startId);
                        deleteFile(file);
                        return;
                    }
                    total += count;
                    // The arithmetic is done in long, so large files do not overflow. For example,
                    // with totalsize 2000, a first read of 1024 bytes gives 1024*100/2000 = 51.
                    int progress = (int) ((total * max) / totalsize);
                    if(lastProgressSent!=progress){
                        // The receiver gets code 8344 each time the percentage rises by at least
                        // one, with the track attached.
                        if(lastProgressSentToEngine<=(progress-1)){
                            Bundle bData = new Bundle();
                            bData.putInt(ResourceHelper.getString(context, R.string.handler_progress), progress);
                            bData.putInt(ResourceHelper.getString(ServiceDownloadCustom.this, R.string.id_string_name), track.notificationId);
                            bData.putInt(ResourceHelper.getString(context, R.string.intent_extra_download_type), downloadType);
                            bData.putSerializable(ResourceHelper.getString(context, R.string.intent_extra_track), track);
                            receiver.send(8344, bData);
                            lastProgressSentToEngine = progress;
                        }
                        // Update the notification only every 10 percent
                        if(lastProgressSentNotif<=progress-10){
                            // The notification updates at most about ten times over a download,
                            // such as at 0, 10 and 20 percent, which limits notify calls.
                            b.setChannelId(ResourceHelper.getString(context,R.string.notification_channel_download))
                                    .setProgress(max, progress, false)
                                    .setContentText(ResourceHelper.getString(ServiceDownloadCustom.this,R.string.string_resource_042))
                                    .setOngoing(false);
                            if(mNotificationManager!=null)mNotificationManager.notify((downloadType==0?track.notificationId:track.notificationId+1000),b.build());
                            lastProgressSentNotif=progress;
                        }
                        lastProgressSent=progress;
                    }
                    // Progress is computed from the running total before this chunk is written, so
                    // a reported percentage can lead the file by one chunk.
                    os.write(data, 0, count);
                }
                os.flush();
                os.close();
                is.close();
                urlConnection.disconnect();
                Bundle bData = new Bundle();
                bData.putInt(ResourceHelper.getString(context, R.string.handler_progress), 100);
                bData.putInt(ResourceHelper.getString(ServiceDownloadCustom.this, R.string.id_string_name), track.notificationId);
                bData.putSerializable(ResourceHelper.getString(context, R.string.handler_file), file);
                bData.putSerializable(ResourceHelper.getString(context, R.string.intent_extra_track), track);
                bData.putInt(ResourceHelper.getString(context, R.string.intent_extra_download_type), downloadType);
                // The final 8344 always reports 100 and also carries the file, which is how this
                // bundle differs from the in-loop ones.
                receiver.send(8344, bData);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceDownloadCustom.this);
                try{
                    if(file!=null && file.exists() && downloadType==0){
                        // Thumbnails default to off and tags default to on when the user has not
                        // set these preferences.
                        boolean wantThumbnail = prefs.getBoolean(ResourceHelper.getString(ServiceDownloadCustom.this,R.string.settings_thumb_key),false);
                        boolean wantMetadata = prefs.getBoolean(ResourceHelper.getString(ServiceDownloadCustom.this,R.string.settings_tag_key),true);
                        Runtime runtime = Runtime.getRuntime();

                        // For example, a 10 MiB file needs more than 10*2 + 5 = 25 MiB of free
                        // heap. Files of 30 MiB or more are never tagged.
                        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                        long remaining  = runtime.maxMemory() - usedMemory;
                        // Only tag files that fit comfortably in the remaining heap
                        if(file.length()<31457280L && remaining>(file.length()*2+5242880L)){
                            MetadataTagger metadataTagger = new MetadataTagger(track,file,context,wantThumbnail,wantMetadata);
                            metadataTagger.writeTags();
                        }
                    }
                }
                catch(Throwable t){
                    t.printStackTrace();
                }

                try{
                    // The scan broadcast and the MediaScanner are both attempted in one try, and a
                    // failure in either is only logged.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = FileUris.getUri(context,file);
                    FileUris.addPermissions(mediaScanIntent);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                    new MediaScanner(ServiceDownloadCustom.this.getApplicationContext(), file);
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    if(file!=null){
                        // The finished file is recorded by track id, path, title and type. A
                        // database failure does not change the outcome reported to the receiver.
                        DownloadDatabase db = DownloadDatabase.getInstance(context);
                        db.insertDownload(track.trackId,file.getAbsolutePath(),track.title,downloadType);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                // When the clear setting is on, the notification is removed; otherwise it becomes
                // a finished notice that opens the file.
                if(prefs.getBoolean(ResourceHelper.getString(ServiceDownloadCustom.this,R.string.settings_clear_key),false)){
                    if(mNotificationManager!=null)mNotificationManager.cancel((downloadType==0?track.notificationId:track.notificationId+1000));
                }
                else{
                    b.setChannelId(ResourceHelper.getString(context,R.string.notification_channel_download))
                            .setContentIntent(contentIntent);
                    b.setContentText(ResourceHelper.getString(ServiceDownloadCustom.this,R.string.string_resource_064))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setProgress(0,0,false)
                            .setOngoing(false);
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The MIME type comes from a resource chosen by type; for any type other than
                    // 0 or 1, the view intent has no data.
                    if(downloadType==0)launchIntent.setDataAndType(FileUris.getUri(context,file),ResourceHelper.getString(context,R.string.audio_mpeg));
                    else if(downloadType==1)launchIntent.setDataAndType(FileUris.getUri(context,file),ResourceHelper.getString(context,R.string.video_mpeg));
                    FileUris.addPermissions(launchIntent);
                    b.setContentIntent(PendingIntent.getActivity(context,0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT));
                    b.setAutoCancel(true);
                    if(mNotificationManager!=null)mNotificationManager.notify((downloadType==0?track.notificationId:track.notificationId+1000),b.build());
                }
                // Success ends like a cancel, through stopWhenIdle with this worker's start id.
                stopWhenIdle(startId);
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any exception in the transfer ends up here, including a bad URL, the length
                // check and write errors.
                handleDownloadError(file,intent,e,track,downloadType,startId,engineId);
            }
        }
    }
}
