// Stand-in for the tourguide library, which no registry here serves: called members only.
package tourguide.tourguide;

import android.view.Gravity;
import android.view.ViewGroup;

/**
 * A custom view shown beside the played view, on the side that its gravity names.
 */
public class ToolTip {
    ViewGroup customView;
    int gravity = Gravity.CENTER;

    public ToolTip setCustomView(ViewGroup view) {
        customView = view;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /** No shadow is drawn here, whatever this says. */
    public ToolTip setShadow(boolean shadow) {
        return this;
    }
}
