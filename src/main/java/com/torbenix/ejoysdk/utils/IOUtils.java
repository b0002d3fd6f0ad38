/*
 * Stream helpers; copy leaves both streams open for the caller to close, and closeQuietly drops an
 * IOException from close.
 */
package com.torbenix.ejoysdk.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            // Only len bytes are written, since a read may fill the buffer only partly.
            out.write(buffer, 0, len);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
