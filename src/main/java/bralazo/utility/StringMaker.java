/*
 * Turns a set of integers into a compact range string, joining runs of consecutive values with a
 * dash and separating everything else with commas.
 */
package bralazo.utility;

import java.util.Iterator;
import java.util.Set;

public class StringMaker {

    public static String IntSetToString(Set<Integer> set) {
        Iterator<Integer> it = set.iterator();
        StringBuffer buffer = new StringBuffer();
        int prev = 0;
        while(it.hasNext()) {
            Object o = it.next();
            if (o instanceof Integer) {
                int i = ((Integer) o).intValue();
                if (buffer.length() == 0) {
                    buffer.append(i);
                } else {
                    // Trace for 1,2,3,5: start with 1; 2 adds a dash; 3 keeps it; 5 closes the run
                    // as 1-3 and adds ,5. Runs are found only when the set iterates in ascending
                    // order.
                    if (prev + 1 == i) {
                        if (buffer.charAt(buffer.length() - 1) != '-') {
                            buffer.append('-');
                        }
                    } else {
                        if (buffer.charAt(buffer.length() - 1) == '-') {
                            buffer.append(prev);
                        }
                        buffer.append("," + i);
                    }
                }
                prev = i;
            }
        }
        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '-') {
            buffer.append(prev);
        }
        return buffer.toString();
    }

}
