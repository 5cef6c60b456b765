/*
 * A no-argument callback for a change of selection.
 */
package bralazo.utility;

public interface SelectionChangeListener {
    public void selectionChanged();
}
