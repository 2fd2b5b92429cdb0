// Stand-in for icepick (frankiesardo:icepick), which is not served: finds the target's
// <Class>$$Icepick injector by reflection (walking up the superclasses) and runs it.
package icepick;

import android.os.Bundle;

public final class Icepick {
    private static final Injector.Object<java.lang.Object> NO_OP = new Injector.Object<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injectorFor(target).restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorFor(T target) {
        // A new injector is built on every call; icepick itself caches one per class.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
                break;
            }
            try {
                Class<?> injector = Class.forName(name + "$$Icepick", true, c.getClassLoader());
                return (Injector.Object<T>) injector.getConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // none for this class: try its superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create injector for " + name, e);
            }
        }
        return (Injector.Object<T>) NO_OP;
    }
}
