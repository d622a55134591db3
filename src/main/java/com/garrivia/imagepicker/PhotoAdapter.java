/*
 * Lists one folder's photos, one tile per path, each loaded by Glide with a center crop and a gray
 * placeholder. A tap reports that tile's path to the listener. The adapter has a single view type
 * and reads the list it was given, without copying it, for both the item count and each bind.
 */
package com.garrivia.imagepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    /**
     * This is the list passed in by the fragment, held by reference.
     */
    private final List<String> photos;
    private final PhotoListFragment.OnPhotoSelectedListener listener;
    private Context context;

    public PhotoAdapter(Context context, ArrayList<String> photos, PhotoListFragment.OnPhotoSelectedListener listener) {
        this.photos = photos;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
        RequestOptions options = new RequestOptions();
        options.centerCrop();
        options.placeholder(DrawableIds.tile_default_square_gray);
        options.diskCacheStrategy(DiskCacheStrategy.ALL);

        // Glide loads the path string directly. Calling into on a recycled holder replaces
        // whatever request that ImageView had before.
        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(photos.get(position));
        requestBuilder.apply(options);
        requestBuilder.transition(new DrawableTransitionOptions().crossFade());
        requestBuilder.into(holder.photoThumbnail);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Reads the path at the position captured when the tile was bound.
                    listener.onPhotoSelected(photos.get(position));
                }
            }
        });
    }

    /**
     * Caches the thumbnail view so a bind doesn't have to look it up again.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView photoThumbnail;

        public PhotoViewHolder(View view) {
            super(view);
            itemView = view;
            photoThumbnail = (ImageView) view.findViewById(ViewIds.photoThumbnail);
        }
    }
}
