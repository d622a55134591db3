/*
 * Shows the photos of one folder in a grid. The paths come from the "photos" string-list argument,
 * read in onCreate. The host must implement OnPhotoSelectedListener, which is passed to
 * PhotoAdapter to report a tapped path.
 */
package com.garrivia.imagepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PhotoListFragment extends Fragment {

    /**
     * Nothing here reassigns this value, so the grid always has 3 columns.
     */
    private int columnCount = 3;
    private OnPhotoSelectedListener listener;
    /**
     * Stays an empty list when the fragment has no arguments.
     */
    private ArrayList<String> photos = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoSelectedListener) {
            listener = (OnPhotoSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            photos = getArguments().getStringArrayList("photos");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the adapter
        View view = inflater.inflate(R.layout.fragment_photo_list, container, false);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // The adapter receives whatever listener is set at view creation.
            recyclerView.setAdapter(new PhotoAdapter(getContext(), photos, listener));
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Receives the path of the photo the user tapped.
     */
    public interface OnPhotoSelectedListener {
        void onPhotoSelected(String photoPath);
    }
}
