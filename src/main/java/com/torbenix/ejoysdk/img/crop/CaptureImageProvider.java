/*
 * Serves one fixed file, ejoy_capture.jpg in the app's cache dir, under a content uri whose
 * authority is the package name plus ".ejoy.capture". This lets a camera app write a capture into
 * the app's private storage. CropImage puts getUri's uri into the capture intent and reads it back
 * as the result, so each capture overwrites the last. Only openFile does any work.
 */
package com.torbenix.ejoysdk.img.crop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lends the camera app the file in the cache dir that its capture is written to, as a content
 * uri, so no file:// uri leaves the app.
 */
public class CaptureImageProvider extends ContentProvider {
    private static final String FILE_NAME = "ejoy_capture.jpg";

    static Uri getUri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".ejoy.capture")
                .path(FILE_NAME).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the one file name is served; any other uri fails.
        if (!FILE_NAME.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getCacheDir(), FILE_NAME);
        // The caller's mode string sets the access; a camera writing passes "w", which also
        // creates the file.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
