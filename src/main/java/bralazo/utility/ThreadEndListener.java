/*
 * A callback that receives the thread which has ended.
 */
package bralazo.utility;

public interface ThreadEndListener {
    public void threadEnd(Thread thread);
}
