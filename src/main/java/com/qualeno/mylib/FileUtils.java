package com.qualeno.mylib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Seçilen içeriğin (Uri) dosya yolunu bulur ve içeriği dosyaya kopyalar.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * A file path for the picked content: the file itself for file:// and for providers that
     * expose one, otherwise a copy made in the cache folder. Null when the content can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null)
            return null;
        String path = null;
        try {
            path = resolvePath(context, uri);
        } catch (Exception e) {
            Util.log(e.getMessage());
        }
        // A resolved path is used only when the file behind it can actually be read; a path the
        // provider reports but this app cannot open falls through to the copy.
        if (path != null && new File(path).canRead())
            return path;
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
            return copyToCache(context, uri);
        return null;
    }

    private static String resolvePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
            return null;
        // A provider without a DATA column makes getColumn return null, which sends getPath to the
        // copy branch.
        return getColumn(context, uri, MediaStore.MediaColumns.DATA);
    }

    /**
     * The given column of the first row, or null.
     */
    private static String getColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // Only the first row counts; a column missing from the result gives index -1 and so
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = getColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty())
            name = "picked_" + System.currentTimeMillis();
        // getName keeps only the last path segment, so a display name containing '/' still lands
        // directly in the cache folder; an earlier copy with the same name is overwritten.
        File dst = new File(context.getCacheDir(), new File(name).getName());
        try {
            copyFile(context, uri, dst);
            return dst.getAbsolutePath();
        } catch (Exception e) {
            Util.log(e.getMessage());
            // Removes whatever part of the copy was written, so no truncated file is left in the
            // cache.
            dst.delete();
            return null;
        }
    }

    /**
     * Copies the content behind uri over dst.
     */
    public static void copyFile(Context context, Uri uri, File dst) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("cannot open " + uri);
        try {
            // Util.copy closes the FileOutputStream; the finally closes the input, even when
            // opening dst throws.
            Util.copy(in, new FileOutputStream(dst));
        } finally {
            in.close();
        }
    }
}
