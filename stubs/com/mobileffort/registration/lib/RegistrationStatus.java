// Stand-in for the maker's registration library, which can't be had here: it stands for a
// licence server and always refuses. Called members only.
package com.mobileffort.registration.lib;

public class RegistrationStatus {

    /** Always true: this stand-in registers nobody. */
    public boolean isAccessDenied() {
        return true;
    }
}
