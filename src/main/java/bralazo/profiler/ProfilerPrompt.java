package bralazo.profiler;

import bralazo.utility.PromptManager;
import bralazo.utility.PromptPrinter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.swing.SwingUtilities;

/**
 * Copies the profiled process's standard output and error to the printer, line by line. After
 * start() both streams are read at once, each on its own thread, so neither pipe fills up and
 * Profiler's waitFor() is not held up.
 */
public class ProfilerPrompt extends Thread implements PromptManager {
	private PromptPrinter printer;
	private OutputStream stdIn;
	private InputStream stdOut;
	private InputStream stdErr;

	public ProfilerPrompt(PromptPrinter printer) {
		this.printer = printer;
	}

	public void setStdIn(OutputStream stdIn) {
		this.stdIn = stdIn;
	}

	public void setStdOut(InputStream stdOut) {
		this.stdOut = stdOut;
	}

	public void setStdErr(InputStream stdErr) {
		this.stdErr = stdErr;
	}

	public void setPrinter(PromptPrinter printer) {
		this.printer = printer;
	}

	/**
	 * Standard error is read on a second thread while this one reads standard output. This thread
	 * ends when both streams have ended.
	 */
	public void run() {
		Thread errorReader = new Thread() {
			public void run() {
				copy(stdErr, PromptPrinter.STD_ERROR);
			}
		};
		errorReader.start();
		copy(stdOut, PromptPrinter.STD_OUT);
		try {
			errorReader.join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Lines go to the printer on the event dispatch thread, in the order they were read.
	 */
	private void copy(InputStream in, final int type) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				final String text = line;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						printer.println(text, type);
					}
				});
			}
			reader.close();
		} catch (IOException e) {
		}
	}
}
