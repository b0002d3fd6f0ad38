/*
 * Launches a system picker for documents or images for a Lua caller and answers it through
 * LuaCall.onAsyncCallResponse once the activity result comes back. pick chooses a request code and
 * chooser intent, then stores the caller's callback id and options in mCallbackMap under that
 * code. The host activity must forward its results to onActivityResult. An image result may be
 * handed to a crop step, which copies the cached entry to the crop request code. The final uri is
 * copied into the cache directory as a file uri and returned with its bytes unless the caller
 * turns that off.
 */
package com.torbenix.ejoysdk.img.picker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.EjoySDKPrivacyManager;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.img.crop.CropImage;
import com.torbenix.ejoysdk.img.crop.CropImageHelper;
import com.torbenix.ejoysdk.img.crop.PermissionHelper;
import com.torbenix.ejoysdk.utils.AsyncCallback;
import com.torbenix.ejoysdk.utils.IOUtils;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentPicker {

    private static final String TAG = "DocumentPicker";

    /**
     * Request code for the generic document chooser; onActivityResult claims every result carrying
     * this code, so it must differ from any other code the host activity uses.
     */
    private static final int PICK_DOCUMENT_ACTIVITY_REQUEST_CODE = 301;

    /**
     * Request code for the image chooser; together with the crop code it selects the image branch
     * in onActivityResult.
     */
    private static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 302;

    // key: request code value: left: callbackId, right: jsonobj
    private static Map<Integer, Pair<Integer, JSONObject>> mCallbackMap =
            new HashMap<>();

    /**
     * Maps a permission state onto the callback: -1 or 0 asks the user for the CAMERA permission
     * through onCameraPermissionDeny, 1 succeeds at once, and any other value calls neither
     * callback method.
     */
    private static void checkAudioPermission(int permission,
                                             AsyncCallback<Boolean> callback) {
        Activity activity = EjoySDK.getInstance().getCtx();
        switch (permission) {
            case -1:
            case 0: {
                onCameraPermissionDeny(activity, callback);
                return;
            }
            case 1: {
                callback.onSuccess(true);
            }
        }
    }

    /**
     * Wraps PermissionHelper so both a plain denial and a never-ask-again denial reach the caller
     * as onFail(-1, "permission denied"), and a grant reaches it as onSuccess(true).
     */
    private static void checkCameraPermission(final AsyncCallback<Boolean> cb) {
        String permissionId = android.Manifest.permission.CAMERA;
        PermissionHelper.checkPermission(EjoySDK.getInstance().getCtx(),
                new String[]{permissionId}, new GrantCallback() {
                    @Override
                    public void onDeny(String s) {
                        cb.onFail(-1, "permission denied");
                    }

                    @Override
                    public void onGranted(String s) {
                        cb.onSuccess(true);
                    }

                    @Override
                    public void onDenyNeverAsk(String s) {
                        cb.onFail(-1, "permission denied");
                    }
                });
    }

    /**
     * Builds one explicit intent per activity that resolves ACTION_GET_CONTENT for the MIME type.
     * The last one becomes the chooser's main intent and the rest go in EXTRA_INITIAL_INTENTS;
     * with matches A, B and C, C is the main intent and A and B are extra. With no match, the main
     * intent is an empty Intent.
     */
    public static Intent getPickDocumentChooserIntent(Context context, String mimeType, CharSequence chooserTitle) {
        PackageManager packageManager = context.getPackageManager();

        List<Intent> pickIntents = new ArrayList<Intent>();
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType(mimeType);
        List<ResolveInfo> pickActivities =
                EjoySDKPrivacyManager.queryIntentActivities(packageManager, pickIntent, 0);
        for (ResolveInfo res : pickActivities) {
            final Intent intent = new Intent(pickIntent);
            intent.setComponent(
                    new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            // The package is set along with the component, so the copied intent stays bound to
            // that one app.
            intent.setPackage(res.activityInfo.packageName);
            pickIntents.add(intent);
        }

        Intent mainIntent;

        if (pickIntents.isEmpty()) {
            mainIntent = new Intent();
        } else {
            // The main intent is taken off the list so it does not show up a second time among the
            // initial intents.
            mainIntent = pickIntents.get(pickIntents.size() - 1);
            pickIntents.remove(pickIntents.size() - 1);
        }

        Intent chooserIntent = Intent.createChooser(mainIntent, chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                pickIntents.toArray(new Parcelable[0]));

        return chooserIntent;
    }

    /**
     * The crop code is claimed as well, because an image pick can continue as a crop whose result
     * arrives under that code.
     */
    public static boolean isHandleRequestCode(int requestCode) {
        return (requestCode == PICK_DOCUMENT_ACTIVITY_REQUEST_CODE) ||
                (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) ||
                (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode,
                                        Intent data) {
        if (!isHandleRequestCode(requestCode)) {
            return;
        }
        // A cancel from any of the three steps is reported to Lua as a failure with code 7025016,
        // which also frees the pending entry.
        if (resultCode == Activity.RESULT_CANCELED) {
            onResultCancelled(requestCode);
            return;
        }

        Uri contentUri = null;
        if (requestCode == PICK_DOCUMENT_ACTIVITY_REQUEST_CODE) {
            // The document chooser returns the picked content uri directly in the result intent.
            contentUri = data.getData();
        } else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE ||
                requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
                // Any other result that is not RESULT_OK is answered as a failure rather than
                // being read.
                if (resultCode != Activity.RESULT_OK) {
                    onResultFailed(requestCode, resultCode, "pick image failed");
                    return;
                }
                final Uri imageUri = CropImage.getPickImageResultUri(activity, data);
                // The do-while(false) block lets the no-crop case break out to the shared
                // onResultSucc call, while the other cases leave with return.
                do {
                    final Pair<Integer, JSONObject> callbackData = mCallbackMap.get(requestCode);
                    if (callbackData == null) {
                        LogUtil.w(TAG, "onActivityResult received callbackData is null, requestCode:" + requestCode);
                        // ignore this
                        return;
                    }
                    LogUtil.d(TAG, "onActivityResult received callbackData not null, requestCode:" + requestCode);
                    // Cropping is on unless the caller passes "editable": false.
                    boolean enableCrop = callbackData.second.optBoolean("editable", true);
                    if (!enableCrop) {
                        LogUtil.d(TAG, "PICK_IMAGE_ACTIVITY_REQUEST_CODE received, enable_crop false, directly return uri:" + imageUri.toString());
                        contentUri = imageUri;
                        break;
                    }
                    // The entry is copied under the crop code so the crop dialog's result, which
                    // comes back with that code, finds the same callback id and options.
                    requestCode = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;
                    mCallbackMap.put(requestCode, callbackData);
                    CropImageHelper.openCropDialog(imageUri, callbackData.second);
                    // Nothing is sent to Lua yet; the answer goes out when the crop result
                    // arrives.
                    return;
                } while (false);
            } else {
                LogUtil.d(TAG, "crop result received");
                // The crop activity puts its result in the extras; a missing result or uri is
                // answered with code 7025005.
                final CropImage.ActivityResult result = (CropImage.ActivityResult) data.getExtras().get(CropImage.CROP_IMAGE_EXTRA_RESULT);
                if ((result == null) || (result.getUri() == null)) {
                    onResultFailed(requestCode, 7025005, "crop image result is nil");
                    return;
                }
                contentUri = result.getUri();
            }
        }
        // requestCode is now the code whose entry should be answered: the document code, the image
        // code when cropping was off, or the crop code.
        onResultSucc(requestCode, contentUri);
    }

    /**
     * Despite its name, this method asks the user for the CAMERA permission through GrantManager
     * and maps the outcomes exactly as checkCameraPermission does.
     */
    private static void onCameraPermissionDeny(Activity activity, final AsyncCallback<Boolean> cb) {
        String permissionId = android.Manifest.permission.CAMERA;
        GrantManager.requestPermissions(activity, new String[]{permissionId}, new GrantCallback() {
            @Override
            public void onDeny(String s) {
                cb.onFail(-1, "permission denied");
            }

            @Override
            public void onGranted(String s) {
                cb.onSuccess(true);
            }

            @Override
            public void onDenyNeverAsk(String s) {
                cb.onFail(-1, "permission denied");
            }
        });
    }

    private static void onResultCancelled(int requestCode) {
        onResultFailed(requestCode, 7025016, "pick cancelled");
    }

    /**
     * Removing the entry means each callback is answered at most once; when no entry exists, the
     * event is only logged. The failure reply is {succ:false, code, msg} with no data chunk.
     */
    private static void onResultFailed(int requestCode, int code, String msg) {
        final Pair<Integer, JSONObject> data = mCallbackMap.remove(requestCode);
        if (data == null) {
            LogUtil.w(TAG, "onResultFailed received, but cache is nil, just return, requestCode:" + requestCode + ", code:" + code + ", msg:" + msg);
            return;
        }
        int callbackId = data.first;
        JSONObject jo = new JSONObject();
        try {
            jo.put("succ", false);
            jo.put("code", code);
            jo.put("msg", msg);
            LuaCall.onAsyncCallResponse(callbackId, jo, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the pending entry before replying, so a late duplicate result for the same code is
     * only logged.
     */
    private static void onResultSucc(int requestCode, Uri uri) {
        final Pair<Integer, JSONObject> data = mCallbackMap.remove(requestCode);
        if (data == null) {
            LogUtil.w(TAG, "onResultSucc received, but cache is nil, just return, requestCode:" + requestCode + ", uri:" + uri);
            return;
        }

        final int callbackId = data.first;
        final JSONObject callbackData = data.second;
        // the file contents are passed along with the path unless disable_data_chunk is set
        do {
            // Non-file uris are copied into the cache dir. If the copy fails, the uri becomes
            // null, so succ is false, file_path is null and no data chunk is read.
            uri = toFileUri(uri, requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);

            // Reply shape is {succ, data:{file_path}}, with the file bytes passed as a separate
            // chunk.
            JSONObject jo = new JSONObject();
            try {
                jo.put("succ", uri != null);

                JSONObject jo_data = new JSONObject();
                jo_data.put("file_path", uri != null ? uri.toString().replaceFirst("file://", "") : null);
                jo.put("data", jo_data);

                // disable_data_chunk defaults to false; when the uri is null,
                // readAllBytesFromFileUri returns null, so a failed copy sends no chunk either.
                boolean disableDataChunk = callbackData.optBoolean("disable_data_chunk", false);
                byte[] data_chunk = disableDataChunk ? null : readAllBytesFromFileUri(uri);
                LuaCall.onAsyncCallResponse(callbackId, jo, data_chunk);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
    }

    public static void pick(final JSONObject jsData, final int callbackId) {
        String mediaType = jsData.optString("media_type", "none"); // image file none
        Activity activity = EjoySDK.getInstance().getCtx();
        Intent intent = null;
        int requestCode = PICK_DOCUMENT_ACTIVITY_REQUEST_CODE;
        if ("image".equals(mediaType)) {
            requestCode = PICK_IMAGE_ACTIVITY_REQUEST_CODE;
            boolean includeCamera = false;
            boolean includeDocuments = false;
            // Only the entries "camera" and "filemanager" in more_opening_methods have an effect;
            // any other entry is ignored.
            JSONArray jsArr = jsData.optJSONArray("more_opening_methods");
            int arrLen = jsArr != null ? jsArr.length() : 0;
            if (arrLen > 0) {
                for (int i = 0; i < arrLen; ++i) {
                    String openingMethod = jsArr.optString(i);
                    if ("camera".equals(openingMethod)) {
                        includeCamera = true;
                    } else if ("filemanager".equals(openingMethod)) {
                        includeDocuments = true;
                    }
                }
            }
            // The permission check runs only when the camera was asked for and CropImage reports
            // that explicit permission is needed. A denial still opens the chooser, just without
            // the camera source.
            if (includeCamera && CropImage.isExplicitCameraPermissionRequired(activity)) {
                final boolean includeDocVal = includeDocuments;
                checkCameraPermission(new AsyncCallback<Boolean>() {
                    @Override
                    public void onFail(int nativeErrorCode, String nativeErrorMessage) {
                        Activity activity = EjoySDK.getInstance().getCtx();
                        LogUtil.w(TAG, "pick image received camera permission denied, includeCamera:false, includeDocuments:" + includeDocVal);
                        Intent intent = CropImage.getPickImageChooserIntent(activity, includeDocVal, false);
                        // Each callback stores the entry itself before launching, because the
                        // request goes out asynchronously after the method has already returned.
                        mCallbackMap.put(PICK_IMAGE_ACTIVITY_REQUEST_CODE, new Pair<>(callbackId, jsData));
                        activity.startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Activity activity = EjoySDK.getInstance().getCtx();
                        LogUtil.d(TAG, "pick image received camera permission granted, includeCamera:true, includeDocuments:" + includeDocVal);
                        Intent intent = CropImage.getPickImageChooserIntent(activity, includeDocVal, true);
                        mCallbackMap.put(PICK_IMAGE_ACTIVITY_REQUEST_CODE, new Pair<>(callbackId, jsData));
                        activity.startActivityForResult(intent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                });
                // Returning here stops the synchronous launch below from starting a second
                // chooser.
                return;
            }

            LogUtil.d(TAG, "pick image received includeCamera:" + includeCamera + ", includeDocuments:" + includeDocuments + ", arr:" + (arrLen > 0 ? jsArr.toString() : null));
            intent = CropImage.getPickImageChooserIntent(activity, includeDocuments, includeCamera);
        } else {
            // The application context is used for the package query and for the chooser title
            // string.
            Context appctx = EjoySDK.getInstance().getAppCtx();
            String mimetype = ("none".equals(mediaType) || "file".equals(mediaType)) ? "*/*" : (mediaType + "/*");
            intent = getPickDocumentChooserIntent(appctx, mimetype,
                    appctx.getString(R.string.ejoy_pick_image_intent_chooser_title));
        }
        // The entry is stored before launching so the result can find it; a pending request with
        // the same code is overwritten.
        mCallbackMap.put(requestCode, new Pair<>(callbackId, jsData));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the whole file in memory, or null for a null uri, a non-file scheme, a path that
     * does not exist, a path that is not a regular file, or a read error.
     */
    public static byte[] readAllBytesFromFileUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!"file".equals(uri.getScheme())) {
            return null;
        }
        File file = new File(uri.getPath());
        if (!file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();

            // The file is read in 102400-byte (1024 * 100) chunks into a growing buffer.
            byte[] buffer = new byte[1024 * 100];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            LogUtil.e("readAllBytesFromFileUri failed, uri:" + uri.toString() +", msg:" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return null;
    }

    /**
     * Requires a non-null uri, since getScheme is called on it directly. File uris come back
     * unchanged. Other uris are copied into a temporary file in the cache directory, named
     * "cropped_local_" for crop results (setMetaData) and "content_local_" otherwise, with an
     * extension taken from the MIME type.
     */
    private static Uri toFileUri(Uri uri, boolean setMetaData) {
        Context appctx = EjoySDK.getInstance().getAppCtx();
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return uri;
        }
        File file = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            ContentResolver contentResolver = appctx.getContentResolver();
            // 获取文件的MIME类型
            String mimeType = contentResolver.getType(uri);
            // 创建一个临时文件
            file = File.createTempFile(setMetaData ? "cropped_local_" : "content_local_", "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType), appctx.getCacheDir());
            // 打开一个输出流到临时文件
            fos = new FileOutputStream(file);
            // 打开一个输入流到content:// URI，并从中读取数据，然后写入到临时文件
            is = contentResolver.openInputStream(uri);
            // The copy uses the same 100 KB buffer size as readAllBytesFromFileUri.
            byte[] buffer = new byte[1024 * 100];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
            // The buffered data is flushed before the uri is returned; the streams are closed in
            // the finally block.
            fos.flush();
            // 现在，你可以从临时文件中创建一个"file:// URI"
            return Uri.fromFile(file);
        } catch (Throwable e) {
            // Any failure, including a null stream or an unknown type, deletes the partly written
            // file and leads to null.
            LogUtil.e("toFileUri failed, uri:" + uri.toString() + ", msg:" + e.getMessage());
            if (file != null) {
                file.delete();
            }
        } finally {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
        }
        return null;
    }
}
