package insta360.arashivision.com.sdk.support.utils;

public class StringUtils {

    /**
     * Checks if a String is whitespace, empty ("") or null.
     *
     * <pre>
     * StringUtils.isBlank(null)      = true
     * StringUtils.isBlank("")        = true
     * StringUtils.isBlank(" ")       = true
     * StringUtils.isBlank("bob")     = false
     * StringUtils.isBlank("  bob  ") = false
     * </pre>
     *
     * @param str
     *            the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank(String str) {
        // trim() strips every char up to U+0020, so control-only strings such as "\t\n" also count
        // as blank.
        return str == null || str.trim().length() == 0;
    }

    /**
     * <p>
     * Check if a CharSequence ends with a specified suffix.
     * </p>
     *
     * <p>
     * {@code null}s are handled without exceptions. Two {@code null} references are considered to be
     * equal. The comparison is case insensitive.
     * </p>
     *
     * <pre>
     * StringUtils.endsWithIgnoreCase(null, null)      = true
     * StringUtils.endsWithIgnoreCase(null, &quot;def&quot;)   = false
     * StringUtils.endsWithIgnoreCase(&quot;abcdef&quot;, null) = false
     * StringUtils.endsWithIgnoreCase(&quot;abcdef&quot;, &quot;def&quot;) = true
     * StringUtils.endsWithIgnoreCase(&quot;ABCDEF&quot;, &quot;def&quot;) = true
     * StringUtils.endsWithIgnoreCase(&quot;ABCDEF&quot;, &quot;cde&quot;) = false
     * </pre>
     *
     * @see String#endsWith(String)
     * @param str
     *            the CharSequence to check, may be null
     * @param suffix
     *            the suffix to find, may be null
     * @return {@code true} if the CharSequence ends with the suffix, case insensitive, or both
     *         {@code null}
     */
    public static boolean endsWithIgnoreCase(CharSequence str, CharSequence suffix) {
        if (str == null || suffix == null) {
            // Reached when at least one side is null, so this is true only when both are null.
            return str == suffix;
        }
        // Prevents a negative start offset in regionMatches.
        if (suffix.length() > str.length()) {
            return false;
        }
        // The suffix is aligned to the end, e.g. "abcdef" and "def" give offset 3.
        int strOffset = str.length() - suffix.length();
        return regionMatches(str, strOffset, suffix, suffix.length());
    }

    static boolean regionMatches(CharSequence cs, int thisStart, CharSequence substring, int length) {
        if (cs instanceof String && substring instanceof String) {
            // When both are Strings the JDK case-insensitive comparison is used; the manual loop
            // below covers other CharSequence types.
            return ((String) cs).regionMatches(true, thisStart, (String) substring, 0, length);
        } else {
            int index1 = thisStart;
            int index2 = 0;

            int tmpLen = length;

            // Extract these first so we detect NPEs the same as the java.lang.String version
            int srcLen = cs.length() - thisStart;
            int otherLen = substring.length();

            // Check for invalid parameters
            if (thisStart < 0 || length < 0) {
                return false;
            }

            // Check that the regions are long enough
            if (srcLen < length || otherLen < length) {
                return false;
            }

            // Compares exactly length characters; the earlier checks keep both indexes in range.
            while (tmpLen-- > 0) {
                char c1 = cs.charAt(index1++);
                char c2 = substring.charAt(index2++);

                if (c1 == c2) {
                    continue;
                }

                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                // Both case mappings are compared, as String.regionMatches does, because some
                // characters only match in one of the two directions.
                if (u1 != u2 && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                    return false;
                }
            }
            return true;
        }
    }

}
