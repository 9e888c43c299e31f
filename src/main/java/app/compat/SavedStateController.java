/*
 * Copies the restored Bundle at create time and serves its sub-Bundles by key, removing each one
 * as it is taken.
 */
package app.compat;

import android.os.Bundle;

/**
 * Holds the activity's restored instance state, handing each key's Bundle out once.
 */
public final class SavedStateController {
    public final Registry registry = new Registry();

    public static final class Registry {
        private Bundle restoredState;

        void restore(Bundle savedInstanceState) {
            // Copying keeps the removals out of the platform's own saved Bundle; a null input
            // leaves nothing to consume.
            restoredState = savedInstanceState == null ? null : new Bundle(savedInstanceState);
        }

        public Bundle consumeRestoredState(String key) {
            if (restoredState == null) {
                return null;
            }
            // Null when the key is absent or not a Bundle; the remove makes a second call for the
            // same key give null.
            Bundle state = restoredState.getBundle(key);
            restoredState.remove(key);
            return state;
        }
    }
}
