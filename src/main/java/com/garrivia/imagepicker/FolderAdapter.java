/*
 * Shows a grid whose first tile is a camera tile and whose other tiles are image folders, each
 * with a thumbnail and a photo count. addFolders fills three structures together: folders holds
 * the rows, folderNames the names that already have a row, and folderPhotos the paths for each
 * name. Binding a folder row looks up its path list in folderPhotos by the row's name, so a row
 * can only be bound after addFolders has stored that name. A tap reports the row position to the
 * listener, with the folder's path list for folder rows and null for the camera tile.
 */
package com.garrivia.imagepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Maps each folder name to its photo paths in the order they were first seen. A folder row's
     * click handler passes this same list object to the listener.
     */
    LinkedHashMap<String, List<String>> folderPhotos = new LinkedHashMap<String, List<String>>();
    private final FolderListFragment.OnFolderSelectedListener listener;
    /**
     * Holds the row data. Index 0 is a null placeholder for the camera tile, and later entries are
     * folders in the order they were added.
     */
    private ArrayList<FolderModel> folders = new ArrayList<>();
    /**
     * Records which names already have a row. Each lookup uses contains, which is a linear scan
     * per incoming path.
     */
    private ArrayList<String> folderNames = new ArrayList<>();
    private Context context;

    /**
     * Starts with a single row, the camera tile, so getItemCount returns 1 before any scan result
     * arrives.
     */
    public FolderAdapter(Context context, LinkedHashMap<Uri, String> folderMap, FolderListFragment.OnFolderSelectedListener listener) {
        // position 0 is reserved for the camera tile
        folders.add(null);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Groups paths by folder name. The first path seen for a name becomes that row's thumbnail and
     * adds the row; later paths with the same name are only appended to its list. For example,
     * {a/1.jpg→A, a/2.jpg→A, b/3.jpg→B} gives rows camera, A (thumbnail a/1.jpg, 2 photos), B (1
     * photo). Rows follow the map's iteration order. A path already listed (the scan runs again
     * when the folder grid comes back) is not added twice.
     */
    public void addFolders(LinkedHashMap<String, String> folderList) {
        for (String photoPath : folderList.keySet()) {
            String folderName = folderList.get(photoPath);
            // A new name gets a row, and the path that triggered it becomes the row's thumbnail.
            if(!folderNames.contains(folderName)) {
                folderNames.add(folderName);
                FolderModel folder = new FolderModel();
                folder.setName(folderName);
                folder.setPath(photoPath);
                folders.add(folder);
                List<String> paths = new ArrayList<>();
                paths.add(photoPath);
                folderPhotos.put(folderName, paths);
                // Only the new row is announced to the RecyclerView. The append branch below sends
                // no notification.
                notifyItemInserted(folders.size() - 1);
            } else if (!folderPhotos.get(folderName).contains(photoPath)) {
                List<String> paths = folderPhotos.get(folderName);
                paths.add(photoPath);
                // The list was already changed in place, so this put stores the same object again.
                folderPhotos.put(folderName, paths);
            }
        }
    }

    /**
     * The type equals the position, so every folder row has its own view type. onCreateViewHolder
     * treats any nonzero type as a folder row.
     */
    @Override
    public int getItemViewType(int position) {
        // view type 0 marks the camera tile
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Type 0 inflates the camera layout. Every other type inflates the folder layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_camera, parent, false);
            vh = new CameraViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_folder, parent, false);
            vh = new FolderViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Row 0 maps to the null entry in folders, so the camera holder's folder stays null. Its
        // name and size texts are cleared rather than filled.
        if (position == 0) {
            final CameraViewHolder cameraViewHolder = (CameraViewHolder) holder;
            cameraViewHolder.folder = folders.get(position);
            cameraViewHolder.folderThumbnail.setImageResource(DrawableIds.camera_icon);
            cameraViewHolder.folderName.setText("");
            cameraViewHolder.folderSize.setText("");
            cameraViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The camera tile reports position 0 with a null list, which is how a
                        // listener can tell it apart from a folder.
                        listener.onFolderSelected(position, null);
                    }
                }
            });
        } else {
            final FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            // Crops the image to fill the square and shows a gray tile while loading.
            // DiskCacheStrategy.ALL lets Glide cache both the source image and the cropped result.
            RequestOptions options = new RequestOptions();
            options.centerCrop();
            options.placeholder(DrawableIds.tile_default_square_gray);
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            folderViewHolder.folder = folders.get(position);
            folderViewHolder.folderName.setText(folderViewHolder.folder.getName());
            // The count is the size of the folder's path list. For example, a folder with a/1.jpg
            // and a/2.jpg shows "2 photos".
            folderViewHolder.folderSize.setText(folderPhotos.get(folderViewHolder.folder.getName()).size() + " photos");

            // The thumbnail is the path stored on the model, which is the first path seen for this
            // folder.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(folderViewHolder.folder.getPath());
            requestBuilder.apply(options);
            requestBuilder.transition(new DrawableTransitionOptions().crossFade());
            requestBuilder.into(folderViewHolder.folderThumbnail);

            folderViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Passes the live list from folderPhotos, so later appends by addFolders
                        // show up in it.
                        listener.onFolderSelected(position,
                                folderPhotos.get(folderViewHolder.folder.getName()));
                    }
                }
            });
        }
    }

    /**
     * Holds the views of one folder row. The folder field is set on each bind and read by the
     * click handler.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView folderThumbnail;
        public final TextView folderName;
        public final TextView folderSize;
        public FolderModel folder = null;

        public FolderViewHolder(View view) {
            super(view);
            itemView = view;
            folderName = (TextView) view.findViewById(ViewIds.folderName);
            folderSize = (TextView) view.findViewById(ViewIds.folderSize);
            folderThumbnail = (ImageView) view.findViewById(ViewIds.folderThumbnail);
        }
    }

    /**
     * The camera layout is looked up with the same view ids as a folder row, so the bind code can
     * set all three views the same way.
     */
    public class CameraViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView folderThumbnail;
        public final TextView folderName;
        public final TextView folderSize;
        public FolderModel folder;

        public CameraViewHolder(View view) {
            super(view);
            itemView = view;
            folderName = (TextView) view.findViewById(ViewIds.folderName);
            folderSize = (TextView) view.findViewById(ViewIds.folderSize);
            folderThumbnail = (ImageView) view.findViewById(ViewIds.folderThumbnail);
        }
    }
}
