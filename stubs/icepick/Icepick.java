// Stand-in for the icepick library, which no registry here serves: called members only.
package icepick;

import android.os.Bundle;

/**
 * Saves and restores the @State fields of an object through the injector generated for its class,
 * found by name as {@code <Class>$$Icepick}. A class without one, and its superclasses, are
 * looked up in turn; with none, nothing is saved.
 */
public final class Icepick {

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null)
            injector.save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null)
            injector.restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorFor(T target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                return (Injector.Object<T>) Class.forName(type.getName() + "$$Icepick", true,
                        type.getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create the injector of " + type.getName(), e);
            }
        }
        return null;
    }
}
