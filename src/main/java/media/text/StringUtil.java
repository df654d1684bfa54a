/*
 * Joins the given parts in order into one string; a null part is appended as the text null.
 */
package media.text;

public final class StringUtil {
    private StringUtil() {
    }

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
