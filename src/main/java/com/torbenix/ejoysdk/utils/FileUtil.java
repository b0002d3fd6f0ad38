/*
 * Reads whole files into ResultInfo values and deletes files, reporting failure as a code or false
 * rather than an exception.
 */
package com.torbenix.ejoysdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    public static final int CODE_FILE_NOT_FOUND = 7016006;
    public static final int CODE_FILE_READ_FAILED = 7016007;

    /**
     * The file's text in extObj, or a failure for a missing or unreadable file.
     */
    public static ResultInfo readFileContent(String path) {
        // Null becomes an empty path so new File does not throw; isFile then fails and it is
        // reported as not found.
        File file = new File(path == null ? "" : path);
        if (!file.isFile()) {
            return new ResultInfo(CODE_FILE_NOT_FOUND, "file not found: " + path, null);
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            // Decoded once after the full copy, so a UTF-8 character split across two reads stays
            // intact.
            return new ResultInfo(0, "", out.toString("UTF-8"));
        } catch (IOException e) {
            return new ResultInfo(CODE_FILE_READ_FAILED, "read failed: " + path + ", " + e.getMessage(), null);
        }
    }

    public static boolean removeFile(File file) {
        return file != null && file.delete();
    }
}
