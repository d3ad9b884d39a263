package com.ibm.websphere.personalization.util;

/**
 * Joins the '/'-separated paths of the personalization runtime (scopes,
 * content spot names).
 */
public class PathUtil {

    private PathUtil() {
    }

    /**
     * Joins two paths with a single '/'.  An empty or null part is left
     * out, so combinePaths(null, "spot") gives "spot" and
     * combinePaths("scope/", "/spot") gives "scope/spot".
     * @param first the leading path.
     * @param second the trailing path.
     * @return the joined path, or null when both parts are null.
     */
    public static String combinePaths(String first, String second) {
        if (first == null || first.length() == 0) {
            return second;
        }
        if (second == null || second.length() == 0) {
            return first;
        }
        boolean firstEnds = first.endsWith("/");
        boolean secondStarts = second.startsWith("/");
        if (firstEnds && secondStarts) {
            return first + second.substring(1);
        }
        if (firstEnds || secondStarts) {
            return first + second;
        }
        return first + "/" + second;
    }
}
