package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.fragments.view.dialogs.IcebergDialog;
import com.zalnotec.iceberg.net.requestor.restclient.exceptions.ServerExceptionCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/** Static helpers: the error dialog, uri paths, SQ text, fake loader, grayscale. */
public class Utils {

    /** Shows the error message in the app's dialog. */
    public static void exceptionParser(FragmentActivity activity, String message) {
        exceptionParser(activity, null, message, true);
    }

    public static void exceptionParser(FragmentActivity activity, String title, String message) {
        exceptionParser(activity, title, message, true);
    }

    /**
     * Shows the error dialog. With showUnknown false an empty message or the server's
     * unknown-error text is not shown, so the caller can show its own.
     *
     * @return whether a dialog was shown
     */
    public static boolean exceptionParser(FragmentActivity activity, String title, String message, boolean showUnknown) {
        String unknown = new ServerExceptionCollection().getExceptionMesage("");
        if (TextUtils.isEmpty(message) || message.equals(unknown)) {
            if (!showUnknown) return false;
            message = unknown;
        }
        // No dialog on a missing or finishing activity, and false tells the caller nothing was
        // shown.
        if (activity == null || activity.isFinishing()) return false;
        // An empty title falls back to the generic error title.
        IcebergDialog dialog = TextUtils.isEmpty(title)
                ? IcebergDialog.getSimpleInstance(R.string.dialog_title_error, message, R.string.dialog_button_ok)
                : IcebergDialog.getSimpleInstance(title, message, R.string.dialog_button_ok);
        dialog.show(activity.getSupportFragmentManager());
        return true;
    }

    /** Returns a file path for the uri: its own path, the MediaStore path, or a cache copy of its content. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Any other scheme, such as http, gives null.
        if (!"content".equals(uri.getScheme())) return null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // The DATA column may be absent, empty or point to a file that no longer exists. Each
            // case falls through to copying the content.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                if (!TextUtils.isEmpty(path) && new File(path).exists()) return path;
            }
        } catch (RuntimeException e) {
            // A failing query is only logged, and the copy below is tried next.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            // Each call makes a new file in the cache dir. Its name ends in .jpg whatever the
            // content is.
            File file = File.createTempFile("picked_", ".jpg", context.getCacheDir());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Returned only once the whole stream is copied, and an IOException gives null
            // instead.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Formats the social quotient with one decimal ("4.25" -> "4.3"); "N/A" if it is not a number. */
    public static String getSqInLongFormat(String sq) {
        try {
            // Locale.US keeps a dot separator whatever the device locale, so it gives 3.0, not
            // 3,0. "NaN" and "Infinity" parse, so they come out as NaN and Infinity rather than
            // N/A.
            return String.format(Locale.US, "%.1f", Double.parseDouble(sq));
        } catch (NumberFormatException | NullPointerException e) {
            return "N/A";
        }
    }

    /** Shows the progress dialog for a moment (sticky, so an activity still starting gets it too). */
    public static void showFakeLoader() {
        EventBus.getDefault().postSticky(new ShowProgressEvent(true));
        // Posted to the main looper, so it runs on the UI thread even when called from a
        // background thread. The sticky false event replaces the sticky true one after 1000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().postSticky(new ShowProgressEvent(false));
            }
        }, 1000);
    }

    public static Bitmap toGrayscale(Bitmap source) {
        // ARGB_8888 keeps alpha, so transparent areas stay transparent. The source is left as it
        // is and a new bitmap of the same size is returned.
        Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into its weighted gray while keeping its alpha.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(source, 0, 0, paint);
        return gray;
    }
}
