/*
 * Background task that downloads frame component URLs into a destination directory under a
 * horizontal progress dialog. Each URL is saved under its last path segment, spaces turned to
 * underscores and passed through toWebp, so FrameDownloader can find it again. Only downloads
 * answered with HTTP 200 and streamed fully are counted. When all are counted and the dialog is
 * still open, the editor deep link for the frame is built unless skipEditor is set; when some are
 * missing a toast reports an incomplete frame set.
 */
package com.garrivia.lune.Libraries;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garrivia.lune.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FrameDownloadTask extends AsyncTask<String, Integer, List> {

    /**
     * Created in onPreExecute, which onProgressUpdate and onPostExecute rely on, so the task must
     * be started through execute().
     */
    ProgressDialog progressDialog;
    private List<String> components = new ArrayList<>();
    private List<String> downloaded = new ArrayList<>();
    private float progress = 0;
    private Context context;
    private File destDir;
    private String frameId;
    private Boolean skipEditor = true;
    private AppSettings settings;
    private AppUtils utils;
    private int totalCount;

    public FrameDownloadTask(Context context, File destDir, List<String> components, String frameId, Boolean skipEditor) {
        this.destDir = destDir;
        this.components = components;
        this.context = context;
        this.frameId = frameId;
        settings = new AppSettings(context);
        utils = new AppUtils();
        this.skipEditor = skipEditor;
    }

    private void downloadComponent(String sUrl){

        String fileName = Uri.parse(sUrl).getLastPathSegment().replace(" ", "_");
        String webpName = utils.toWebp(fileName);

        File outputFile = new File(destDir, webpName);
        try {
            URL url = new URL(sUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setAllowUserInteraction(false);
            c.setInstanceFollowRedirects(true);
            c.setRequestMethod("GET");
            // Content length is -1 when the server omits it; the per-file fraction then stays 0
            // and the bar moves only as whole files complete.
            int fileLength = c.getContentLength();
            c.connect();

            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(outputFile)) {
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = in.read(data)) != -1) {
                        total += count;
                        // Overall percent is (finished files + fraction of current file) * 100 /
                        // totalCount; with 4 components, 1 done and the second half read, (1 +
                        // 0.5) * 100 / 4 gives 37.
                        progress = fileLength > 0 ? (float) total / fileLength : 0;
                        progress = progress + downloaded.size();
                        int progressValue = (int) ((progress*100)/totalCount);
                        publishProgress(progressValue);
                        out.write(data, 0, count);
                    }
                }
                // Reached only after the whole stream is written; a non-200 response is only
                // logged and leaves the URL uncounted.
                downloaded.add(sUrl);
            } else {
                settings.log("Remote File not found",sUrl);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A file cut off partway would count as cached, so it is removed.
            outputFile.delete();
        }

    }

    @Override
    protected List doInBackground(String... sUrl) {

        // Set before any download so the progress division has its denominator; an empty list
        // skips the loop, so nothing divides by zero, and it ends as complete since 0 equals 0.
        totalCount = components.size();

        for(String component : components){
            downloadComponent(component);
        }

        return null;
    }

    @Override
    protected void onPostExecute(List list) {
        super.onPostExecute(list);

        if(downloaded.size() == totalCount){
            // The dialog is cancelable, so if the user backed out isShowing is false and no
            // DeepLinkHandler is created even when every file arrived.
            if(progressDialog.isShowing()){
                settings.log("Frame Status"," All Components Downloaded");
                if(!skipEditor){
                    new app.deeplink.DeepLinkHandler(context,context.getString(R.string.deeplinkPrefix) + "EditorFragment/"+frameId);
                }
            }
        }else{
            settings.log("Frame Status"," Components Missing");
            Toast.makeText(context,context.getString(R.string.incompleteFrameset), Toast.LENGTH_SHORT).show();
        }

        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }


    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loadingFrames));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
}
