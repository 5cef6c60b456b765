package bralazo.logcompactor;

import bralazo.calltree.CallTree;
import bralazo.utility.ProgressListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Compacts a call tree on its own thread. When it has changed the tree it renews the diagrams
 * through fireDataChange(), and then reports progress value == max exactly once, also after a
 * failure.
 */
public abstract class CompactorThread extends Thread {
	private final List<ProgressListener> progressListeners;
	private final CallTree tree;

	protected CompactorThread(CallTree tree) {
		progressListeners = new LinkedList<ProgressListener>();
		this.tree = tree;
	}

	public void addProgressListener(ProgressListener listener) {
		progressListeners.add(listener);
	}

	/**
	 * Listeners are called on this compactor thread.
	 */
	protected void fireProgress(int value, int max) {
		for (Iterator<ProgressListener> i = progressListeners.iterator(); i.hasNext();) {
			i.next().progress(value, max);
		}
	}

	public CallTree getCallTree() {
		return tree;
	}

	/**
	 * Compacts the tree, reporting progress below max as it goes, and returns max.
	 */
	protected abstract int compact();

	public void run() {
		int max = 1;
		try {
			max = compact();
			tree.fireDataChange();
		} finally {
			fireProgress(max, max);
		}
	}
}
