/*
 * Runs on a background thread to read a child process's output and mirror it into an SWT text
 * widget. Lines go one by one to the subclass through onReadLine, while the widget text is batched
 * and posted to the UI thread through the display. Standard and error output pass through the same
 * reader, and onFinished is called once both are done.
 */
package bralazo.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public abstract class ProcessMonitorTask implements Runnable {
	private Display display;
	private Text execLog;
	private Process process;
	private boolean finished;

	public ProcessMonitorTask(Display display, Text execLog, Process process) {
		this.display = display;
		this.process = process;
		this.execLog = execLog;
	}

	/**
	 * Returns false without queuing anything when the display is already disposed.
	 */
	protected boolean checkAsyncExec(Runnable r) {
		if (!display.isDisposed()) {
			display.asyncExec(r);
			return true;
		} else {
			return false;
		}
	}

	protected void outputText(String output) {
		checkAsyncExec(new Runnable() {
			public void run() {
				// The widget can be disposed between queuing and running on the UI thread, so it
				// is checked again there.
				if (!execLog.isDisposed()) {
					execLog.append(output);
				}
			}
		});
	}

	private boolean readStream(InputStream stream) {
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
		StringBuilder builder = new StringBuilder();
		long time = System.currentTimeMillis();
		long PERIOD = 1000; // ms.
		try (reader) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				onReadLine(line);
				builder.append(line);
				builder.append("\n");
				// Flushes accumulated text at most about once per second; lines read sooner stay
				// buffered until the next flush or the end of the stream.
				if ((time + PERIOD) < System.currentTimeMillis()) {
					time = System.currentTimeMillis();
					outputText(builder.toString());
					builder = new StringBuilder();
				}
			}
			// flush
			outputText(builder.toString());
		} catch (IOException e) {
			// Stream closed.
		}
		return true;
	}

	public void terminate() {
		process.destroy();
	}

	protected abstract void onFinished();

	protected abstract void onReadLine(String line);

	@Override
	public void run() {
		// Standard output is read to its end before error output. Error output is collected on a
		// thread of its own meanwhile, so a child that fills the error pipe does not block. onFinished
		// runs only after both are exhausted.
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		Thread errorReader = new Thread(() -> {
			try (InputStream error = process.getErrorStream()) {
				error.transferTo(errors);
			} catch (IOException e) {
				// Stream closed.
			}
		});
		errorReader.start();
		boolean b = readStream(process.getInputStream());
		if (!b) {
			return;
		}
		try {
			// Interruption while waiting returns without setting finished or calling onFinished.
			errorReader.join();
		} catch (InterruptedException e) {
			return;
		}
		readStream(new ByteArrayInputStream(errors.toByteArray()));
		if (!b) {
			return;
		}
		finished = true;
		onFinished();
	}

	public boolean isFinished() {
		return finished;
	}
}
