// Stand-in for the tourguide library, which no registry here serves: called members only.
package tourguide.tourguide;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Plays a guide on one view of an activity: an overlay over the whole window with a hole around
 * the view, the tool tip beside it and a pointer on it. cleanUp removes all of it; playOn may be
 * called again afterwards.
 */
public class TourGuide {
    // Read by TourGuideHelper.
    View mHighlightedView;

    private final Activity activity;
    private Overlay overlay;
    private ToolTip toolTip;
    private Pointer pointer;
    private FrameLayoutWithHole frameLayout;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide playOn(View view) {
        mHighlightedView = view;
        frameLayout = new FrameLayoutWithHole(activity, view, overlay != null ? overlay : new Overlay(),
                toolTip, pointer != null);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    /** The overlay view of the last playOn, to which callers may add views of their own. */
    public FrameLayoutWithHole getOverlay() {
        return frameLayout;
    }

    public void cleanUp() {
        if (frameLayout != null) {
            frameLayout.removeFromParent();
        }
    }
}
