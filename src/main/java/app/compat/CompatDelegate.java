/*
 * Declares the two steps of a compat delegate: prepare, then create.
 */
package app.compat;

public abstract class CompatDelegate {
    public abstract void prepare();

    public abstract void create();
}
