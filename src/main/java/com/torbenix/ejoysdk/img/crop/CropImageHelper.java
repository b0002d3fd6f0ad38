package com.torbenix.ejoysdk.img.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torbenix.ejoysdk.EjoySDK;

import org.json.JSONObject;

public class CropImageHelper {
    /**
     * Starts the crop activity for the image from the SDK's current activity; its result comes
     * back under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public static void openCropDialog(Uri imageUri, JSONObject options) {
        Activity activity = EjoySDK.getInstance().getCtx();
        activity.startActivityForResult(new Intent(activity, CropImageActivity.class).setData(imageUri),
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }
}
