package com.cyvaria.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Decodes image files to a bounded size and writes bitmaps as JPEG. */
public class ImageUtils {

    /**
     * Decodes the file so that its longer side is at most maxSide pixels.
     *
     * @param scaleUp     also enlarge images smaller than maxSide
     * @param applyExif   rotate the bitmap as the file's EXIF orientation says
     * @return the bitmap, or null if the file can't be decoded
     */
    public static Bitmap getBitmapFromFileWithMaxSideSize(File file, int maxSide, boolean scaleUp, boolean applyExif) {
        // Returns null both for a null file and for a path that does not exist, so callers only
        // need one check.
        if (file == null || !file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass reads the image size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int side = Math.max(options.outWidth, options.outHeight);
        // A file that isn't a decodable image leaves the size non-positive, so it is rejected
        // here.
        if (side <= 0) return null;

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Picks the largest power-of-two step that keeps the decoded longer side at least maxSide.
        // Example: side 4000, maxSide 1000 gives 2, then 4; at 8 it would be 500, so it stops at
        // 4.
        while (side / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) return null;

        Matrix matrix = new Matrix();
        // Measured on the decoded bitmap. Example: decoded 1500 with maxSide 1000 gives 0.667, a
        // downscale; 1000 gives 1.0, so no scaling.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f || (scaleUp && scale > 1f)) {
            matrix.postScale(scale, scale);
        }
        if (applyExif) {
            matrix.postRotate(getExifRotation(file));
        }
        // Nothing to scale or rotate, so the decoded bitmap is returned without a copy.
        if (matrix.isIdentity()) return bitmap;
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the same instance; only a separate source is recycled.
        if (result != bitmap) bitmap.recycle();
        return result;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Mirrored or unknown values and unreadable
     * EXIF data all give 0.
     */
    private static int getExifRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Writes the bitmap to the file as JPEG of the given quality (0-100); true on success. */
    public static boolean saveBitmapToJPEGFile(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || file == null) return false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
