/*
 * Hosts the folder grid and fills it from a background image scan. The host context must implement
 * OnFolderSelectedListener, which onAttach checks, and that listener goes to the adapter for tap
 * callbacks. onCreateView builds the RecyclerView and adapter once and keeps the view for later
 * calls. onViewCreated then starts a FolderLoaderTask, which scans off the main thread and hands
 * its map of photo paths to folder names to addFolders on the main thread.
 */
package com.garrivia.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.List;

public class FolderListFragment extends Fragment {

    /**
     * May be set from the "column-count" argument, but onCreateView always overwrites it.
     */
    private int columnCount = 2;
    private OnFolderSelectedListener listener;
    private LinkedHashMap<Uri, String> folderMap;
    /**
     * Kept after the first inflation. A later onCreateView returns the same view, with its adapter
     * and the rows already added.
     */
    private View rootView;
    private FolderAdapter folderAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFolderSelectedListener) {
            // A host without the interface fails at attach time with a RuntimeException.
            listener = (OnFolderSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses 3 columns when the isTablet resource is true and 2 otherwise.
        columnCount = this.getResources().getBoolean(R.bool.isTablet) ? 3 : 2;

        // Only the first call inflates the layout and creates the adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_folder_list, container, false);

            // Set the adapter
            if (rootView instanceof RecyclerView) {
                Context context = rootView.getContext();
                RecyclerView recyclerView = (RecyclerView) rootView;
                if (columnCount <= 1) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
                }

                folderAdapter = new FolderAdapter(getContext(), folderMap, listener);
                recyclerView.setAdapter(folderAdapter);
            }
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts a fresh scan every time the view is created. When the rootView is reused,
        // addFolders skips any path it already holds.
        new FolderLoaderTask(getActivity(), folderAdapter).execute();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, as AsyncTask
     * defines.
     */
    private class FolderLoaderTask extends AsyncTask<Object, Object, LinkedHashMap<String, String>> {
        private Activity activity;
        private LinkedHashMap<String, String> folderMap;
        private FolderAdapter adapter;

        public FolderLoaderTask(Activity activity, FolderAdapter adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(LinkedHashMap<String, String> folderList) {
            super.onPostExecute(folderList);
            // Runs on the main thread, so addFolders can notify the RecyclerView directly.
            adapter.addFolders(folderList);
        }

        @Override
        protected LinkedHashMap<String, String> doInBackground(Object... params) {
            ImageFolderScanner imageScanner = new ImageFolderScanner();
            // Keys are photo paths and values are folder names, which is how addFolders reads
            // them.
            folderMap = imageScanner.scanImages(activity);
            return folderMap;
        }
    }

    /**
     * Receives the tapped row's position and that folder's path list. The list is null for the
     * camera tile at position 0.
     */
    public interface OnFolderSelectedListener {
        void onFolderSelected(int position, List<String> list);
    }
}
