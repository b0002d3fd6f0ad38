/*
 * Copies packaged assets out to storage. copyAsset treats a path as a folder when AssetManager
 * lists children under it, creating the folder and recursing into each child, and as a file
 * otherwise; any IOException stops the copy where it is and is only logged by copyAssets.
 */
package com.torbenix.unitysdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.torbenix.ejoysdk.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Copies the packaged asset file at relativePath to the file path, or the asset folder at
     * relativePath, with everything under it, into the folder path.
     */
    public static void copyAssets(Context context, String relativePath, String path) {
        try {
            copyAsset(context.getAssets(), relativePath, new File(path));
        } catch (IOException e) {
            Log.e(TAG, "copyAssets failed: " + relativePath + " -> " + path + ", " + e);
        }
    }

    private static void copyAsset(AssetManager assets, String relativePath, File dest) throws IOException {
        String[] children = assets.list(relativePath);
        // An empty asset folder lists no children either, so it goes to open below like a file.
        if (children != null && children.length > 0) {
            dest.mkdirs();
            for (String child : children) {
                copyAsset(assets, relativePath + "/" + child, new File(dest, child));
            }
            return;
        }
        // Parents are made so a single file can be copied into a folder that doesn't exist yet.
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // An existing dest file is overwritten.
        try (InputStream in = assets.open(relativePath); OutputStream out = new FileOutputStream(dest)) {
            IOUtils.copy(in, out);
        }
    }
}
