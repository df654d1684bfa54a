package net;

import java.util.Map;
import java.util.regex.Pattern;

/** A parsed Content-Type: type and subtype (lower case) and its parameters. */
public final class MediaType {
    private static final String TOKEN = "([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)";
    private static final String QUOTED = "\"([^\"]*)\"";

    /** type "/" subtype at the start of a media type. */
    public static final Pattern PATTERN = Pattern.compile(TOKEN + "/" + TOKEN);

    /** ";" name "=" (token or quoted string), one parameter after the type. */
    public static final Pattern PARAMETER = Pattern.compile(";\\s*(?:" + TOKEN + "=(?:" + TOKEN + "|" + QUOTED + "))?");

    public final String type;
    public final String subtype;
    /** Parameter names in lower case; values as given, without quotes. */
    public final Map<String, String> parameters;

    public MediaType(String type, String subtype, Map<String, String> parameters) {
        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    /** The charset parameter, or null when there is none. */
    public String charset() {
        return parameters.get("charset");
    }
}
