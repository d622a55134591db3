// Stand-in for TourGuide's Overlay: a dimmed layer over the screen whose clicks reach the given listener.
package tourguide.tourguide;

import android.view.View;

public class Overlay {

    View.OnClickListener onClickListener;

    public Overlay setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }
}
