package bralazo.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bralazo.utility.PromptPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ProfilerPromptTest {

	/**
	 * As Profiler does: the prompt gets the process's streams and is started, then the process is
	 * waited for. The child fills the error pipe before it writes its output, so reading one stream
	 * after the other would leave it blocked.
	 */
	@Test
	public void copiesOutputAndErrorLinesAtOnce() throws Exception {
		final List<String> lines = new ArrayList<String>();
		PromptPrinter printer = new PromptPrinter() {
			public void println(String text, int type) {
				lines.add((type == PromptPrinter.STD_ERROR ? "err " : "out ") + text);
			}

			public void clear() {
			}
		};
		Process process = new ProcessBuilder("sh", "-c",
				"i=0; while [ $i -lt 20000 ]; do echo error-line-with-some-length-$i >&2; i=$((i+1)); done;"
				+ " echo first; echo second").start();
		ProfilerPrompt prompt = new ProfilerPrompt(printer);
		prompt.setStdOut(process.getInputStream());
		prompt.setStdErr(process.getErrorStream());
		prompt.start();
		assertTrue("the process is not held up", process.waitFor(20, TimeUnit.SECONDS));
		prompt.join(20000);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});

		assertEquals(20002, lines.size());
		List<String> out = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith("out ")) {
				out.add(line);
			}
		}
		assertEquals("[out first, out second]", out.toString());
		assertTrue(lines.contains("err error-line-with-some-length-19999"));
	}
}
