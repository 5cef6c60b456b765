package bralazo.diagram.sequencediagram;

import static bralazo.staticdata.java.JavaStaticDataBuilderTest.logMethod;

import bralazo.LanguageType;
import bralazo.calltree.CallTreeGroup;
import bralazo.logloader.LogLoader;
import bralazo.logloader.LogQueue;
import bralazo.logloader.MethodCallEntry;
import bralazo.logloader.MethodExitEntry;
import bralazo.logloader.ThreadStartEntry;

/**
 * A trace of two threads, loaded through LogLoader as a log file is. Objects of "main" in order of
 * appearance: Main, Shop(1), Item(2), Item(6), Ledger(3). Item(2).price() calls back to the Shop,
 * and Ledger(3).sum() calls Item(2).price() three times in a row, so both draw right-to-left
 * arrows and the repeated calls fold into a loop of the last object. In "worker", Worker(4).run()
 * calls Ledger(3).add(int) twice.
 */
public class TwoThreadTrace {
	public static final String[] LINES = {
		"@ 1 main", "@ 2 worker",
		"1 app.Main 0 main(java.lang.String[]) void",
		"1 app.Shop 1 <init>() void", "1 }",
		"1 app.Shop 1 buy(java.lang.String,int) int",
		"1 app.Item 2 price() int",
		"1 app.Shop 1 discount(java.lang.String) int", "1 }",
		"1 }",
		"1 app.Item 6 price() int", "1 }",
		"1 }",
		"1 app.Shop 1 total() int",
		"1 app.Ledger 3 sum() int",
		"1 app.Item 2 price() int", "1 }",
		"1 app.Item 2 price() int", "1 }",
		"1 app.Item 2 price() int", "1 }",
		"1 }",
		"1 }",
		"1 }",
		"2 app.Worker 4 run() void",
		"2 app.Ledger 3 add(int) void", "2 }",
		"2 app.Ledger 3 add(int) void", "2 }",
		"2 }",
	};

	public static CallTreeGroup load() {
		LogQueue log = new LogQueue(LanguageType.JAVA, null, null);
		for (String line : LINES) {
			String[] f = line.split(" ");
			if (f[0].equals("@")) {
				log.addEntry(new ThreadStartEntry(f[2], Integer.parseInt(f[1])));
			} else if (f[1].equals("}")) {
				log.addEntry(new MethodExitEntry(Integer.parseInt(f[0])));
			} else {
				String name = f[3].substring(0, f[3].indexOf('('));
				String args = f[3].substring(name.length() + 1, f[3].length() - 1);
				String[] argNames = args.isEmpty() ? new String[0] : args.split(",");
				int id = Integer.parseInt(f[2]);
				log.addEntry(new MethodCallEntry(Integer.parseInt(f[0]), logMethod(f[1], name, id == 0, f[4], argNames), id));
			}
		}
		return LogLoader.load(log);
	}
}
