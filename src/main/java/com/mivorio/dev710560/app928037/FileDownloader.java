/*
 * Downloads one URL per queued intent to a local file, on the IntentService worker thread, and
 * reports each stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED). Each broadcast copies the request intent's extras. onHandleIntent reads the request
 * and publishes its URI and timestamp in shared fields, then calls downloadFile. downloadFile
 * holds a wifi lock, connects through HttpHelper and streams to the target while a
 * ProgressListener sends progress. Cancel intents are handled earlier, on the main thread, in
 * onStartCommand, which matches them against those shared fields and sets the cancelled flags that
 * the worker thread reads.
 */
package com.mivorio.dev710560.app928037;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, and every broadcast goes through it, so no broadcasting method may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after a download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download being handled, set by the worker and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download; cancelling sets its own flag so the transfer learns of it
     * through onProgress.
     */
    ProgressListener progressListener;

    /**
     * Returns the target file on success, or when it already exists and overwrite is false.
     * Returns null when url or toPath is null, or after an IOException, which first sends an ERROR
     * broadcast. An IllegalArgumentException for an unguessable file name is not caught and
     * propagates.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (url != null) {
            if (toPath != null) {
                File targetFile = new File(toPath);
                if (targetFile.isDirectory()) {
                    toPath = URLUtil.guessFileName(url, null, null);
                    if (toPath != null) {
                        targetFile = new File(targetFile, toPath);
                    } else {
                        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                    }
                }
                // The existing file is returned without connecting or sending DOWNLOADING, and
                // onHandleIntent then reports it as DOWNLOADED.
                if (!overwrite && targetFile.exists()) {
                    return targetFile;
                }
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block undoes
                        // the acquire.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged, and the download goes ahead without
                            // the lock.
                            e.printStackTrace();
                        }
                    }
                    toPath = targetFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.TO_PATH", toPath);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // The listener keeps a copy of the request intent, so PROGRESS broadcasts
                    // carry the same extras as the others.
                    this.progressListener = new ProgressListener(url, new Intent(intent));
                    ProgressListener progressListener = this.progressListener;
                    if (url != null) {
                        // If HttpHelper.connect returns null, nothing is written, yet targetFile
                        // is still returned as if downloaded.
                        HttpURLConnection connection = HttpHelper.connect(url, acceptHeader, null, 30000, 60000);
                        if (connection != null) {
                            if (unacceptableMimeTypes == null || !HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                                HttpHelper.downloadTo(connection, targetFile, progressListener);
                            } else {
                                // FileNotFoundException is an IOException, so this ends in the
                                // catch below: an ERROR broadcast with this message and a null
                                // result.
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                        }
                        // Also reached after a cancelled transfer; onHandleIntent checks the
                        // cancelled flag before trusting this result.
                        return targetFile;
                    }
                    throw new IllegalArgumentException("spec cannot be null");
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(url, e.getMessage(), intent);
                } finally {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }
        return file;
    }

    /**
     * Broadcasts ERROR with the request extras, the URI and the message; listeners use FROM_URI to
     * tell which download failed.
     */
    private void sendErrorBroadcast(String url, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts CANCELLED with the request extras and the URI; called both from onStartCommand
     * and after a cancelled download finishes.
     */
    private void sendCancelledBroadcast(String url, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", url);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    public FileDownloader() {
        // Names the worker thread; intents are handled one at a time on it, in arrival order.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download as cancelled, so its onProgress stops broadcasting and
        // returns true.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were already handled in onStartCommand.
        if ("com.mivorio.dev710560.app928037.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Published before the download starts so that a concurrent cancel can be matched against
        // this request.
        this.fromUri = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev710560.app928037.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app928037.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are replaced unless the request sets OVERWRITE to false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app928037.extra.OVERWRITE", true);
        // A missing URI or path only produces an ERROR broadcast; no download is attempted.
        if (this.fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over the result. A null result without cancellation sends nothing
        // more, because downloadFile has already broadcast the error.
        if (this.cancelled) {
            sendCancelledBroadcast(this.fromUri, intent);
        } else if (file != null) {
            String url = this.fromUri;
            String absolutePath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", url);
            broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a download
        // that is still running; the cancel intent is still passed on and later ignored by
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev710560.app928037.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev710560.app928037.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev710560.app928037.extra.TIMESTAMP", 0);
                // A cancel request older than the running download does not apply to it.
                boolean timestampMatches = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI cancels nothing. Any other
                // URI must equal the current one and pass the timestamp test: with a running
                // timestamp of 1000, a cancel stamped 900 is ignored, while 1000, 2000 or 0
                // applies. stopSelf then ends the service, so onDestroy runs too.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && timestampMatches)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback passed to HttpHelper.downloadTo: it turns progress reports into PROGRESS broadcasts
     * and hands back the cancel flag.
     */
    final class ProgressListener implements HttpHelper.ProgressCallback {
        boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Returns 5% of the total size with a floor of 2 MiB. For 100,000,000 bytes it gives
            // 5,000,000; for 10,000,000 bytes, or a total of 0 before setTotalBytes, it gives
            // 2,097,152.
            return Math.max((int) (((double) this.totalBytes) * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled; the cancel flag is returned either
            // way, so the caller learns of a cancel on its next report.
            if (!this.cancelled) {
                FileDownloader fileDownloader = FileDownloader.this;
                String url = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent intent = this.requestIntent;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev710560.app928037.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.PROGRESS_BYTES", progressBytes);
                // Still 0 if setTotalBytes was never called, so receivers cannot compute a
                // percentage in that case.
                broadcastIntent.putExtra("com.mivorio.dev710560.app928037.extra.TOTAL_BYTES", totalBytes);
                fileDownloader.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stored for later progress broadcasts and for sizing getBufferSize.
            this.totalBytes = totalBytes;
        }
    }
}
