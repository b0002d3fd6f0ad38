/*
 * Runs file downloads on the SDK's high-priority network task pool and reports them to
 * EjoyDownloadBatchSubmitManager under the request's batch cbid and cbid. request registers a
 * Download under its taskId in sDownloads and posts the work. download opens the connection,
 * streams the body through FileHttpResponseHandler, sends throttled DOWNLOAD_PROGRESS callbacks
 * and then one result. batchStopDownloadRequest removes entries, cuts their connections and
 * reports each one as cancelled. The map settles every race between these: only the side whose
 * remove takes this taskId's own Download reports, so a download gets either its result or its
 * cancellation, never both.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * File downloads for the batch manager's requests, on the SDK's network threads: progress and
 * results go to EjoyDownloadBatchSubmitManager under the request's batch_submit_cbid.
 */
public class EjoyHttp {
    private static final String TAG = "EjoyHttp";
    public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    /**
     * Result code for any IOException, including timeouts; an HTTP failure carries its status as
     * the code instead.
     */
    public static final int CODE_IO_ERROR = 7011002;
    /**
     * Used for both the connect and the read, so a server that stays silent for 20 s ends the
     * download with an IOException.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * The downloads not yet ended, by taskId.
     */
    private static final ConcurrentHashMap<String, Download> sDownloads = new ConcurrentHashMap<>();

    /**
     * One download's callback ids and its live connection. Its identity, not its taskId, tells
     * whether an entry in sDownloads still belongs to this download.
     */
    private static class Download {
        final int batchCbid;
        final int cbid;
        /**
         * Volatile because batchStopDownloadRequest reads it from another thread to disconnect; it
         * stays null until download has opened the connection.
         */
        volatile HttpURLConnection connection;

        Download(int batchCbid, int cbid) {
            this.batchCbid = batchCbid;
            this.cbid = cbid;
        }
    }

    /**
     * Downloads params.url into the dest of params.params.
     */
    public static void request(final HttpRequestMethod method, int cbid, JSONObject params, byte[] data) {
        final String url = params.optString("url");
        JSONObject opts = params.optJSONObject("params");
        final File dest = new File(opts.optString("dest"));
        final String taskId = opts.optString("taskId");
        // A missing batch cbid reads as 0.
        final Download download = new Download(params.optInt(EjoyDownloadBatchSubmitManager.BATCH_SUBMIT_CBID_KEY), cbid);
        // Registered before posting, so a stop that arrives before the task runs already finds the
        // entry.
        sDownloads.put(taskId, download);
        TaskPool.postNetworkTaskHigh(new Runnable() {
            @Override
            public void run() {
                // Skips the work when, while the task waited, the entry was stopped or replaced by
                // a newer request with the same taskId.
                if (sDownloads.get(taskId) == download) {
                    download(method, url, dest, taskId, download);
                }
            }
        });
    }

    private static void download(HttpRequestMethod method, String url, File dest, String taskId, final Download download) {
        final EjoyDownloadBatchSubmitManager manager = EjoyDownloadBatchSubmitManager.getInstance();
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Published before any blocking call, so a stop can disconnect the connection
            // mid-request.
            download.connection = connection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            // Blocks until the status line arrives; this is the first network I/O.
            int status = connection.getResponseCode();
            if (sDownloads.get(taskId) != download) {
                return; // stopped before its connection could be cut
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status but 200 fails with the status itself as the code; for example, a 404
                // gives code 404.
                fail(result, status, "http status " + status + ": " + url);
            } else {
                try (InputStream in = connection.getInputStream()) {
                    new FileHttpResponseHandler(dest, new FileHttpResponseHandler.ProgressListener() {
                        @Override
                        public void onProgress(long current, long total) {
                            JSONObject progress = new JSONObject();
                            JsonUtil.putObject(progress, "current", current);
                            JsonUtil.putObject(progress, "total", total);
                            manager.onLuaCallback(download.batchCbid, DOWNLOAD_PROGRESS, download.cbid, progress);
                        }
                    }).handleResponse(in, connection.getContentLengthLong());
                }
                // Reached only when handleResponse has returned, which means the temp file was
                // renamed into dest.
                JsonUtil.putObject(result, "ret", true);
                JsonUtil.putString(result, "dest", dest.getPath());
            }
        } catch (IOException e) {
            // e.toString() keeps the exception class in msg, for example a read timeout's
            // SocketTimeoutException.
            fail(result, CODE_IO_ERROR, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return of a stopped download.
                connection.disconnect();
            }
        }
        // A stopped download has already been reported as cancelled.
        if (sDownloads.remove(taskId, download)) {
            manager.onAsyncCallResponse(download.batchCbid, download.cbid, result);
        }
    }

    private static void fail(JSONObject result, int code, String msg) {
        LogUtil.w(TAG, "download failed, code:" + code + ", msg:" + msg);
        JsonUtil.putObject(result, "ret", false);
        JsonUtil.putInt(result, "code", code);
        JsonUtil.putString(result, "msg", msg);
    }

    /**
     * Stops the downloads with these taskIds; each reports onDownloadCancelled.
     */
    public static void batchStopDownloadRequest(String multiTaskId, Iterator<String> taskIds) {
        // Each id is removed first, which makes the download's own final remove fail so that it
        // sends no result; ids already ended or never known are skipped.
        while (taskIds.hasNext()) {
            String taskId = taskIds.next();
            Download download = sDownloads.remove(taskId);
            if (download == null) {
                continue;
            }
            HttpURLConnection connection = download.connection;
            // Null when the task has not opened its connection yet; the task then stops itself at
            // the check before starting or at the check after the response code.
            if (connection != null) {
                connection.disconnect();
            }
            LogUtil.d(TAG, "download stopped, multiTaskId:" + multiTaskId + ", taskId:" + taskId);
            EjoyDownloadBatchSubmitManager.getInstance().onDownloadCancelled(download.batchCbid, download.cbid);
        }
    }
}
