/*
 * A callback reporting progress as a current value out of a maximum.
 */
package bralazo.utility;

public interface ProgressListener {
    public void progress(int value, int max);
}
