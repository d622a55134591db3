/*
 * Resolves by scheme. A file Uri gives its path directly. A Uri on the app's own provider
 * authority is mapped from its root name onto a local folder. Any other content Uri is queried for
 * its MediaStore DATA column.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * Finds the file behind a file Uri, a MediaStore content Uri or a Uri of this app's own
 * FileProvider (the roots named in res/xml/provider_paths.xml). Returns null when it is unknown.
 */
public class UriResolver {

    public String resolvePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        // The authority must be exactly the package name plus ".provider". The first path segment
        // names the root and the remaining segments are the file below it.
        if ((context.getPackageName() + ".provider").equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            // Fewer than two segments means a root name with no file under it.
            if (segments.size() < 2) {
                return null;
            }
            File root;
            if ("external_files".equals(segments.get(0))) {
                root = Environment.getExternalStorageDirectory();
            } else if ("cache".equals(segments.get(0))) {
                root = context.getCacheDir();
            } else {
                return null;
            }
            return new File(root, TextUtils.join("/", segments.subList(1, segments.size()))).getPath();
        }
        Cursor cursor = null;
        try {
            // A provider without a DATA column makes this query or getColumnIndexOrThrow throw;
            // the catch turns that into null. An empty cursor also gives null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on the early return inside try as well as on
            // errors.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
