package androidx.datastore.preferences.protobuf;

/** String joining helpers. */
public final class d_2 {
    public static String q(String a, String b) {
        return a + b;
    }

    public static String j(String a, String b) {
        return a + b;
    }

    public static String k(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /** Returned unfinished, so the caller can append more. */
    public static StringBuilder l(String a, int i, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(i);
        sb.append(b);
        return sb;
    }
}
