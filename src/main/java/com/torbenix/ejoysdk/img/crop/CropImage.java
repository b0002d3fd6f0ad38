/*
 * Builds the image-picking intents and reads back their result. getPickImageChooserIntent resolves
 * the camera, document and gallery intents into one explicit intent per app and wraps them in a
 * chooser. getPickImageResultUri maps the returned Intent back to the picked uri or, for the
 * camera, to CaptureImageProvider's uri. isExplicitCameraPermissionRequired tells the caller to
 * ask for CAMERA first, and ActivityResult carries the resulting uri as a Parcelable.
 */
package com.torbenix.ejoysdk.img.crop;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.torbenix.ejoysdk.EjoySDKPrivacyManager;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.grant.GrantManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picking an image from the gallery, the document pickers or the camera, and the crop result.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 303;
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /**
     * The manifest requests the camera and it is not granted.
     */
    public static boolean isExplicitCameraPermissionRequired(Activity activity) {
        // Below Android 6, or without CAMERA in the manifest, no runtime grant is needed; the
        // system refuses the capture intent only to an app that declares CAMERA without holding
        // it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && GrantManager.hasDeclarePermission(activity, Manifest.permission.CAMERA)
                && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A chooser over the gallery apps, with the document pickers and the camera when asked; the
     * camera writes to CaptureImageProvider's content uri.
     */
    public static Intent getPickImageChooserIntent(Activity activity, boolean includeDocuments, boolean includeCamera) {
        PackageManager packageManager = activity.getPackageManager();
        List<Intent> intents = new ArrayList<>();
        if (includeCamera) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to the provider's file, and the grant flags let it
            // open that uri for writing.
            capture.putExtra(MediaStore.EXTRA_OUTPUT, CaptureImageProvider.getUri(activity));
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            addResolved(packageManager, capture, intents);
        }
        if (includeDocuments) {
            addResolved(packageManager, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), intents);
        }
        // Gallery apps are added last, so one of them normally becomes the main intent.
        addResolved(packageManager, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), intents);

        // The last resolved intent heads the chooser and the rest become extra entries. For
        // example, one camera app and two gallery apps make the second gallery app the main
        // intent, with the camera and the first gallery app as extras. With nothing resolved, the
        // chooser wraps an empty Intent.
        Intent mainIntent = intents.isEmpty() ? new Intent() : intents.remove(intents.size() - 1);
        Intent chooserIntent = Intent.createChooser(mainIntent,
                activity.getString(R.string.ejoy_pick_image_intent_chooser_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        return chooserIntent;
    }

    private static void addResolved(PackageManager packageManager, Intent intent, List<Intent> intents) {
        // Each activity that can handle the template becomes its own explicit copy, keeping the
        // template's extras and flags, so each app is a separate chooser entry.
        for (ResolveInfo res : EjoySDKPrivacyManager.queryIntentActivities(packageManager, intent, 0)) {
            String packageName = res.activityInfo.packageName;
            Intent resolved = new Intent(intent);
            resolved.setComponent(new ComponentName(packageName, res.activityInfo.name));
            resolved.setPackage(packageName);
            intents.add(resolved);
        }
    }

    /**
     * The picked image's uri, or the camera's image for a capture.
     */
    public static Uri getPickImageResultUri(Activity activity, Intent data) {
        // A capture can come back with no Intent or no data, since the image went to EXTRA_OUTPUT;
        // a gallery or document pick returns its uri in data.
        boolean isCamera = data == null || data.getData() == null
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
        return isCamera ? CaptureImageProvider.getUri(activity) : data.getData();
    }

    public static final class ActivityResult implements Parcelable {
        private final Uri mUri;

        public ActivityResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the uri is written; createFromParcel reads it back with Uri's class loader.
            dest.writeParcelable(mUri, flags);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in.readParcelable(Uri.class.getClassLoader()));
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
