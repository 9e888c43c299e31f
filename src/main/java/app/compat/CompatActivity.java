/*
 * Drives a LifecycleRegistry from the platform's activity callbacks and keeps one ViewModelStore
 * per activity across configuration changes, handing it over through the non-configuration
 * instance. On create, the saved Bundle is copied into savedStateController first.
 * AppCompatCallback then runs against this activity and may consume keys from that copy, and only
 * after that do the platform onCreate and the ON_CREATE event run. The compat delegate and the
 * store are both made lazily on first request.
 */
package app.compat;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * The app's activity base: a lifecycle and a ViewModelStore for the view models, the restored
 * state, and the compat delegate that AppCompatCallback prepares when the activity is created.
 */
public class CompatActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {
    public final SavedStateController savedStateController = new SavedStateController();
    /**
     * Events are sent around the super calls: the rising ones after the platform call and the
     * falling ones before it, so an observer's state never runs ahead of the activity's own.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private ViewModelStore viewModelStore;
    private CompatDelegateImpl delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The context is ready: the restored state is kept before the callback consumes from it.
        savedStateController.registry.restore(savedInstanceState);
        new AppCompatCallback(this).onRunAction();
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // The view models outlive a configuration change and end when the activity really finishes.
        if (viewModelStore != null && !isChangingConfigurations()) {
            viewModelStore.clear();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null when no view model was ever requested; the next instance's getViewModelStore then
        // builds a fresh store.
        return viewModelStore;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        if (viewModelStore == null) {
            Object retained = getLastNonConfigurationInstance();
            // Anything retained that is not a ViewModelStore is ignored and a new store is made,
            // including null on a first launch.
            viewModelStore = retained instanceof ViewModelStore ? (ViewModelStore) retained : new ViewModelStore();
        }
        return viewModelStore;
    }

    public CompatDelegateImpl getDelegate() {
        if (delegate == null) {
            delegate = new CompatDelegateImpl(this);
        }
        return delegate;
    }
}
