/*
 * Runs the compat delegate's startup when the action fires. The delegate is prepared first, then
 * its state saved under the "androidx:appcompat" key is taken from the registry, and only then is
 * it created.
 */
package app.compat;

import app.lifecycle.ActionListener;

public final class AppCompatCallback implements ActionListener {
    public final CompatActivity delegate;

    public AppCompatCallback(CompatActivity delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onRunAction() {
        CompatDelegate compatDelegate = this.delegate.getDelegate();
        compatDelegate.prepare();
        this.delegate.savedStateController.registry.consumeRestoredState("androidx:appcompat");
        compatDelegate.create();
    }
}
