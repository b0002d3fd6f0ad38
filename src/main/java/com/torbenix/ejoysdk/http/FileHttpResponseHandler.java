/*
 * Streams a response body to a file so the destination only ever appears whole. Bytes go to dest
 * plus ".tmp", so "a/b.zip" is written as "a/b.zip.tmp", and the finished file is renamed onto
 * dest. A failed read, write or rename deletes the temp file and throws IOException to the caller.
 * Each handler's ProgressController limits the listener to one call per 200 ms from the copy loop.
 */
package com.torbenix.ejoysdk.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a download's body to its destination file, through a ".tmp" file beside it that takes
 * the destination's place once the body is whole, and reports its progress no more often than
 * the progress interval.
 */
public class FileHttpResponseHandler {
    public interface ProgressListener {
        void onProgress(long current, long total);
    }

    private final File mDest;
    private final ProgressListener mListener;
    private final ProgressController mProgressController = new ProgressController();

    public FileHttpResponseHandler(File dest, ProgressListener listener) {
        mDest = dest;
        mListener = listener;
    }

    public void handleResponse(InputStream body, long total) throws IOException {
        // Absolute, so a bare relative name still has a parent; the parent directories are made
        // before the temp file is opened.
        File parent = mDest.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tmp = new File(mDest.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            long current = 0;
            int len;
            // total is passed on unchanged, so it can be -1 when the length is unknown.
            while ((len = body.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                // The first chunk always reports and the last may not, so the final progress can
                // fall short of total.
                if (mProgressController.shouldNotify()) {
                    mListener.onProgress(current, total);
                }
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // Runs only after the stream is closed, so the moved file is complete.
        if (!tmp.renameTo(mDest)) {
            tmp.delete();
            throw new IOException("rename to " + mDest + " failed");
        }
    }

    public static class ProgressController {
        private static final int PROGRESS_NOTIFY_INTERVAL_MS = 200;
        /**
         * 0 makes the first call report.
         */
        private long mLastNotifyTime = 0;

        public static int getProgressNotifyInterval() {
            return PROGRESS_NOTIFY_INTERVAL_MS;
        }

        boolean shouldNotify() {
            long now = System.currentTimeMillis();
            // For example, calls at 1000, 1100 and 1250 ms report at 1000 and 1250: a 100 ms gap
            // is under the 200 ms interval, a 250 ms gap is not.
            if (now - mLastNotifyTime < PROGRESS_NOTIFY_INTERVAL_MS) {
                return false;
            }
            mLastNotifyTime = now;
            return true;
        }
    }
}
