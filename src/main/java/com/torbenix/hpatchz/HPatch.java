/*
 * Static Java front end to the native hpatchz library, which the class loads at class
 * initialization, before any of its native methods can run. Callers pass paths for the old data,
 * the output, the diff file and, for directory patching, a scratch path and a listener object. The
 * native routines return an int status, which patchDir also logs. initAssetManager keeps an
 * AssetManager reference and also hands it to the native side.
 */
package com.torbenix.hpatchz;

import android.content.res.AssetManager;
import android.util.Log;

public class HPatch {

    static private final String TAG = HPatch.class.getSimpleName();

    static {
        System.loadLibrary("hpatchz");
        Log.i("Hpatch", "loadLibrary Success");
    }

    private static AssetManager assetManager;
    public native static void setAssetManager(AssetManager assetManager);
    public native static int patch_dir(String old_path, String new_path, String hdiff_path, String tmp_path, Object progressListener);
    public native static int patch(String old_path, String new_path, String hdiff_path, long max_file_size);
    public static final int patch(String old_path, String new_path, String hdiff_path) {
        return patch(old_path, new_path, hdiff_path, -1);
    }

    public final static int patchDir(String old_path, String new_path, String hdiff_path, String tmp_path, Object listener) {
        int result = patch_dir(old_path, new_path, hdiff_path, tmp_path, listener);
        Log.i(TAG, "patchDir result is " + result);
        return result;
    }
    public static void initAssetManager(AssetManager assetManager) {
        HPatch.assetManager = assetManager;
        setAssetManager(assetManager);
    }
}
