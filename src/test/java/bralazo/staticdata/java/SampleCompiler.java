package bralazo.staticdata.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Compiles small sample classes into a directory, standing in for the program a log was traced
 * from.
 */
public class SampleCompiler {

  /**
   * @param sources pairs of full class name and source text
   */
  public static File compile(File dir, String... sources) throws IOException {
    List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(dir.getPath());
    for (int i = 0; i < sources.length; i += 2) {
      File file = new File(dir, sources[i].replace('.', '/') + ".java");
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), sources[i + 1]);
      args.add(file.getPath());
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new IOException("compile failed");
    }
    return dir;
  }
}
