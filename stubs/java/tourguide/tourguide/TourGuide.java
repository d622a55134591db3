// Stand-in for TourGuide: shows the overlay, pointer and tooltip over a target view in the activity's content.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TourGuide {

    public enum Technique {
        CLICK
    }

    private final Activity activity;
    private final List<View> shown = new ArrayList<>();
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * CLICK is the only technique, so the stand-in shows every tour the same way.
     */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /**
     * Adds the overlay (full size), the pointer (at the target's centre) and the tooltip (from the
     * target's centre line) to the activity's content frame, in that order.
     */
    public TourGuide playOn(View target) {
        cleanUp();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int[] contentAt = new int[2];
        int[] targetAt = new int[2];
        content.getLocationOnScreen(contentAt);
        target.getLocationOnScreen(targetAt);
        int left = targetAt[0] - contentAt[0];
        int centreY = targetAt[1] - contentAt[1] + target.getHeight() / 2;

        if (overlay != null) {
            // The dim layer covers the whole content frame, the target included, unlike
            // TourGuide's overlay, which leaves a hole so that the target still shows through.
            View dim = new View(activity);
            dim.setBackgroundColor(Color.argb(128, 0, 0, 0));
            dim.setOnClickListener(overlay.onClickListener);
            show(content, dim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), 0, 0);
        }
        if (pointer != null) {
            int size = (int) (24 * activity.getResources().getDisplayMetrics().density);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.WHITE);
            View marker = new View(activity);
            marker.setBackground(dot);
            show(content, marker, new FrameLayout.LayoutParams(size, size), left + target.getWidth() / 2 - size / 2, centreY - size / 2);
        }
        if (toolTip != null) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (toolTip.title != null) {
                text.append(toolTip.title);
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (toolTip.description != null) {
                text.append(text.length() > 0 ? "\n" : "").append(toolTip.description);
            }
            TextView tip = new TextView(activity);
            tip.setText(text);
            tip.setTextColor(Color.BLACK);
            tip.setBackgroundColor(Color.WHITE);
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            tip.setPadding(padding, padding, padding, padding);
            show(content, tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), left, centreY);
        }
        return this;
    }

    /**
     * Removes whatever playOn added; does nothing when nothing is shown.
     */
    public void cleanUp() {
        for (View view : shown) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        shown.clear();
    }

    private void show(ViewGroup content, View view, FrameLayout.LayoutParams params, int x, int y) {
        params.leftMargin = Math.max(0, x);
        params.topMargin = Math.max(0, y);
        content.addView(view, params);
        shown.add(view);
    }
}
