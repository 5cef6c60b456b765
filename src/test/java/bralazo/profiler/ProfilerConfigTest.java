/*
 * Checks how ProfilerConfig round-trips through a settings file and what command line it builds.
 * One test sets every field, saves with saveAs, and compares every getter value with a config read
 * back from that file. The other test checks that the command line is empty until saveAs has given
 * the config a file, and that the command then points the profiler agent at that file.
 */
package bralazo.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfilerConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Gathers every setting into one list, wrapping each array with Arrays.asList so that list
	 * equality compares the elements rather than the array identities.
	 */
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
	 * The command line quotes the classpath and hands the saved settings file to the profiler; it
	 * is empty until the settings have a file.
	 */
	@Test
	public void commandLineRunsTheProfiler() throws Exception {
		ProfilerConfig config = new ProfilerConfig();
		config.setJavaCommand("/opt/jdk/bin/java");
		config.setClassPath(new String[] {"lib/a.jar", "classes"});
		config.setMainClass("app.Main");
		config.setProgramArgs("in.txt");
		config.setProfilerPath("/opt/prof/amidaprof.dll");
		assertEquals("", config.toCommandLine());
		File file = folder.newFile("settings.ini");
		assertTrue(config.saveAs(file));

		// The classpath entries are joined with the platform path separator inside quotes. The
		// agent option is the profiler path, then '=', then the saved file's absolute path,
		// followed by DEFAULT_VMARGS, the main class and its arguments. No JVM arguments are set
		// here, and the expected text has two spaces after the classpath.
		assertEquals("/opt/jdk/bin/java -classpath \"lib/a.jar" + File.pathSeparator + "classes\"  -agentpath:"
				+ "/opt/prof/amidaprof.dll=" + file.getAbsolutePath() + " " + ProfilerConfig.DEFAULT_VMARGS
				+ " app.Main in.txt", config.toCommandLine());
	}
}
