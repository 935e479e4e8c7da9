// Stand-in for com.google.mlkit.vision.common.InputImage of ML Kit (a host SDK whose detectors run in Google Play
// services): an image to scan, decoded to a Bitmap.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        if (in == null) {
            throw new IOException("Could not open " + imageUri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Could not decode an image from " + imageUri);
            }
            return new InputImage(bitmap);
        } finally {
            in.close();
        }
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
