package bralazo.logloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TDLLogParserTest {
    @Test
    public void threadNameLosesItsQuotesAndArgumentTypesAreTranslated() {
	TDLLogParser parser = new TDLLogParser();

	assertEquals("main", ((ThreadStartEntry) parser.parse("@thread 1 \"main\"").poll()).getName());

	MethodCallEntry call = (MethodCallEntry) parser.parse("1 static Lp/A; f I,[Ljava/lang/String; V").poll();
	assertEquals("void p.A.f(int,java.lang.String[])", call.getSignature());
    }
}
