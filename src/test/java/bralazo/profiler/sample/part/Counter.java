package bralazo.profiler.sample.part;

/**
 * The object the profiled sample program calls; it lives in a package of its own so that a
 * package filter can leave it out.
 */
public class Counter {
	private int total;

	public void add(int value) {
		total = sum(total, value);
	}

	public int getTotal() {
		return total;
	}

	private static int sum(int a, int b) {
		return a + b;
	}
}
