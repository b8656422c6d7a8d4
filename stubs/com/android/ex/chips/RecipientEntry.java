// Stand-in for the com.android.ex.chips library: the one served lacks members that the app calls.
// Called members only.
package com.android.ex.chips;

/**
 * One recipient: a phone number, with the contact's name when it came from the contacts.
 */
public class RecipientEntry {
    private final String displayName;
    private final String destination;
    private final boolean valid;

    RecipientEntry(String displayName, String destination, boolean valid) {
        this.displayName = displayName;
        this.destination = destination;
        this.valid = valid;
    }

    String getDisplayName() {
        return displayName;
    }

    public String getDestination() {
        return destination;
    }

    public boolean isValid() {
        return valid;
    }
}
