package bralazo.logmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of Bralazo. They are read once from the properties file "bralazo.properties" in
 * the working directory; a setting missing there, or a missing file, gives the default.
 */
public class BralazoProperty
{
	private static final String SETTINGS_FILE = "bralazo.properties";
	private static final String KEY_LOG_DIR = "LogDir";
	private static final String KEY_JAVA_COMMAND = "JavaCommand";

	private static BralazoProperty instance;

	private Properties properties;

	BralazoProperty(File settingsFile)
	{
		properties = new Properties();
		if (settingsFile.isFile()) {
			try {
				InputStream in = new FileInputStream(settingsFile);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// An unreadable file gives the defaults, like a missing one.
				properties.clear();
			}
		}
	}

	public static synchronized BralazoProperty getInstance()
	{
		if (instance == null) {
			instance = new BralazoProperty(new File(SETTINGS_FILE));
		}
		return instance;
	}

	/**
	 * @return the directory in which the log files are looked for; by default "log" in the
	 *         working directory
	 */
	public String getLogDir()
	{
		return properties.getProperty(KEY_LOG_DIR, new File("log").getAbsolutePath()).trim();
	}

	/**
	 * @return the command that starts a Java program to be profiled; by default "java"
	 */
	public String getJavaCommand()
	{
		return properties.getProperty(KEY_JAVA_COMMAND, "java").trim();
	}
}
