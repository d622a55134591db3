/*
 * Walks three public external folders recursively and keeps every file with an image extension.
 * The files are sorted newest first and returned as an ordered map from path to folder name. The
 * inner PhotoSaveTask writes a capture on the AsyncTask background thread. Then, on the main
 * thread, it dismisses the progress dialog, registers the file with the media scanner and calls
 * the listener. PhotoSaveTask is a non-static inner class, so each task is created from a scanner
 * instance.
 */
package com.garrivia.imagepicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Finds the images in the picture folders of external storage (Pictures, where the app keeps its
 * own pictures under LUNE, DCIM and Download), and saves camera captures to Pictures/LUNE.
 */
public class ImageFolderScanner {

    /**
     * This is the subfolder of Pictures that PhotoSaveTask writes to. scanImages also walks
     * Pictures recursively, so saved captures appear in later scans.
     */
    private static final String appFolderName = "LUNE";

    /**
     * Maps each image path to the name of the folder that holds it, newest image first.
     */
    public LinkedHashMap<String, String> scanImages(Activity activity) {
        List<File> images = new ArrayList<>();
        // Each name resolves to a top-level public folder. A folder that does not exist makes
        // listFiles() return null in findImages, so it is skipped.
        String[] directories = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS};
        for (String directory : directories) {
            findImages(Environment.getExternalStoragePublicDirectory(directory), images);
        }
        // Sorts by lastModified, descending, by comparing b to a. A file modified at 2000 ms goes
        // before one at 1000 ms, because Long.compare(1000, 2000) is negative. Equal times keep
        // their walk order, since Collections.sort is stable.
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        // LinkedHashMap keeps the sorted order when iterated. The value is only the parent
        // folder's own name, so photos in two different folders that are both called Camera get
        // the same value.
        LinkedHashMap<String, String> imageMap = new LinkedHashMap<>();
        for (File image : images) {
            imageMap.put(image.getAbsolutePath(), image.getParentFile().getName());
        }
        return imageMap;
    }

    private void findImages(File folder, List<File> images) {
        // listFiles() returns null for a missing, unreadable or non-directory path, which ends
        // this branch of the walk.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lower-casing first makes the extension test ignore case, so IMG_1.JPG matches
            // ".jpg".
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                // Recursion reaches nested folders such as Pictures/LUNE, with no depth limit.
                findImages(file, images);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp")) {
                images.add(file);
            }
        }
    }

    /**
     * Writes the captured bitmap, already turned upright by the caller, as a JPEG at quality 100
     * to Pictures/LUNE, then closes the dialog and hands the file's Uri to the listener.
     */
    public class PhotoSaveTask extends AsyncTask<Bitmap, Void, File> {
        private Context context;
        private CameraFragment.OnPhotoCapturedListener listener;
        private ProgressDialog progressDialog;

        public PhotoSaveTask(Context context, CameraFragment.OnPhotoCapturedListener listener, ProgressDialog progressDialog) {
            this.context = context;
            this.listener = listener;
            this.progressDialog = progressDialog;
        }

        @Override
        protected File doInBackground(Bitmap... bitmaps) {
            // mkdirs() creates Pictures/LUNE and any missing parents. Its false result when the
            // folder already exists is ignored.
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + appFolderName + File.separator);
            root.mkdirs();
            // The name is IMG_ plus System.currentTimeMillis() plus .jpg. Only the first bitmap
            // passed to execute is written.
            File saveFile = new File(root, "IMG_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(saveFile);
                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Flushing and closing happen in finally, so the file handle is released even when
                // compress throws.
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return saveFile;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // onPostExecute runs on the main thread. The null and isShowing checks cover a task
            // started without a dialog, or one whose dialog is already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The scan adds the photo to the media store so galleries list it.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
            if (listener != null) {
                listener.onPhotoCaptured(Uri.fromFile(file));
            }
        }
    }
}
