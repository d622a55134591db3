/*
 * Writes a bitmap off the main thread as a JPEG into a subfolder of the shared Pictures directory.
 * Back on the main thread, it reports the outcome with a toast and, on success, asks the media
 * scanner to index the file. The background step hands the saved File, or null on failure, to
 * onPostExecute.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.garrivia.lune.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaveTask extends AsyncTask<Void, Void, File> {
    private Context context;
    private Bitmap bitmap;
    private String subfolder, fileName;

    public ImageSaveTask(Context context, Bitmap bitmap, String fileName, String subfolder) {
        this.subfolder = subfolder;
        this.fileName = fileName;
        this.bitmap = bitmap;
        this.context = context;
    }


    @Override
    protected File doInBackground(Void... params) {
        // mkdirs creates Pictures/subfolder if needed and returns false when the folder already
        // exists, so its result is not treated as a failure.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + subfolder + File.separator);
        file.mkdirs();
        File saveFile = new File(file, fileName);
        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            fileOutputStream = new FileOutputStream(saveFile);
            // Quality 100 is the highest JPEG setting, and compress returns false if encoding
            // fails. fileName is used as given, so its extension comes from the caller.
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Flush and close run even after an exception, and a failure here also marks the save
            // as failed.
            if (fileOutputStream != null)
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    written = false;
                    e.printStackTrace();
                }
        }
        // Null when the write failed, so onPostExecute shows the failure and scans nothing.
        return written ? saveFile : null;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (result == null) {
            Toast.makeText(context, context.getString(R.string.imageNotAvailable), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(context, "Image Saved", Toast.LENGTH_LONG).show();
        // Scanning makes the new image visible to gallery apps; the completion callback does
        // nothing.
        MediaScannerConnection.scanFile(context, new String[]{result.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
    }


}
