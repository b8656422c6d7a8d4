// Stand-in for the icepick library, which no registry here serves: called members only.
package icepick;

import android.os.Bundle;

import java.util.Map;

/**
 * Base of the generated {@code <Class>$$Icepick} injectors.
 */
public class Injector {

    /** Injector of an object's fields; the base class has no fields of its own to handle. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Stores each field under the injector's key prefix through that field's Bundler. */
    public static class Helper {
        private final String baseKey;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
            this.bundlers = bundlers;
        }

        @SuppressWarnings("unchecked")
        public <T> T getWithBundler(Bundle state, String key) {
            return ((Bundler<T>) bundlers.get(key)).get(baseKey + key, state);
        }

        @SuppressWarnings("unchecked")
        public <T> void putWithBundler(Bundle state, String key, T value) {
            ((Bundler<T>) bundlers.get(key)).put(baseKey + key, value, state);
        }
    }
}
