/*
 * A no-argument callback for a change in data; the receiver must fetch any new state itself.
 */
package bralazo.utility;

public interface DataChangeListener {
    public void dataChanged();
}
