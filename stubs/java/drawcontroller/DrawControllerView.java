// Stand-in for an unknown library's draw-controller view, named after its use: shows one bitmap, with an outline while its controls show.
package drawcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DrawControllerView extends View {

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint outlinePaint = new Paint();
    private Bitmap bitmap;
    private boolean showDrawController;

    public DrawControllerView(Context context) {
        this(context, null);
    }

    public DrawControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        outlinePaint.setColor(Color.WHITE);
    }

    /**
     * Hides or shows the controls (here, the outline) around the picture.
     */
    public void setShowDrawController(boolean show) {
        this.showDrawController = show;
        invalidate();
    }

    /**
     * Takes a loaded bitmap: it is drawn fitted and centred, and the view scales about
     * (pivotX, pivotY). showController says whether the controls show with it.
     */
    public void setBitmap(Bitmap bitmap, float pivotX, float pivotY, boolean showController) {
        this.bitmap = bitmap;
        setPivotX(pivotX);
        setPivotY(pivotY);
        setShowDrawController(showController);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        RectF target = new RectF((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        canvas.drawBitmap(bitmap, null, target, bitmapPaint);
        if (showDrawController) {
            canvas.drawRect(target, outlinePaint);
        }
    }
}
