/*
 * Prepares and starts a FrameDownloadTask for one frame: the caller sets the component URLs, frame
 * id and skipEditor flag, then calls startDownload. It picks a cache directory, keeps only the
 * URLs whose expected file is not there yet, and hands that list to the task.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FrameDownloader {

    FrameDownloadTask downloadTask;
    private Context context;
    private AppUtils utils;
    private List<String> componentUrls;
    private String frameId;
    private Boolean skipEditor = false;

    public FrameDownloader(Context context){
        this.context = context;
        utils = new AppUtils();
    }

    /**
     * componentUrls must be set first. File names are derived exactly as FrameDownloadTask derives
     * them, so the two must change together; with no directory the result is an empty list.
     */
    public List getMissingComponents(){
        List missingComponents = new ArrayList();

        File destDir = getCacheDirectory();
        if(destDir != null){
            for(int i = 0; i <componentUrls.size(); i++){
                String fileName = Uri.parse(componentUrls.get(i)).getLastPathSegment().replace(" ", "_");
                String webpName = utils.toWebp(fileName);
                if (!(new File(destDir, webpName).exists())){
                    missingComponents.add(componentUrls.get(i));
                }
            }
        }

        return missingComponents;
    }

    /**
     * Prefers the app cache directory, and only when that is null or not a directory while
     * external storage is mounted uses the hidden .lunecache folder there, creating it if needed;
     * returns a new File for the chosen path, or null if none was obtained.
     */
    public File getCacheDirectory(){

        File downloadDir = null;

        try{

            downloadDir = context.getCacheDir();
            // Fall back to a folder on external storage when the cache dir is unusable
            if( ((downloadDir == null) || (!downloadDir.isDirectory())) && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".lunecache");
                if(!downloadDir.isDirectory()) {
                    downloadDir.mkdirs();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // If we still don't have a download directory, fail.
        return (downloadDir == null ? null : new File(downloadDir.getPath()));
    }

    public Boolean getSkipEditor() {
        return skipEditor;
    }

    public String getFrameId() {
        return frameId;
    }

    public void setComponentUrls(List<String> componentUrls) {
        this.componentUrls = componentUrls;
    }

    public void setSkipEditor(Boolean skipEditor) {
        this.skipEditor = skipEditor;
    }

    public void setFrameId(String frameId) {
        this.frameId = frameId;
    }

    public void startDownload(){
        File cacheDir = getCacheDirectory();
        // The returned list is never null, so the task always runs; when nothing is missing it
        // downloads nothing and treats the frame as complete.
        List components = getMissingComponents();
        if(components != null) {
            // The skipEditor flag is passed on to the task.
            downloadTask = new FrameDownloadTask(context, cacheDir, components, getFrameId(), getSkipEditor());
            downloadTask.execute();
        }
    }

}
