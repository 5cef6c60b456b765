/*
 * A sink for text lines tagged STD_OUT, STD_ERROR or STD_IN, with a way to clear them.
 */
package bralazo.utility;

public interface PromptPrinter {
    public final static int STD_OUT = 1;

    public final static int STD_ERROR = -1;

    public final static int STD_IN = 0;

    public void println(String text, int type);

    public void clear();
}
