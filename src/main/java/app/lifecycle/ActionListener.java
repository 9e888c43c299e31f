/*
 * Declares a single action callback, onRunAction.
 */
package app.lifecycle;

public interface ActionListener {
    void onRunAction();
}
