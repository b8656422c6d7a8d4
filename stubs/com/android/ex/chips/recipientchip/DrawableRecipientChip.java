// Stand-in for the com.android.ex.chips library: the one served lacks members that the app calls.
// Called members only.
package com.android.ex.chips.recipientchip;

import com.android.ex.chips.RecipientEntry;

/**
 * A chip in a RecipientEditTextView: a span over one committed recipient's text.
 */
public interface DrawableRecipientChip {
    RecipientEntry getEntry();
}
