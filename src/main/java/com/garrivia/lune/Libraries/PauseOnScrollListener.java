/*
 * RecyclerView scroll listener that throttles Universal Image Loader while the list scrolls. It
 * pauses loading according to the two flags and resumes it at rest. Every scroll event is also
 * passed on to an optional second listener, so both fit in one listener slot.
 */
package com.garrivia.lune.Libraries;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Calls imageLoader.pause() while the list drags or settles, as the two flags allow, and
 * imageLoader.resume() once it goes idle, then forwards to the optional delegate.
 */
public class PauseOnScrollListener extends RecyclerView.OnScrollListener {

    private ImageLoader imageLoader;
    private final boolean pauseOnDrag;
    private final boolean pauseOnSettle;
    private final RecyclerView.OnScrollListener delegate;

    /**
     * Two-flag form with no delegate. For example, (loader, false, true) keeps loading while the
     * finger drags and pauses only while a fling settles.
     */
    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnSettle) {
        this(imageLoader, pauseOnDrag, pauseOnSettle, null);
    }

    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnSettle, RecyclerView.OnScrollListener delegate) {
        this.imageLoader = imageLoader;
        this.pauseOnDrag = pauseOnDrag;
        this.pauseOnSettle = pauseOnSettle;
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {


        // Exceptions from the loader are printed and swallowed, so the delegate below still
        // receives the state change.
        try {
            switch (scrollState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Idle always calls resume(), whatever the flags.
                    imageLoader.resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (pauseOnDrag) {
                        imageLoader.pause();
                    }
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (pauseOnSettle) {
                        imageLoader.pause();
                    }
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (delegate != null) {
            delegate.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Only forwards to the delegate; scroll offsets play no part in pausing.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        try {
            if (delegate != null) {
                delegate.onScrolled(recyclerView, dx, dy);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
