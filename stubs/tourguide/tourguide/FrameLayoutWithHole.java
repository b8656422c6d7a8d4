// Stand-in for the tourguide library, which no registry here serves: called members only.
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * The overlay view: the Overlay's colour everywhere but a hole around the played view, the tool
 * tip's view beside the hole, and a dot on it when there is a pointer.
 */
public class FrameLayoutWithHole extends FrameLayout {
    /**
     * Keeps the hole as a rectangle in the overlay's own coordinates, recomputed from the played
     * view's window position on each global layout, layout, draw and touch, with a relayout and
     * redraw only when it has moved. The tool tip is placed beside the hole on the side its
     * gravity names, clamped inside the overlay. The colour is drawn as an even-odd path so the
     * hole stays clear. A press inside the hole returns disableClickThroughHole. Other touches go
     * to the children, then are consumed when clicks are disabled or a listener is set, which runs
     * on release.
     */
    private final View target;
    private final Overlay overlay;
    private final ToolTip toolTip;
    private final boolean pointer;
    private final float density;
    private final RectF hole = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewTreeObserver.OnGlobalLayoutListener followTarget = () -> {
        RectF previous = new RectF(hole);
        if (!updateHole().equals(previous)) {
            requestLayout();
            invalidate();
        }
    };

    FrameLayoutWithHole(Context context, View target, Overlay overlay, ToolTip toolTip, boolean pointer) {
        super(context);
        this.target = target;
        this.overlay = overlay;
        this.toolTip = toolTip;
        this.pointer = pointer;
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        if (toolTip != null && toolTip.customView != null) {
            addView(toolTip.customView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    void removeFromParent() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (toolTip != null && toolTip.customView != null) {
            removeView(toolTip.customView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(followTarget);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(followTarget);
        super.onDetachedFromWindow();
    }

    // A played view that left the window (the list reloaded) keeps the hole where it was.
    private RectF updateHole() {
        if (!target.isAttachedToWindow()) {
            return hole;
        }
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(other);
        float left = other[0] - own[0];
        float top = other[1] - own[1];
        hole.set(left, top, left + target.getWidth(), top + target.getHeight());
        if (overlay.style == Overlay.Style.CIRCLE) {
            float radius = Math.max(hole.width(), hole.height()) / 2;
            hole.set(hole.centerX() - radius, hole.centerY() - radius, hole.centerX() + radius, hole.centerY() + radius);
        }
        return hole;
    }

    private boolean hasHole() {
        return overlay.style != Overlay.Style.NO_HOLE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (toolTip == null || toolTip.customView == null) {
            return;
        }
        updateHole();
        View view = toolTip.customView;
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        int horizontal = Gravity.getAbsoluteGravity(toolTip.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float x = horizontal == Gravity.LEFT ? hole.left - width
                : horizontal == Gravity.RIGHT ? hole.right : hole.centerX() - width / 2f;
        float y = vertical == Gravity.TOP ? hole.top - height
                : vertical == Gravity.BOTTOM ? hole.bottom : hole.centerY() - height / 2f;
        int tipLeft = (int) Math.max(0, Math.min(x, getWidth() - width));
        int tipTop = (int) Math.max(0, Math.min(y, getHeight() - height));
        view.layout(tipLeft, tipTop, tipLeft + width, tipTop + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateHole();
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        switch (overlay.style) {
            case CIRCLE:
                path.addCircle(hole.centerX(), hole.centerY(), hole.width() / 2, Path.Direction.CW);
                break;
            case RECTANGLE:
                path.addRect(hole, Path.Direction.CW);
                break;
            case ROUNDED_RECTANGLE:
                path.addRoundRect(hole, 8 * density, 8 * density, Path.Direction.CW);
                break;
            default:
                break;
        }
        paint.setColor(overlay.backgroundColor);
        canvas.drawPath(path, paint);
        if (pointer) {
            paint.setColor(Color.argb(160, 255, 255, 255));
            canvas.drawCircle(hole.centerX(), hole.centerY(), 10 * density, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (hasHole() && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && updateHole().contains(event.getX(), event.getY())) {
            // true blocks the touch; false leaves it to the views under the overlay.
            return overlay.disableClickThroughHole;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!overlay.disableClick && overlay.onClickListener == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && overlay.onClickListener != null) {
            overlay.onClickListener.onClick(this);
        }
        return true;
    }
}
