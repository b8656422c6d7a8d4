// Stand-in for the tourguide library, which no registry here serves: called members only.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.View;

/**
 * How the guide covers the activity: a colour with a hole of the given style around the played
 * view, and which touches it lets through.
 */
public class Overlay {
    public enum Style {
        CIRCLE, RECTANGLE, ROUNDED_RECTANGLE, NO_HOLE
    }

    int backgroundColor = Color.parseColor("#55000000");
    Style style = Style.CIRCLE;
    boolean disableClick;
    boolean disableClickThroughHole;
    View.OnClickListener onClickListener;

    public Overlay setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** Blocks touches outside the hole. */
    public Overlay disableClick(boolean disable) {
        disableClick = disable;
        return this;
    }

    /** Blocks touches inside the hole too. */
    public Overlay disableClickThroughHole(boolean disable) {
        disableClickThroughHole = disable;
        return this;
    }

    /** Runs on a tap on the overlay outside the hole. */
    public Overlay setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }
}
