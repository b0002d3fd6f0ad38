/*
 * Crops an image given by uri to its largest centred square. onCreate decodes the intent's data
 * into mBitmap and sets up the layout and buttons only when that succeeds, so crop always has a
 * bitmap to cut. Confirm writes the square as a PNG and passes its uri, or null, to
 * finishWithResult; cancel returns RESULT_CANCELED with no data. FrameImageView dims its displayed
 * drawable outside the same centred-square rule.
 */
package com.torbenix.ejoysdk.img.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.utils.IOUtils;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's crop screen: the image under a centred square frame, with a confirm and a cancel
 * button. Confirm writes the framed part to a new image in the cache dir and finishes with its
 * uri in a CropImage.ActivityResult; an image that can't be read finishes with none.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBitmap = decode(getIntent().getData());
        if (mBitmap == null) {
            // A failed read still finishes with RESULT_OK; the caller tells it from success only
            // by the ActivityResult's null uri.
            finishWithResult(null);
            // finish() does not end onCreate, so this return is what keeps the layout and
            // listeners from being set up without a bitmap.
            return;
        }
        setContentView(R.layout.ejoy_crop_image_activity);
        ((ImageView) findViewById(R.id.ejoy_crop_image)).setImageBitmap(mBitmap);
        findViewById(R.id.ejoy_crop_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed write also yields null here, so it reaches the caller the same way as
                // an unreadable image.
                finishWithResult(crop());
            }
        });
        findViewById(R.id.ejoy_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Null when opening throws (logged) or when BitmapFactory can't decode the data; if opening
     * threw, in is still null, which closeQuietly skips.
     */
    private Bitmap decode(Uri uri) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtil.e(TAG, "decode failed, uri:" + uri + ", " + e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private Uri crop() {
        // For 1200x800, side is 800 at x 200, y 0; for 801x800 the integer division gives x 0,
        // leaving the odd column on the right.
        int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - side) / 2,
                (mBitmap.getHeight() - side) / 2, side, side);
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            // try-with-resources closes the stream before this return completes, so the file is
            // fully written when the caller gets the uri.
            return Uri.fromFile(file);
        } catch (IOException e) {
            LogUtil.e(TAG, "write failed: " + e);
            return null;
        }
    }

    private void finishWithResult(Uri uri) {
        setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(uri)));
        finish();
    }

    /**
     * The image, fitted, with the centred square that is cropped framed and the rest dimmed.
     */
    public static class FrameImageView extends ImageView {
        private final Paint mDim = new Paint();
        private final Paint mFrame = new Paint();

        public FrameImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mDim.setColor(0x99000000);
            mFrame.setColor(0xFFFFFFFF);
            mFrame.setStyle(Paint.Style.STROKE);
            mFrame.setStrokeWidth(4);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getDrawable() == null) {
                return;
            }
            // Drawable bounds are mapped by the image matrix into content space, then shifted by
            // padding into view coordinates: a 1000x500 drawable fitted at half scale with padding
            // 10 gives 10,10,510,260, so side is 250 and the frame spans x 135 to 385.
            RectF image = new RectF(getDrawable().getBounds());
            getImageMatrix().mapRect(image);
            image.offset(getPaddingLeft(), getPaddingTop());
            float side = Math.min(image.width(), image.height());
            RectF frame = new RectF(image.centerX() - side / 2, image.centerY() - side / 2,
                    image.centerX() + side / 2, image.centerY() + side / 2);
            // Four strips, top, bottom, left and right, dim the image outside the frame without
            // overlapping it; in the example above the top and bottom strips have zero height.
            canvas.drawRect(image.left, image.top, image.right, frame.top, mDim);
            canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, mDim);
            canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, mDim);
            canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, mDim);
            canvas.drawRect(frame, mFrame);
        }
    }
}
