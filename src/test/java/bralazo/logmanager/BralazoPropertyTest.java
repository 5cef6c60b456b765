/*
 * Checks that BralazoProperty reads LogDir from a file, skipping the comment line and trimming the
 * spaces around '='. Missing values fall back to defaults: "java" for the unset command, and the
 * absolute path of "log" when the file does not exist.
 */
package bralazo.logmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

public class BralazoPropertyTest {
	@Test
	public void settingsComeFromTheFileElseDefaults() throws IOException {
		File file = File.createTempFile("bralazo", ".properties");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write("# settings\nLogDir = /data/logs\n");
		w.close();

		BralazoProperty property = new BralazoProperty(file);
		assertEquals("/data/logs", property.getLogDir());
		assertEquals("java", property.getJavaCommand());

		BralazoProperty defaults = new BralazoProperty(new File(file.getPath() + ".missing"));
		assertEquals(new File("log").getAbsolutePath(), defaults.getLogDir());
	}
}
