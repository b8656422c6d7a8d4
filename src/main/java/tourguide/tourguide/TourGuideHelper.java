package tourguide.tourguide;

import android.support.annotation.Nullable;
import android.view.View;

/**
 * Sits in tourguide's package to read the view a guide plays on, which TourGuide keeps to itself.
 */
public final class TourGuideHelper {

    private TourGuideHelper() {
    }

    @Nullable
    public static View getPlayedView(TourGuide aGuide) {
        return aGuide.mHighlightedView;
    }
}
