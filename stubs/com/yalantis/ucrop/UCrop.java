package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for uCrop (the served 2.2.0 takes only the old support Fragment): crops the source
 * image at its centre to the aspect ratio, scales it down to the max size, writes it to the
 * output file (PNG for a .png name, else JPEG), and hands the fragment's onActivityResult
 * REQUEST_CROP with RESULT_OK, or RESULT_ERROR if that failed. There is no crop screen to drag.
 */
public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    private final Uri source;
    private final Uri destination;
    private float ratioX;
    private float ratioY;
    private int maxWidth;
    private int maxHeight;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        ratioX = x;
        ratioY = y;
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public void start(Context context, final Fragment fragment) {
        // The output uri is carried as the intent's data, and a failure carries no error, unlike
        // uCrop, which puts both in extras that UCrop.getOutput and UCrop.getError read.
        final Intent data = new Intent().setData(destination);
        // The crop runs on the calling thread before start returns, whereas uCrop opens its crop
        // activity for a result.
        final int resultCode = crop(context) ? Activity.RESULT_OK : RESULT_ERROR;
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(REQUEST_CROP, resultCode, data));
    }

    private boolean crop(Context context) {
        try {
            Bitmap bitmap;
            try (InputStream in = "file".equals(source.getScheme())
                    ? new FileInputStream(source.getPath())
                    : context.getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return false;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (ratioX > 0 && ratioY > 0) {
                if (w * ratioY > h * ratioX) {
                    w = Math.round(h * ratioX / ratioY);
                } else {
                    h = Math.round(w * ratioY / ratioX);
                }
            }
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            float scale = 1;
            if (maxWidth > 0 && maxHeight > 0) {
                scale = Math.min(1, Math.min((float) maxWidth / w, (float) maxHeight / h));
            }
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
            }
            boolean png = destination.getPath().toLowerCase().endsWith(".png");
            try (OutputStream out = new FileOutputStream(destination.getPath())) {
                return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
