/*
 * Matches a whole text against a wildcard pattern in which * stands for any run of characters,
 * including none, and ? for exactly one. Every other character must match itself. Two nulls match;
 * a single null does not.
 */
package bralazo.utility;

public class StringPatternComparator {

    public static boolean compareStringPattern (String pattern, String text) {
        if(pattern == null && text == null) {
            return true;
        }
        if(pattern == null || text == null) {
            return false;
        }
        return StringPatternComparator.compareStringPattern(pattern, 0, text, 0);
    }

    /**
     * index1 and index2 mark how far the pattern and text have been consumed; a match succeeds
     * only when both run out together.
     */
    private static boolean compareStringPattern(String pattern, int index1, String text, int index2) {
        if (pattern.length() <= index1) {
            if (text.length() <= index2) {
                return true;
            } else {
                return false;
            }
        }
        char ch1 = pattern.charAt(index1);
        switch(ch1) {
            case '*':
                if (text.length() <= index2) {
                    return StringPatternComparator.compareStringPattern(pattern, index1 + 1, text, index2);
                }
                // * first tries matching nothing, then swallows one text character and retries
                // with the same *. For example, *c against abc swallows a and b before c matches.
                if (StringPatternComparator.compareStringPattern(pattern, index1 + 1, text, index2) ||
                        StringPatternComparator.compareStringPattern(pattern, index1, text, index2 + 1)) {
                    return true;
                }
                return false;
            case '?':
                if (text.length() <= index2) {
                    return false;
                } else {
                    return StringPatternComparator.compareStringPattern(pattern, index1 + 1, text, index2 + 1);
                }
            default:
                if (text.length() <= index2) {
                    return false;
                } else {
                    char ch2 = text.charAt(index2);
                    if (ch1 == ch2 && StringPatternComparator.compareStringPattern(pattern, index1 + 1, text, index2 + 1)) {
                        return true;
                    }
                    return false;
                }
        }
    }
}
