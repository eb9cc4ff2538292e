/*
 * An IntentService that handles four intent actions: downloading a file to a local export path,
 * building the blocking map, reporting spam, and counting down a forced-update notice. Download
 * requests go to a background HandlerThread, whose handler finds the destination file, builds a
 * progress notification and starts an AsyncTask. The task fetches the URL with an HTTP GET and
 * resumes into a ".download" temp file with a Range header when one exists. On success it renames
 * the temp file and posts a notification that opens BlacklistActivity. The handler, the task and
 * its callbacks share url, fileName, destFile, tempFile and the notification fields.
 */
package com.lorreto.vblocker;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.NotificationHelper;
import com.lorreto.vblocker.billing.SpamSyncManager;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DownloadService extends IntentService {
    /**
     * Handler bound to the background HandlerThread's looper; download requests are posted to it
     * as message 1.
     */
    private Handler handler ;
    private Looper looper ;

    private NotificationCompat.Builder notificationBuilder ;
    private NotificationManager notificationManager ;
    /**
     * Set from the current time in onHandleIntent and used for every progress and completion
     * update, so they replace one another in the same notification slot.
     */
    private int notificationId ;
    private Notification notification ;


    /**
     * Written only by DownloadHandler from message 1 and read by the running DownloadTask; a new
     * request overwrites them.
     */
    private String url ;
    private String fileName ;

    private DownloadTask downloadTask ;

    /**
     * tempFile receives bytes while the download runs and is renamed to destFile on success; its
     * path is destFile's path plus DOWNLOAD_EXTENSION.
     */
    private File tempFile ;
    private File destFile ;

    public DownloadService(String name) {
        super(name);
    }

    /**
     * No-argument constructor, which the system needs to create the service; the class's simple
     * name becomes the worker thread name.
     */
    public DownloadService() {
        super(DownloadService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getLooper is called only after start, because it returns null for a thread that was
        // never started.
        HandlerThread thread = new HandlerThread(DownloadService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new DownloadHandler(looper);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // url and fileName are sent with message 1, and the handler copies them into fields
        // when it processes that message.
        if (DownloadService.ACTION_DOWN_SMSBLACKLIST.equals(intent.getAction())) {
            String url = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("filename");

            // The cast keeps only the low 32 bits of the time value, so the id can be any int,
            // including a negative one.
            notificationId = (int) Math.abs(System.currentTimeMillis()) ;

            // Stores notificationId + 1 in preferences, not the id itself.
            PreferenceStore.setNotifyId(DownloadService.this,notificationId + 1);

            // Message 1 carries a two-element array; DownloadHandler reads index 0 as the url and
            // index 1 as the file name.
            handler.sendMessage(handler.obtainMessage(1, new String[] { url, fileName }));
        } else if(ACTION_CREATE_MAP.equals(intent.getAction())) {
            DebugLog.log("ACTION_CREATE_MAP");
            BlockingManager.getInstance().initialize(DownloadService.this);
        } else if(ACTION_SPAM_UPDATE.equals(intent.getAction())) {
            DebugLog.log("ACTION_SPAM_UPDATE");
            try {
                // Exceptions are caught and logged, so a failed report ends only this branch.
                SpamSyncManager.getInstance().reportSpamToCommunity(BlockerApplication.getAppContext( ),true);
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.log("ACTION_SPAM_UPDATE ERR-->"+e.getLocalizedMessage());
            }
        }  else if(ACTION_FORCE_UPDATE.equals(intent.getAction())) {
            // Each force-update intent lowers the stored countdown by one and saves it. Example: a
            // stored 11 becomes 10, which is in the list below, so updateNow is set and a title
            // showing 10 is posted. A stored 9 becomes 8, reaches the last branch and clears
            // updateNow.
            int code = PreferenceStore.getUpdateNowCode(DownloadService.this) - 1;
            DebugLog.log("ACTION_FORCE_UPDATE-->"+code);
            PreferenceStore.setUpdateNowCode(DownloadService.this, code);
            if((10 == code) || (5 == code) || ( 2 == code) || (1 == code)) {
                PreferenceStore.setUpdateNow(DownloadService.this, true);
                NotificationHelper.showUpdateNotification(DownloadService.this, String.format(getResources().getString(R.string.force_update_noti_title),getResources().getString(R.string.app_name),code), getResources().getString(R.string.force_update_noti_msg));
            } else if (code <= 0 ) {
                // At zero or below, the countdown is pinned to 0, the update is marked due, the
                // scheduled force update is cancelled, and the "now" title is shown without a
                // count.
                PreferenceStore.setUpdateNowCode(DownloadService.this, 0);
                PreferenceStore.setUpdateNow(DownloadService.this, true);
                VBlockerUtils.cancelForceUpdate(DownloadService.this);
                NotificationHelper.showUpdateNotification(DownloadService.this, String.format(getResources().getString(R.string.force_update_noti_title_now),getResources().getString(R.string.app_name)), getResources().getString(R.string.force_update_noti_msg));
            } else {
                PreferenceStore.setUpdateNow(DownloadService.this, false);
            }
        }
    }

    /**
     * Must run after fileName is set, because the title is captured here; the task reuses this
     * builder for progress and final text.
     */
    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder( this );
        notificationBuilder.setContentTitle( fileName )
                .setContentText(getString(R.string.download_in_progress))
                .setSmallIcon( R.drawable.push_icon )
                .setTicker(getString(R.string.downloading_));
        notificationBuilder.setAutoCancel(true) ;
    }

    /**
     * Cancels any task still held before replacing it, so the service keeps a reference to only
     * the newest download.
     */
    private void startDownload() {
        if( downloadTask != null ) {
            downloadTask.cancel( true );
            downloadTask = null ;
        }

        downloadTask = new DownloadTask() ;
        notification = notificationBuilder.build() ;
        downloadTask.execute();
    }

    /**
     * Returns true only when the file is already complete or the body was fully written. Returns
     * false on any unexpected status, too little storage, lost network or exception.
     */
    public class DownloadTask extends AsyncTask<Void,Integer,Boolean> {
        private RandomAccessFile output ;

        private AndroidHttpClient httpClient ;
        private HttpResponse response ;
        private HttpGet request ;

        /**
         * downloadedBytes is the temp file's size when resuming and serves as the progress offset;
         * totalLength is the Content-Length of the first response.
         */
        private long downloadedBytes ;
        private long totalLength ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute() ;
        }

        @Override
        protected Boolean doInBackground( Void... params ) {
            // The first GET, sent without a Range header, learns the full length and requires a
            // 200 before any resume decision.
            try {
                httpClient = AndroidHttpClient.newInstance( "DownloadTaskUtil" );
                request = new HttpGet( url );

                response = httpClient.execute( request );
                if( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) {
                    return false ;
                }

                totalLength = response.getEntity().getContentLength() ;

                // If the finished file already has the advertised length, nothing is fetched and
                // true is returned, so onPostExecute still takes its success path.
                if( destFile.exists() && totalLength == destFile.length() ) {
                    return true ;
                } else if( tempFile.exists() ) {
                    // Resume a partial download from where the temp file ends
                    request.addHeader("Range", "bytes=" + tempFile.length() + "-");

                    // Example: a 4000-byte temp file sends "bytes=4000-", and progress starts
                    // counting from 4000.
                    downloadedBytes = tempFile.length();

                    // The first client is closed and a fresh one sends the ranged request; its
                    // response supplies the body read below.
                    httpClient.close();
                    httpClient = AndroidHttpClient.newInstance( "DownloadTaskUtil" );
                    response = httpClient.execute( request );
                    final int statusCode = response.getStatusLine().getStatusCode();
                    if( statusCode == HttpStatus.SC_OK ) {
                        // The whole body was sent, so the partial data is discarded.
                        tempFile.delete();
                        downloadedBytes = 0;
                    } else if( statusCode != HttpStatus.SC_PARTIAL_CONTENT ) {
                        // Any status other than 200 or 206 fails the download.
                        return false ;
                    }
                }
                final long freeStorageBytes = VBlockerUtils.getAvailableStorageBytes() ;

                // Only the missing bytes must fit: the full length minus what the temp file holds.
                // Example: 10000 total with 4000 on disk needs 6000 free; after a 200 deleted the
                // file, all 10000 are needed.
                if( (totalLength - tempFile.length()) > freeStorageBytes ) {
                    return false;
                }

                // This wrapper publishes a running byte count on every write, which drives the
                // notification progress.
                output = new ProgressRandomAccessFile( tempFile, "rw" );

                // Shows 0 percent before the first byte; onProgressUpdate ignores the second
                // value.
                publishProgress( 0, (int) totalLength ) ;

                InputStream inputStream = response.getEntity().getContent();

                if( inputStream == null || output == null ) return false ;

                int count = 0 ;
                byte data[] = new byte[ 16384 ];
                BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream, 16384 );

                try {
                    // Writing starts at the file's end, so new bytes follow any resumed data.
                    output.seek( output.length() );

                    int readCount ;
                    // Reads in chunks of up to 16384 bytes and checks the network after each one,
                    // failing as soon as it is disconnected.
                    while( ( readCount = inputStream.read( data ) ) != -1 ) {
                        output.write( data, 0, readCount );
                        count += readCount ;

                        if( !VBlockerUtils.isNetworkConnected(DownloadService.this) ) {
                            return false ;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false ;
                } finally {
                    // Runs on every exit from the loop, including the early returns, so the file
                    // and streams are closed.
                    output.close();

                    bufferedInputStream.close() ;
                    inputStream.close() ;
                }
                return true;
            } catch ( Exception e ) {
                return false ;
            }
        }

        @Override
        protected void onProgressUpdate( final Integer... values ) {
            super.onProgressUpdate( values );
            try {
                // Percent is (bytes written this run + resumed bytes) * 100 / totalLength.
                // Example: 2000 written after resuming at 4000, with totalLength 10000, gives 60.
                // Exceptions, such as division by a zero totalLength, are caught, so a failed
                // update leaves the task running.
                final int progress =  (int) ((( values[ 0 ] + downloadedBytes ) * 100L ) / totalLength );
                notificationBuilder.setProgress( 100, progress, false ) ;
                notification = notificationBuilder.build() ;
                notificationManager.notify( notificationId, notification );
            } catch ( Exception e ) {
            }
        }

        @Override
        protected void onPostExecute( final Boolean status ) {
            super.onPostExecute( status ) ;

            // Runs on the main thread after doInBackground; the client is closed here because
            // doInBackground's returns leave it open.
            if( httpClient != null ) {
                httpClient.close();
                httpClient = null ;
            }
            String contextText = "";
            if( status ) {
                // The temp file becomes the final file only on success; a failed run leaves it in
                // place, so a later request for the same destination can resume from it.
                tempFile.renameTo( destFile );
                contextText = getResources().getString( R.string.download_complete ) ;
            } else {
                contextText = getResources().getString( R.string.error_download ) ;
            }

            // setProgress(0, 0, false) removes the progress bar from the notification.
            notification = notificationBuilder.setContentText( contextText ).setProgress( 0, 0, false ).build() ;

            if( status ) {
                // On success, the status notification is replaced by one whose tap opens
                // BlacklistActivity with the saved path as "url" and type "2".
                Intent intent = new Intent( DownloadService.this, BlacklistActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP ) ;

                // Kept in a static field so the last completed path stays readable after the task
                // ends.
                lastDownloadPath = destFile.getPath() ;
                intent.putExtra( "url", lastDownloadPath.trim() );
                intent.putExtra( "type", "2" );

                PendingIntent pendingIntent = PendingIntent.getActivity( DownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

                NotificationCompat.Builder builder = new NotificationCompat.Builder( DownloadService.this );
                builder.setContentTitle( getString( R.string.download_complete ) );
                builder.setSmallIcon( R.drawable.push_icon );
                builder.setContentText(getResources().getString(R.string.click_to_view)) ;
                builder.setContentIntent( pendingIntent );
                notification = builder.getNotification() ;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS ;
            }

            // Uses the same notificationId as the progress updates, so the final state replaces
            // the progress notification.
            notificationManager.notify( notificationId, notification );
        }

        /** RandomAccessFile that publishes the number of bytes written so far. */
        private final class ProgressRandomAccessFile extends RandomAccessFile{
            /**
             * Bytes written through this file in the current run, excluding resumed bytes; it is
             * the value onProgressUpdate receives as values[0].
             */
            private int progress = 0 ;

            public ProgressRandomAccessFile(final File file,
                                            final String mode) throws FileNotFoundException {
                super( file, mode );
            }

            @Override
            public void write( final byte[] buffer,
                               final int byteOffset,
                               final int byteCount) throws IOException {
                // publishProgress is called on the writing thread, and AsyncTask delivers each
                // value to onProgressUpdate on the main thread.
                super.write( buffer, byteOffset, byteCount );
                progress += byteCount;
                publishProgress( progress );
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the HandlerThread: copies the request into the service fields, finds the
     * destination, and starts the task only if a destination file was returned.
     */
    private final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super( looper );
        }

        @Override
        public void handleMessage(Message msg) {
            if( msg.what == 1 ) {
                String[] request = (String[]) msg.obj;
                url = request[0];
                fileName = request[1];
                destFile = VBlockerUtils.createExportFile( url, fileName );

                if (destFile != null) {
                    // Because the temp path is derived from the destination path, a repeated
                    // request for the same destination finds and resumes it.
                    tempFile = new File(destFile + DOWNLOAD_EXTENSION);
                    initNotification();
                    startDownload();
                }
            }
        }
    }

    /**
     * Path of the most recent successful download; null until one completes.
     */
    public static String lastDownloadPath = null ;

    /**
     * Intent actions matched in onHandleIntent; any other action is ignored.
     */
    public static final String ACTION_DOWN_SMSBLACKLIST = "download.action.PromotionCallNSmsBlocker";
    public static final String ACTION_CREATE_MAP = "android.action.create.map";
    public static final String ACTION_SPAM_UPDATE = "android.action.spam.update";
    public static final String ACTION_FORCE_UPDATE = "android.action.force.update";

    private static final String DOWNLOAD_EXTENSION = ".download" ;
}
