/*
 * Drives DocumentPicker.pick end to end on a real MainActivity under Robolectric. Each pick starts
 * a chooser for result, the test feeds a result back through the shadow activity, and the answer
 * is read as a single Lua callback carrying a JSON message and, optionally, the file bytes. File
 * picks use request code 301 and image picks use 302, and images pass through CropImageActivity
 * unless editable is false. The camera test also goes through GrantActivity to check that a denied
 * permission only drops the camera entry from the chooser.
 */
package com.torbenix.ejoysdk.img.picker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.torbenix.TestSupport;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.grant.GrantActivity;
import com.torbenix.ejoysdk.img.crop.CropImage;
import com.torbenix.ejoysdk.img.crop.CropImageActivity;
import com.torbenix.m2.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {
    /**
     * Host activity for every pick, rebuilt for each test so that results reach a fresh instance.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(EjoySDK.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the Lua callbacks produced during startup so that answer() sees only the picker's
        // own callback.
        TestSupport.drainLua();
    }

    /**
     * Takes the next activity started for result and checks that it used the expected request
     * code. It returns that intent so a result can be fed back against it.
     */
    private Intent started(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /**
     * Expects exactly one queued Lua callback with the given callback id and returns it.
     */
    private static EjoySDK.LuaCallbackAction answer(int cbid) {
        List<EjoySDK.LuaCallbackAction> actions = TestSupport.drainLua();
        assertEquals(1, actions.size());
        assertEquals(cbid, actions.get(0).cbid);
        return actions.get(0);
    }

    /**
     * Writes a blank PNG of the given size into the cache dir; the fixed name means each call
     * overwrites the last.
     */
    private File image(int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickFileAnswersPathAndBytes() throws Exception {
        Uri uri = Uri.parse("content://docs.test/doc/1");
        byte[] bytes = "document bytes".getBytes();
        // Makes the content resolver serve these bytes whenever the document URI is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));

        DocumentPicker.pick(new JSONObject().put("media_type", "file"), 21);
        Intent chooser = started(301);
        // A result under an unrelated request code must be ignored, so no Lua callback is queued.
        activity.onActivityResult(999, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(TestSupport.drainLua().isEmpty());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        EjoySDK.LuaCallbackAction action = answer(21);
        JSONObject msg = new JSONObject(action.msg);
        assertTrue(msg.getBoolean("succ"));
        // The picked content is copied into the cache dir, and both the copy on disk and the
        // callback's data hold the original bytes.
        String path = msg.getJSONObject("data").getString("file_path");
        assertTrue(path.startsWith(activity.getCacheDir().getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(bytes, action.data);

        // With disable_data_chunk set, the answer still arrives but carries no byte data.
        DocumentPicker.pick(new JSONObject().put("media_type", "file").put("disable_data_chunk", true), 22);
        shadowOf(activity).receiveResult(started(301), Activity.RESULT_OK, new Intent().setData(uri));
        assertNull(answer(22).data);

        DocumentPicker.pick(new JSONObject().put("media_type", "file"), 23);
        // A cancelled chooser answers with a failure whose code is 7025016.
        shadowOf(activity).receiveResult(started(301), Activity.RESULT_CANCELED, null);
        assertEquals(7025016, new JSONObject(answer(23).msg).getInt("code"));
    }

    @Test
    public void pickImageAnswersItselfOrItsCrop() throws Exception {
        File picked = image(40, 20);
        Intent result = new Intent().setData(Uri.fromFile(picked));
        // With editable false, the picked image is answered as it is, with its own path and no
        // crop step.
        DocumentPicker.pick(new JSONObject().put("media_type", "image").put("editable", false), 31);
        shadowOf(activity).receiveResult(started(302), Activity.RESULT_OK, result);
        JSONObject msg = new JSONObject(answer(31).msg);
        assertEquals(picked.getPath(), msg.getJSONObject("data").getString("file_path"));

        DocumentPicker.pick(new JSONObject().put("media_type", "image"), 32);
        shadowOf(activity).receiveResult(started(302), Activity.RESULT_OK, result);
        // When editable is not false, a crop activity is started next under CropImage's request
        // code.
        Intent cropIntent = started(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Confirming the default crop on the 40 by 20 image yields a 20 by 20 result, the square
        // of the shorter side, written to a new file.
        crop.findViewById(R.id.ejoy_crop_confirm).performClick();
        assertTrue(crop.isFinishing());
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        EjoySDK.LuaCallbackAction action = answer(32);
        String path = new JSONObject(action.msg).getJSONObject("data").getString("file_path");
        assertFalse(path.equals(picked.getPath()));
        Bitmap cropped = BitmapFactory.decodeFile(path);
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), action.data);

        DocumentPicker.pick(new JSONObject().put("media_type", "image"), 33);
        shadowOf(activity).receiveResult(started(302), Activity.RESULT_OK, result);
        // A crop result holding a null URI answers with failure code 7025005 instead of a path.
        shadowOf(activity).receiveResult(started(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE), Activity.RESULT_OK,
                new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null)));
        assertEquals(7025005, new JSONObject(answer(33).msg).getInt("code"));
    }

    /**
     * True when the chooser offers image capture, either as its main intent or among its initial
     * intents.
     */
    private static boolean offersCamera(Intent chooser) {
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            camera |= MediaStore.ACTION_IMAGE_CAPTURE.equals(((Intent) initial).getAction());
        }
        return camera;
    }

    @Test
    public void deniedCameraStillOpensChooserWithoutIt() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "app.camera";
        camera.activityInfo.name = "app.camera.Capture";
        // Registers a camera app so that an image-capture intent resolves and can be offered.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        JSONObject withCamera = new JSONObject("{\"media_type\":\"image\",\"more_opening_methods\":[\"camera\"]}");
        DocumentPicker.pick(withCamera, 41);
        // Asking for the camera first starts GrantActivity, not the chooser.
        Intent grantIntent = shadowOf(activity).getNextStartedActivity();
        GrantActivity grant = Robolectric.buildActivity(GrantActivity.class, grantIntent).setup().get();
        // Denying CAMERA still lets the chooser open with request code 302, only without the
        // camera option.
        grant.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(offersCamera(started(302)));

        // Once the permission is granted, the chooser of the next pick includes the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DocumentPicker.pick(withCamera, 42);
        assertTrue(offersCamera(started(302)));
    }
}
