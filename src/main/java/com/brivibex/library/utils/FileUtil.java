package com.brivibex.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files in the app's internal files folder, each stored under the bare name it is asked by.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    public static boolean isFileInternalExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    /** The file's text, or null when it cannot be read */
    public static String getFileInternal(Context context, String name) {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            BriviBexLog.Debug(TAG, "getFileInternal " + name + ": " + e);
            return null;
        }
    }

    public static void saveFileInternal(Context context, String content, String name) {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            BriviBexLog.ERROR(TAG, "saveFileInternal " + name + ": " + e);
        }
    }

    /** Saved as PNG, which keeps the pixels as they are */
    public static void saveBitmapInternal(Context context, Bitmap bitmap, String name) {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            BriviBexLog.ERROR(TAG, "saveBitmapInternal " + name + ": " + e);
        }
    }

    /** The saved image, or null when there is none */
    public static Bitmap getBitmapInternal(Context context, String name) {
        try (InputStream in = context.openFileInput(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
