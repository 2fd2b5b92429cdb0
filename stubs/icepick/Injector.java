// Stand-in for icepick (frankiesardo:icepick), which is not served: the base of the generated
// <Class>$$Icepick injectors and the helper they store fields with.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Map;

public class Injector {

    /** Saves and restores one class's @State fields; the base class has none. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Reads and writes values under baseKey + key. */
    public static class Helper {
        private final String baseKey;

        /**
         * Ignores bundlers and has only Parcelable access, unlike icepick's full Helper.
         */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        @SuppressWarnings("unchecked")
        public <T extends Parcelable> T getParcelable(Bundle state, String key) {
            return (T) state.getParcelable(baseKey + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable value) {
            state.putParcelable(baseKey + key, value);
        }
    }
}
