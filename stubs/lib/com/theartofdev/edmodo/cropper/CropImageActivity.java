// Stand-in for the Android Image Cropper library's crop screen (com.theartofdev.edmodo.cropper
// .CropImageActivity): it shows no crop window. It lets the user pick an image (ACTION_GET_CONTENT,
// image/*), crops it centred to the asked aspect ratio, scales it down to fit the requested size, writes
// it as JPEG to the app's cache dir and returns RESULT_OK with its file Uri. A failure returns
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error; a cancelled pick returns RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * onCreate starts the picker only on a fresh start, not after a state restore. onActivityResult
 * turns the picker's answer into this screen's result through crop and then finishes. crop reads
 * the builder's extras, where 0 means unset, and opens the source twice through decodeStream: once
 * for the bounds alone, then for the subsampled pixels.
 */
public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                setResult(RESULT_OK, new Intent().setData(crop(data.getData())));
            } catch (Exception e) {
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                        new Intent().putExtra(CropImage.EXTRA_ERROR, e));
            }
        }
        finish();
    }

    private Uri crop(Uri source) throws IOException {
        Intent options = getIntent();
        int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int reqWidth = options.getIntExtra(CropImage.EXTRA_WIDTH, 0);
        int reqHeight = options.getIntExtra(CropImage.EXTRA_HEIGHT, 0);

        // Decode at the largest power-of-two step that stays at least twice the requested size.
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inJustDecodeBounds = true;
        decodeStream(source, decode);
        decode.inJustDecodeBounds = false;
        decode.inSampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && decode.outWidth / (decode.inSampleSize * 4) >= reqWidth
                && decode.outHeight / (decode.inSampleSize * 4) >= reqHeight) {
            decode.inSampleSize *= 2;
        }
        Bitmap image = decodeStream(source, decode);
        if (image == null) {
            throw new IOException("Failed to decode image: " + source);
        }

        int width = image.getWidth();
        int height = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                height = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                (image.getHeight() - height) / 2, width, height);
        if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
            float scale = Math.min((float) reqWidth / width, (float) reqHeight / height);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(Math.round(width * scale), 1),
                    Math.max(Math.round(height * scale), 1), true);
        }

        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    private Bitmap decodeStream(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Failed to open image: " + source);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
