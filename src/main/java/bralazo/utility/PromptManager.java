/*
 * Receives a process's streams from the caller's side (write to stdin, read stdout and stderr) and
 * a printer to show them.
 */
package bralazo.utility;

import java.io.InputStream;
import java.io.OutputStream;

public interface PromptManager {
    public void setStdIn(OutputStream stdIn);

    public void setStdOut(InputStream stdOut);

    public void setStdErr(InputStream stdErr);

    public void setPrinter(PromptPrinter printer);
}
