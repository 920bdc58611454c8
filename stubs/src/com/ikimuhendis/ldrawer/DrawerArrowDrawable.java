// Stand-in for ldrawer's DrawerArrowDrawable: three bars (progress 0) that turn into a back arrow
// (progress 1). Only the members the app calls.
package com.ikimuhendis.ldrawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class DrawerArrowDrawable extends Drawable {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private float progress;

    public DrawerArrowDrawable(Context context) {
        this.context = context;
        size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(size / 10f);
    }

    public abstract boolean isLayoutRtl();

    /** Sets the bar colour from a colour resource. */
    public void setColor(int colorRes) {
        paint.setColor(context.getColor(colorRes));
        invalidateSelf();
    }

    /** Sets the progress from bars (0) to arrow (1). */
    public void setProgress(float value) {
        progress = value;
        invalidateSelf();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Unlike ldrawer, which also rotates the canvas while the bars turn into the arrow, this stub
     * only slides the two outer lines between bars and arrowhead, with no rotation.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float left = b.left + size / 6f, right = b.right - size / 6f, mid = b.exactCenterY(), gap = size / 4f;
        float tipX = isLayoutRtl() ? right : left, endX = isLayoutRtl() ? left : right, headX = (left + right) / 2;
        canvas.drawLine(left, mid, right, mid, paint);
        for (int side = -1; side <= 1; side += 2) {
            canvas.drawLine(tipX, mid + side * gap * (1 - progress),
                    endX + (headX - endX) * progress, mid + side * gap, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
