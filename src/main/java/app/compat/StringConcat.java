package app.compat;

/**
 * String joining used where resource names are built from a key and a suffix.
 */
public final class StringConcat {

    private StringConcat() {
    }

    /**
     * Joins the two strings, e.g. ("sp_mark_name1", "_title") gives "sp_mark_name1_title".
     */
    public static String concatPair(String first, String second) {
        return first + second;
    }
}
