/*
 * Holds the settings for the profiler and for the Java program it launches, with a default for
 * each field. It can load them from a key=value text file, write them back with saveAs, and build
 * a java command line from them. When loading, every key collects all of its values. Single-valued
 * settings use the first value and array settings use all of them. configFile is set only by a
 * successful load, a successful save or setConfigFile, and toCommandLine returns "" until it is
 * set.
 */
package bralazo.profiler;

import bralazo.logmanager.BralazoProperty;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilerConfig {
	
	/**
	 * Header lines written by saveAs. They start with ';', so the loader skips them when reading
	 * the file back.
	 */
	private static final String COMMNET_PROGRAM_ATTRIBUTE = "; Attributes for Bralazo Manager to execute a Java program.";
	private static final String COMMNET_PROFILER_ATTRIBUTE = "; Attributes for Bralazo Profiler.";
	private static final String KEY_VALUE_SEPARATOR = "=";

	/**
	 * Appended after the agent option in toCommandLine, after any user JvmArgs.
	 */
	public static final String DEFAULT_VMARGS = "-Xdebug -Djava.compiler=NONE";
	
	/**
	 * The texts written before '=' in the file. The loader and saveAs share these constants, so
	 * changing one changes the file format both ways.
	 */
	private static final String KEY_LOGFILE_DIRECTORY = "LogfileDirectory";
	private static final String KEY_COMPRESS_LOGFILE = "CompressLogfile";
	private static final String KEY_RECORD_FILTERED_METHODS = "GetFilteredMethod";
	private static final String KEY_RECORD_THREAD_ID = "RecordThreadID";
	private static final String KEY_TRIGGER_METHODS = "StartMethod";
	private static final String KEY_RECORD_METHOD_CALL_COUNT = "RecordMethodCallCount";
	private static final String KEY_CREATE_FILE_PER_THREAD = "SeparateLogfilePerThread";
	private static final String KEY_RECORD_CALLER_LOCATION = "RecordCallerLocation";

	private static final String KEY_RECORD_ONLY_MATCHED_METHODS = "FilterMode";
	private static final String KEY_PACKAGE_FILTER = "PackageFilter";
	private static final String KEY_CLASS_FILTER = "ClassFilter";
	private static final String KEY_METHOD_FILTER = "MethodFilter";
	private static final String KEY_IGNORE_BUILTIN_CLASS = "IgnoreBuiltInClas";
	private static final String KEY_VERBOSE = "Verbose";

	private static final String KEY_JAVA_COMMAND = "JavaCommand";
	private static final String KEY_CLASSPATH = "Classpath";
	private static final String KEY_JVM_ARGS = "JvmArgs";
	private static final String KEY_MAIN_CLASS = "MainClass";
	private static final String KEY_PROGRAM_ARGS = "ProgramArgs";
	private static final String KEY_PROFILER_PATH = "ProfilerPath";
	
	/**
	 * The file last loaded or saved. Its absolute path becomes the text after '=' in the agent
	 * option built by toCommandLine.
	 */
	private File configFile;
	
	/**
	 * Leaves every field at its initializer default and configFile null.
	 */
	public ProfilerConfig() {
	}
	
	/**
	 * Field initializers run before this body, so any key absent from the file keeps its default
	 * value.
	 */
	public ProfilerConfig(File configFile) throws IOException {
		this();
		// Maps each key to all of its values in file order. For example, the lines
		// "Classpath=a.jar" and "Classpath=b.jar" give ["a.jar", "b.jar"].
		Map<String, List<String>>	data = new HashMap<String, List<String>>();; 
		LineNumberReader reader = new LineNumberReader(new FileReader(configFile));
		
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only a ';' in the first column marks a comment. A line like "  ;x=1" still
				// yields key ";x".
				if (line.startsWith(";")) {
					continue;
				}
			
				// Splits at the first '=', so values may contain '='. For example, "JvmArgs=-Dx=1"
				// gives key "JvmArgs" and value "-Dx=1", and both are trimmed.
				int idx = line.indexOf(KEY_VALUE_SEPARATOR);
				if (idx == -1) {
					continue;
				}
				String key = line.substring(0, idx).trim();
				String value = line.substring(idx + 1).trim();
			
				if (data.containsKey(key)) {
					data.get(key).add(value);
				} else {
					List<String>	values = new ArrayList<String>();
					values.add(value);
					data.put(key, values);
				}
			}
		} finally {
			// The reader is closed even when reading throws, and the IOException then propagates
			// before any field is set.
			reader.close();
		}

		// Only keys present in the map are applied. Each list holds at least one value because a
		// list is created together with its first value.
		try {
			if (data.containsKey(KEY_LOGFILE_DIRECTORY))
				logfileDirectory = getValue( data.get(KEY_LOGFILE_DIRECTORY));
			if (data.containsKey(KEY_COMPRESS_LOGFILE))
				compressLogfile = parseBool(getValue( data.get(KEY_COMPRESS_LOGFILE)));
			if (data.containsKey(KEY_RECORD_FILTERED_METHODS))
				recordCallsToFilteredMethods = parseBool(getValue( data.get(KEY_RECORD_FILTERED_METHODS)));
			if (data.containsKey(KEY_RECORD_THREAD_ID))
				recordThreadID = parseBool(getValue( data.get(KEY_RECORD_THREAD_ID)));
			if (data.containsKey(KEY_TRIGGER_METHODS))
				triggerMethods = getValue( data.get(KEY_TRIGGER_METHODS));
			if (data.containsKey(KEY_RECORD_METHOD_CALL_COUNT))
				recordMethodCallCount = parseBool(getValue( data.get(KEY_RECORD_METHOD_CALL_COUNT)));
			if (data.containsKey(KEY_CREATE_FILE_PER_THREAD))
				createFilePerThread = parseBool(getValue( data.get(KEY_CREATE_FILE_PER_THREAD)));
			if (data.containsKey(KEY_RECORD_CALLER_LOCATION))
				recordCallerLocation = parseBool(getValue( data.get(KEY_RECORD_CALLER_LOCATION)));
			if (data.containsKey(KEY_RECORD_ONLY_MATCHED_METHODS))
				recordOnlyMatchedMethods = parseBool(getValue( data.get(KEY_RECORD_ONLY_MATCHED_METHODS)));
			if (data.containsKey(KEY_PACKAGE_FILTER))
				packageFilters = getValues( data.get(KEY_PACKAGE_FILTER));
			if (data.containsKey(KEY_CLASS_FILTER))
				classFilters = getValues( data.get(KEY_CLASS_FILTER));
			if (data.containsKey(KEY_METHOD_FILTER))
				methodFilters = getValues( data.get(KEY_METHOD_FILTER));
			if (data.containsKey(KEY_JAVA_COMMAND))
				javaCommand = getValue( data.get(KEY_JAVA_COMMAND));
			if (data.containsKey(KEY_CLASSPATH))
				classPath = getValues( data.get(KEY_CLASSPATH));
			if (data.containsKey(KEY_JVM_ARGS))
				jvmArgs = getValue( data.get(KEY_JVM_ARGS));
			if (data.containsKey(KEY_MAIN_CLASS))
				mainClass = getValue( data.get(KEY_MAIN_CLASS));
			if (data.containsKey(KEY_PROGRAM_ARGS))
				programArgs = getValue( data.get(KEY_PROGRAM_ARGS));
			if (data.containsKey(KEY_PROFILER_PATH))
				profilerPath = getValue( data.get(KEY_PROFILER_PATH));
		
		} catch (NullPointerException e) {
			throw new IOException("Invalid File Format", e);
		}
		// configFile is set only after the whole file has been parsed and applied.
		this.configFile = configFile;
	}
	
	/**
	 * The first occurrence wins. For example, with two JavaCommand lines, the first one is used.
	 */
	private String getValue(List<String> values) {
		return values.get(0);
	}

	/**
	 * Every occurrence is kept in file order. This pairs with the array writer, which writes one
	 * line per element.
	 */
	private String[] getValues(List<String> values) {
		return values.toArray(new String[0]);
	}
	
	/**
	 * Builds "javaCommand [-classpath "..."] jvmArgs -agentpath:profilerPath=configPath -Xdebug
	 * -Djava.compiler=NONE mainClass programArgs". The parts are joined with single spaces, so an
	 * empty jvmArgs or programArgs leaves an extra space.
	 */
	public String toCommandLine() {
		// Without a config file there is no path to put after '=' in the agent option, so nothing
		// is built.
		if (configFile == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(javaCommand);
		builder.append(" ");
		// An empty classPath leaves out the option entirely. For example, {"a.jar", "b.jar"} gives
		// -classpath "a.jar;b.jar" on Windows, where File.pathSeparator is ';'.
		if (classPath.length > 0) {
			builder.append("-classpath \"");
			for (int i = 0; i < classPath.length; i++) {
				if (i > 0) {
					builder.append(File.pathSeparator);
				}
				builder.append(classPath[i]);
			}
			builder.append("\" ");
		}
		builder.append(jvmArgs);
		builder.append(" ");
		builder.append("-agentpath:");
		builder.append(profilerPath);
		builder.append(KEY_VALUE_SEPARATOR);
		builder.append(configFile.getAbsolutePath());
		builder.append(" ");
		builder.append(DEFAULT_VMARGS);
		builder.append(" ");
		builder.append(mainClass);
		builder.append(" ");
		builder.append(programArgs);
		return builder.toString();
	}
	
	/**
	 * Writes the profiler settings and then the program settings, each under its own ';' header
	 * line. configFile changes only on success. Returns false when a write fails.
	 */
	public boolean saveAs(File file) {
		// The IOException catch covers only opening the file. PrintWriter does not throw on later
		// writes, so those errors are caught by checkError.
		try {
			PrintWriter writer = new PrintWriter( new FileWriter(file));
			
			writer.println(COMMNET_PROFILER_ATTRIBUTE);
			write(writer, KEY_LOGFILE_DIRECTORY, logfileDirectory);
			write(writer, KEY_COMPRESS_LOGFILE, compressLogfile);
			write(writer, KEY_RECORD_FILTERED_METHODS, recordCallsToFilteredMethods);
			write(writer, KEY_RECORD_THREAD_ID, recordThreadID);
			write(writer, KEY_TRIGGER_METHODS, triggerMethods);
			write(writer, KEY_RECORD_METHOD_CALL_COUNT, recordMethodCallCount);
			write(writer, KEY_CREATE_FILE_PER_THREAD, createFilePerThread);
			write(writer, KEY_RECORD_CALLER_LOCATION, recordCallerLocation);
			write(writer, KEY_RECORD_ONLY_MATCHED_METHODS, recordOnlyMatchedMethods);
			write(writer, KEY_PACKAGE_FILTER, packageFilters);
			write(writer, KEY_CLASS_FILTER, classFilters);
			write(writer, KEY_METHOD_FILTER, methodFilters);
			write(writer, KEY_VERBOSE, verbose);
			write(writer, KEY_IGNORE_BUILTIN_CLASS, ignoreBuiltinClass);
			writer.println(COMMNET_PROGRAM_ATTRIBUTE);
			write(writer, KEY_JAVA_COMMAND, javaCommand);
			write(writer, KEY_CLASSPATH, classPath);
			write(writer, KEY_JVM_ARGS, jvmArgs);
			write(writer, KEY_MAIN_CLASS, mainClass);
			write(writer, KEY_PROGRAM_ARGS, programArgs);
			write(writer, KEY_PROFILER_PATH, profilerPath);
			writer.close();
			// checkError reports any error from the earlier prints or from close.
			if (writer.checkError()) {
				return false;
			}
			// Updated only after a successful write, so a failed save leaves toCommandLine using
			// the previous file.
			configFile = file;
			return true;
		} catch (IOException e) {
		}
		return false;
	}
	/**
	 * Writes one "key=value" line. A null value is printed as the text "null", which would be read
	 * back as that string.
	 */
	private void write(PrintWriter w, String key, String value) {
		w.print(key);
		w.print(KEY_VALUE_SEPARATOR);
		w.print(value);
		w.println();
	}

	/**
	 * Booleans are written as "1" or "0", which parseBool reads back to the same value.
	 */
	private void write(PrintWriter w, String key, boolean value) {
		w.print(key);
		w.print(KEY_VALUE_SEPARATOR);
		w.print(boolToStr(value));
		w.println();
	}

	/**
	 * Writes one line per element, all with the same key. An empty array writes no line, so
	 * loading the file keeps the empty default.
	 */
	private void write(PrintWriter w, String key, String[] values) {
		for (int i = 0; i < values.length; i++) {
			write(w, key, values[i]);
		}
	}
	
	
	/**
	 * Defaults used by new configurations and for keys missing from a loaded file. javaCommand is
	 * taken from the BralazoProperty singleton when the object is created.
	 */
	private String	javaCommand = BralazoProperty.getInstance().getJavaCommand();
	private String[]	classPath = new String[]{};
	private String	jvmArgs = "";
	private String	mainClass = "";
	private String	programArgs = "";
	private String	profilerPath = Profiler.DEFAULT_PROFILER_NAME;
	/**
	 * The parent of the absolute "." file, which is the working directory path.
	 */
	private String	logfileDirectory = new File(".").getAbsoluteFile().getParent();
	private boolean	recordCallsToFilteredMethods = false;
	private boolean	recordCallerLocation = true;
	private String	triggerMethods = "*";
	private String[]	packageFilters = new String[0];
	private String[]	classFilters = new String[0];
	private String[]	methodFilters = new String[0];
	private boolean	recordOnlyMatchedMethods = false;
	private boolean	compressLogfile = false;
	private boolean	recordThreadID = true;
	private boolean	recordMethodCallCount = true;
	private boolean	createFilePerThread = false;
	private boolean ignoreBuiltinClass = true;
	private boolean verbose = false;

	private String boolToStr(boolean b) {
		return b ? "1" : "0";
	}
	/**
	 * Any text other than exactly "0" is true. For example, "", "false" and "no" all give true.
	 */
	private boolean parseBool(String s) {
		return !s.equals("0");
	}
	
	/**
	 * @return configFile
	 */
	public File getConfigFile() {
		// May be null for a configuration that was never loaded or saved.
		return configFile;
	}
	/**
	 * @param configFile セットする configFile
	 */
	public void setConfigFile(File configFile) {
		// Changes the path toCommandLine embeds without reading the file. A non-null value enables
		// toCommandLine, and null makes it return "".
		this.configFile = configFile;
	}
	/**
	 * @return javaCommand
	 */
	public String getJavaCommand() {
		return javaCommand;
	}
	/**
	 * @param javaCommand セットする javaCommand
	 */
	public void setJavaCommand(String javaCommand) {
		this.javaCommand = javaCommand;
	}
	/**
	 * @return classPath
	 */
	public String[] getClassPath() {
		// Returns the stored array itself, so changes to its elements change this configuration
		// and what saveAs writes. The other array getters do the same.
		return classPath;
	}
	/**
	 * @param classPath セットする classPath
	 */
	public void setClassPath(String[] classPath) {
		// Stores the caller's array without copying it. A null array makes toCommandLine and
		// saveAs fail when they read its length.
		this.classPath = classPath;
	}
	/**
	 * @return jvmArgs
	 */
	public String getJvmArgs() {
		return jvmArgs;
	}
	/**
	 * @param jvmArgs セットする jvmArgs
	 */
	public void setJvmArgs(String jvmArgs) {
		this.jvmArgs = jvmArgs;
	}
	/**
	 * @return mainClass
	 */
	public String getMainClass() {
		return mainClass;
	}
	/**
	 * @param mainClass セットする mainClass
	 */
	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}
	/**
	 * @return programArgs
	 */
	public String getProgramArgs() {
		return programArgs;
	}
	/**
	 * @param programArgs セットする programArgs
	 */
	public void setProgramArgs(String programArgs) {
		this.programArgs = programArgs;
	}
	/**
	 * @return profilerPath
	 */
	public String getProfilerPath() {
		return profilerPath;
	}
	/**
	 * @param profilerPath セットする profilerPath
	 */
	public void setProfilerPath(String profilerPath) {
		this.profilerPath = profilerPath;
	}
	/**
	 * @return logfileDirectory
	 */
	public String getLogfileDirectory() {
		return logfileDirectory;
	}
	/**
	 * @param logfileDirectory セットする logfileDirectory
	 */
	public void setLogfileDirectory(String logfileDirectory) {
		this.logfileDirectory = logfileDirectory;
	}
	/**
	 * @return recordCallsToFilteredMethods
	 */
	public boolean getRecordCallsToFilteredMethods() {
		return recordCallsToFilteredMethods;
	}
	/**
	 * @param recordCallsToFilteredMethods セットする recordCallsToFilteredMethods
	 */
	public void setRecordCallsToFilteredMethods(boolean recordCallsToFilteredMethods) {
		this.recordCallsToFilteredMethods = recordCallsToFilteredMethods;
	}
	/**
	 * @return recordCallerLocation
	 */
	public boolean getRecordCallerLocation() {
		return recordCallerLocation;
	}
	/**
	 * @param recordCallerLocation セットする recordCallerLocation
	 */
	public void setRecordCallerLocation(boolean recordCallerLocation) {
		this.recordCallerLocation = recordCallerLocation;
	}
	/**
	 * @return triggerMethods
	 */
	public String getTriggerMethods() {
		return triggerMethods;
	}
	/**
	 * @param triggerMethods セットする triggerMethods
	 */
	public void setTriggerMethods(String triggerMethods) {
		this.triggerMethods = triggerMethods;
	}
	/**
	 * @return packageFilters
	 */
	public String[] getPackageFilters() {
		return packageFilters;
	}
	/**
	 * @param packageFilters セットする packageFilters
	 */
	public void setPackageFilters(String[] packageFilters) {
		this.packageFilters = packageFilters;
	}
	/**
	 * @return classFilters
	 */
	public String[] getClassFilters() {
		return classFilters;
	}
	/**
	 * @param classFilters セットする classFilters
	 */
	public void setClassFilters(String[] classFilters) {
		this.classFilters = classFilters;
	}
	/**
	 * @return methodFilters
	 */
	public String[] getMethodFilters() {
		return methodFilters;
	}
	/**
	 * @param methodFilters セットする methodFilters
	 */
	public void setMethodFilters(String[] methodFilters) {
		// Stores the caller's array. Each element is saved as its own MethodFilter line and read
		// back into an array in the same order.
		this.methodFilters = methodFilters;
	}
	/**
	 * @return recordOnlyMatchedMethods
	 */
	public boolean getRecordOnlyMatchedMethods() {
		return recordOnlyMatchedMethods;
	}
	/**
	 * @param recordOnlyMatchedMethods セットする recordOnlyMatchedMethods
	 */
	public void setRecordOnlyMatchedMethods(boolean recordOnlyMatchedMethods) {
		this.recordOnlyMatchedMethods = recordOnlyMatchedMethods;
	}
	/**
	 * @return compressLogfile
	 */
	public boolean getCompressLogfile() {
		return compressLogfile;
	}
	/**
	 * @param compressLogfile セットする compressLogfile
	 */
	public void setCompressLogfile(boolean compressLogfile) {
		this.compressLogfile = compressLogfile;
	}
	/**
	 * @return recordThreadID
	 */
	public boolean getRecordThreadID() {
		return recordThreadID;
	}
	/**
	 * @param recordThreadID セットする recordThreadID
	 */
	public void setRecordThreadID(boolean recordThreadID) {
		this.recordThreadID = recordThreadID;
	}
	/**
	 * @return recordMethodCallCount
	 */
	public boolean getRecordMethodCallCount() {
		return recordMethodCallCount;
	}
	/**
	 * @param recordMethodCallCount セットする recordMethodCallCount
	 */
	public void setRecordMethodCallCount(boolean recordMethodCallCount) {
		this.recordMethodCallCount = recordMethodCallCount;
	}
	/**
	 * @return createFilePerThread
	 */
	public boolean getCreateFilePerThread() {
		return createFilePerThread;
	}
	/**
	 * @param createFilePerThread セットする createFilePerThread
	 */
	public void setCreateFilePerThread(boolean createFilePerThread) {
		// Saved as "1" or "0" under SeparateLogfilePerThread, and parsed back so that any other
		// text becomes true.
		this.createFilePerThread = createFilePerThread;
	}

}
