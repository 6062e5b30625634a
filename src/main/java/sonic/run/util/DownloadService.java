/*
 * Runs downloads through the system DownloadManager and reports their progress as broadcasts.
 * ACTION_START enqueues the "url" extra into the public Downloads folder and starts a thread that
 * polls that request. ACTION_STOP removes the request given by the "reqid" extra. The polling
 * thread reads the request's row every 200 ms and broadcasts ACTION_UPDATE with the request id, a
 * status name, a reason text, sizes, a percentage and, on success, the local URI. The thread stops
 * when the download succeeds, fails or its row disappears. The service is started rather than
 * bound.
 */
package sonic.run.util;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import sonic.run.co.ads.RemoteConfig;

public class DownloadService extends Service {
    /**
     * START and STOP are compared with the action of incoming intents, and UPDATE is the action of
     * every progress broadcast this class sends.
     */
    public static String ACTION_START = "DOWNLOAD_START";
    public static String ACTION_STOP = "DOWNLOAD_STOP";
    public static String ACTION_FINISH = "DOWNLOAD_FINISH";
    public static String ACTION_UPDATE = "DOWNLOAD_UPDATE";
    /**
     * Values of the "state" extra in update broadcasts, one for each DownloadManager status the
     * monitor handles.
     */
    public static String STATUS_RUNNING_NAME = "STATUS_RUNNING";
    public static String STATUS_PENDING_NAME = "STATUS_PENDING";
    public static String STATUS_SUCCESSFUL_NAME = "STATUS_SUCCESSFUL";
    public static String STATUS_PAUSED_NAME = "STATUS_PAUSED";
    public static String STATUS_FAILED_NAME = "STATUS_FAILED";
    private DownloadManager downloadManager;
    /**
     * Set in onCreate to the service itself. The monitor threads use it to send their broadcasts.
     */
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents with no action are ignored, and the service only returns.
        if (intent != null && intent.getAction() != null) {

            String action = intent.getAction();
            if (action.equals(ACTION_START)) {
                Long requestId = enqueueDownload(intent.getStringExtra("url"));
                // Monitoring starts right after enqueueing, so the first poll usually sees the
                // pending state.
                monitorDownload(requestId);
            } else if (action.equals(ACTION_STOP)) {
                long requestId = intent.getLongExtra("reqid", 0L);
                // 0 is the default when "reqid" is missing, and it means no request. After a real
                // id is removed, its monitor finds no row on the next poll and stops.
                if (requestId != 0L) {
                    downloadManager.remove(requestId);
                }
            }
        }

