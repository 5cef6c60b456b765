package bralazo.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bralazo.profiler.sample.Sample;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfilerConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static List<Object> settings(ProfilerConfig config) {
		return Arrays.asList(config.getJavaCommand(), Arrays.asList(config.getClassPath()), config.getJvmArgs(),
				config.getMainClass(), config.getProgramArgs(), config.getProfilerPath(),
				config.getLogfileDirectory(), config.getRecordCallsToFilteredMethods(),
				config.getRecordCallerLocation(), config.getTriggerMethods(),
				Arrays.asList(config.getPackageFilters()), Arrays.asList(config.getClassFilters()),
				Arrays.asList(config.getMethodFilters()), config.getRecordOnlyMatchedMethods(),
				config.getCompressLogfile(), config.getRecordThreadID(), config.getRecordMethodCallCount(),
				config.getCreateFilePerThread());
	}

	/** Every setting other than its default, repeated keys and a value holding '='. */
	@Test
	public void savedSettingsReadBackTheSame() throws Exception {
		ProfilerConfig config = new ProfilerConfig();
		config.setJavaCommand("/opt/jdk/bin/java");
		config.setClassPath(new String[] {"lib/a.jar", "classes"});
		config.setJvmArgs("-Dmode=fast -Xmx64m");
		config.setMainClass("app.Main");
		config.setProgramArgs("in.txt 3");
		config.setProfilerPath("/opt/prof/amidaprof.dll");
		config.setLogfileDirectory("/var/log/runs");
		config.setRecordCallsToFilteredMethods(true);
		config.setRecordCallerLocation(false);
		config.setTriggerMethods("app.Main.run");
		config.setPackageFilters(new String[] {"java*", "sun*"});
		config.setClassFilters(new String[] {"app.Cache"});
		config.setMethodFilters(new String[] {"app.*.get*", "app.Log.*"});
		config.setRecordOnlyMatchedMethods(true);
		config.setCompressLogfile(true);
		config.setRecordThreadID(false);
		config.setRecordMethodCallCount(false);
		config.setCreateFilePerThread(true);
		File file = folder.newFile("settings.ini");
		assertTrue(config.saveAs(file));

		assertEquals(settings(config), settings(new ProfilerConfig(file)));
	}

	/**
	 * The command line, run by the shell (it quotes the classpath), starts the sample under the
	 * profiler stand-in with the saved settings.
	 */
	@Test
	public void commandLineRunsTheProfiler() throws Exception {
		File logDirectory = new File(folder.getRoot(), "log");
		ProfilerConfig config = new ProfilerConfig();
		config.setJavaCommand(new File(System.getProperty("java.home"), "bin/java").getPath());
		config.setClassPath(new String[] {
				new File(Sample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()});
		config.setMainClass(Sample.class.getName());
		config.setProfilerPath(new File(Profiler.DEFAULT_PROFILER_NAME).getAbsolutePath());
		config.setLogfileDirectory(logDirectory.getPath());
		config.setCreateFilePerThread(true);
		assertTrue(config.saveAs(folder.newFile("settings.ini")));

		Process process = new ProcessBuilder("sh", "-c", config.toCommandLine()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		String[] runs = logDirectory.list();
		assertEquals(1, runs.length);
		String[] logs = new File(logDirectory, runs[0]).list();
		Arrays.sort(logs);
		assertEquals(Arrays.asList("thread0.log", "thread1.log"), Arrays.asList(logs));
	}
}
