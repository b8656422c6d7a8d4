// Stand-in for the icepick library, which no registry here serves: called members only.
package icepick;

import android.os.Bundle;

/**
 * Puts a value of a type that Bundle cannot hold by itself into a Bundle, and reads it back.
 */
public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
