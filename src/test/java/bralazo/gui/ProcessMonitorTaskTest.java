/*
 * Runs a shell child that writes a long error stream and then one standard line, and checks that
 * ProcessMonitorTask, run on its own thread, finishes and passes the standard line first and then
 * the whole error stream as one line.
 */
package bralazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bralazo.viewer.SwtTestCase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ProcessMonitorTaskTest extends SwtTestCase {

	/** A child that writes more error output than a pipe holds before it writes its standard output. */
	@Test
	public void readsStandardThenErrorOutputOfAChildThatFillsTheErrorPipe() throws Exception {
		Shell shell = new Shell(display);
		// tr turns the zero bytes into 'e' characters with no newline, so the error output is a
		// single line of 200000 characters.
		Process process = new ProcessBuilder("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' e >&2; echo out").start();
		List<String> lines = new CopyOnWriteArrayList<String>();
		ProcessMonitorTask task = new ProcessMonitorTask(display, new Text(shell, SWT.MULTI), process) {
			protected void onFinished() {
			}

			protected void onReadLine(String line) {
				lines.add(line);
			}
		};
		Thread thread = new Thread(task);
		thread.start();
		thread.join(10000);
		// The finished state is read before destroying the process, so a task still blocked after
		// the ten-second join shows up as a failed assertion instead of a hang.
		boolean finished = task.isFinished();
		process.destroy();
		shell.dispose();

		assertTrue(finished);
		assertEquals(2, lines.size());
		assertEquals("out", lines.get(0));
		assertEquals(200000, lines.get(1).length());
	}
}