        // If the process is killed, the system does not recreate the service to resume these
        // requests.
        return START_NOT_STICKY;
    }

    private void monitorDownload(final Long reqid) {
        final DownloadManager.Query query = new DownloadManager.Query();
        // The filter is a single request id, so each poll returns at most one row.
        query.setFilterById(reqid);

        Thread monitor = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean downloading = true;
                // the last known percentage is kept when the sizes are not yet available
                int percent = 0;
                // An interrupt that arrives during the sleep below is caught there, which clears
                // the interrupted flag. So this check only sees interrupts that arrive outside the
                // sleep.
                while (downloading && !Thread.interrupted())
                {
                    Cursor cursor = downloadManager.query(query);
                    // An empty cursor means the request no longer exists, for example after
                    // ACTION_STOP. The loop then ends without sending a broadcast.
                    if (cursor.moveToFirst())
                    {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long finished = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        boolean hasValues = false;
                        String reasonTxt = "";
                        // The total size is not known until the server reports it, so the guard
                        // skips the calculation until then. Adding 0.5 before truncating rounds
                        // half up: 1023 of 2048 bytes gives 49.95 + 0.5 = 50.45, which becomes 50.
                        if (total > 0 && finished > 0) {
                            hasValues = true;
                            double progress = (finished * 100.0 / total);
                            percent = (int) (progress + 0.5);
                        }

                        // A new broadcast goes out on every poll that finds a row, even if nothing
                        // has changed. A status outside the five cases below sends only "reqid".
                        Intent updateIntent = new Intent(ACTION_UPDATE);
                        updateIntent.putExtra("reqid", reqid);

                        switch (status) {
                            case DownloadManager.STATUS_PAUSED:
                                // A reason code that is not listed leaves msg as the empty string.
                                switch (reason) {
                                    case DownloadManager.PAUSED_WAITING_TO_RETRY: reasonTxt="PAUSED_WAITING_TO_RETRY"; break;
                                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI: reasonTxt="PAUSED_QUEUED_FOR_WIFI"; break;
                                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK: reasonTxt="PAUSED_WAITING_FOR_NETWORK"; break;
                                    case DownloadManager.PAUSED_UNKNOWN: reasonTxt="PAUSED_UNKNOWN"; break;
                                }

                                updateIntent.putExtra("state", STATUS_PAUSED_NAME);
                                updateIntent.putExtra("msg", reasonTxt);
                                // Sizes are sent as 0 until both values are positive, while
                                // percent keeps its last computed value.
                                updateIntent.putExtra("size", (hasValues) ? total : 0);
                                updateIntent.putExtra("finished", (hasValues) ? finished : 0);
                                updateIntent.putExtra("percent", percent);

                                break;
                            case DownloadManager.STATUS_PENDING:
                                updateIntent.putExtra("state", STATUS_PENDING_NAME);
                                updateIntent.putExtra("msg", "");
                                updateIntent.putExtra("size", (hasValues) ? total : 0);
                                updateIntent.putExtra("finished", (hasValues) ? finished : 0);
                                updateIntent.putExtra("percent", percent);
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                updateIntent.putExtra("state", STATUS_RUNNING_NAME);
                                updateIntent.putExtra("msg", "");
                                updateIntent.putExtra("size", (hasValues) ? total : 0);
                                updateIntent.putExtra("finished", (hasValues) ? finished : 0);
                                updateIntent.putExtra("percent", percent);
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                updateIntent.putExtra("state", STATUS_SUCCESSFUL_NAME);
                                updateIntent.putExtra("msg", "");
                                updateIntent.putExtra("size", (hasValues) ? total : 0);
                                updateIntent.putExtra("finished", (hasValues) ? finished : 0);
                                updateIntent.putExtra("percent", percent);
                                // Only a successful download carries "uri", taken from the row's
                                // local URI column.
                                updateIntent.putExtra("uri", localUri);

                                // Success is a final state, so polling stops after this broadcast.
                                downloading = false;
                                break;
                            case DownloadManager.STATUS_FAILED:
                                switch (reason) {
                                    case DownloadManager.ERROR_CANNOT_RESUME: reasonTxt = "ERROR_CANNOT_RESUME"; break;
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND: reasonTxt = "ERROR_DEVICE_NOT_FOUND"; break;
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS: reasonTxt = "ERROR_FILE_ALREADY_EXISTS"; break;
                                    case DownloadManager.ERROR_FILE_ERROR: reasonTxt = "ERROR_FILE_ERROR"; break;
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR: reasonTxt = "ERROR_HTTP_DATA_ERROR"; break;
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE: reasonTxt = "ERROR_INSUFFICIENT_SPACE"; break;
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS: reasonTxt = "ERROR_TOO_MANY_REDIRECTS"; break;
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: reasonTxt = "ERROR_UNHANDLED_HTTP_CODE"; break;
                                    case DownloadManager.ERROR_UNKNOWN: reasonTxt = "ERROR_UNKNOWN"; break;
                                }

                                updateIntent.putExtra("state", STATUS_FAILED_NAME);
                                updateIntent.putExtra("msg", reasonTxt);
                                // A failure sends zero for size, finished and percent, whatever
                                // progress was made before.
                                updateIntent.putExtra("size", 0);
                                updateIntent.putExtra("finished", 0);
                                updateIntent.putExtra("percent", 0);

                                downloading = false;

                                break;
                        }

                        // No target package is set, so any receiver registered for ACTION_UPDATE
                        // gets this intent.
                        context.sendBroadcast(updateIntent);
                    } else {
                        downloading = false;
                    }
                    // The cursor is closed before sleeping, so no cursor is held between polls.
                    cursor.close();

                    try {
                        // With a 200 ms interval, each download sends up to five broadcasts per
                        // second.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        monitor.start();
    }

    // returns request ID
    private Long enqueueDownload(String url) {

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // Saves to the public Downloads folder under a file name that RemoteConfig derives from
        // the URL.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, RemoteConfig.getFileNameFromUrl(url));
        // With VISIBILITY_VISIBLE, the system notification is shown while the download runs but
        // not after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.allowScanningByMediaScanner();

        return downloadManager.enqueue(request);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients work only through start intents and broadcasts.
        return null;
    }
}
