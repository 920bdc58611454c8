// Stand-in for androidx.drawerlayout's DrawerLayout: child 0 is the content, child 1 the drawer that
// slides over it from the start edge. Only the members the app calls.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;
    private Drawable shadow;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Unlike DrawerLayout, which places its drawer by layout_gravity and slides it off screen,
        // this stub hides child 1.
        getChildAt(1).setVisibility(GONE);
    }

    /**
     * The gravity is ignored here, unlike DrawerLayout, which shadows only the drawer on that
     * edge.
     */
    public void setDrawerShadow(int shadowRes, int gravity) {
        shadow = getContext().getDrawable(shadowRes);
    }

    public void setDrawerListener(DrawerListener drawerListener) {
        listener = drawerListener;
    }

    public void openDrawer(View drawer) {
        if (isDrawerOpen(drawer)) return;
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        if (listener != null) listener.onDrawerOpened(drawer);
    }

    public void closeDrawer(View drawer) {
        if (!isDrawerOpen(drawer)) return;
        drawer.setVisibility(GONE);
        if (listener != null) listener.onDrawerClosed(drawer);
    }

    public boolean isDrawerOpen(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View drawer = getChildAt(getChildCount() - 1);
        if (shadow != null && isDrawerOpen(drawer)) {
            int width = getResources().getDisplayMetrics().densityDpi / 10;
            shadow.setBounds(drawer.getRight(), 0, drawer.getRight() + width, getHeight());
            shadow.draw(canvas);
        }
    }
}
