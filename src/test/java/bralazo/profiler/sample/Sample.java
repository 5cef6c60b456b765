package bralazo.profiler.sample;

import bralazo.profiler.sample.part.Counter;

/**
 * A small program run under the profiler: a loop calling an object method, a static method, a
 * second thread and an exception that is caught.
 */
public class Sample {

	public static void main(String[] args) throws InterruptedException {
		Counter counter = new Counter();
		for (int i = 0; i < 3; i++) {
			counter.add(i);
		}
		System.out.println("total " + twice(counter.getTotal()));
		Thread worker = new Thread(new Worker(), "worker");
		worker.start();
		worker.join();
		try {
			fail("bad");
		} catch (IllegalStateException e) {
			System.err.println("caught " + e.getMessage());
		}
	}

	static int twice(int value) {
		return value * 2;
	}

	static void fail(String message) {
		throw new IllegalStateException(message);
	}

	static class Worker implements Runnable {
		public void run() {
			new Counter().add(5);
		}
	}
}
