package io.rollout.sdk.xaaf.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class StringUtils {

    /**
     * Joins the items' text with the separator; a null item joins as "null".
     */
    public static String join(String separator, Iterable<String> items) {
        return String.join(separator, items);
    }

    /**
     * The items whose names lie directly in the namespace: "a.b" holds "a.b.<field>", "" holds names
     * without a dot, and a null namespace holds all.
     */
    public static <T> Collection<T> inNamespace(Map<String, T> itemsByName, String namespace) {
        Collection<T> result = new ArrayList<>();
        for (Map.Entry<String, T> entry : itemsByName.entrySet()) {
            String name = entry.getKey();
            // The namespace is the name up to its last dot: "a.b.c" gives "a.b", and a dotless
            // name gives "". So "a" does not hold "a.b.c".
            if (namespace == null || namespace.equals(name.substring(0, Math.max(name.lastIndexOf('.'), 0)))) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Parses a UTC date written as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    public static Date utcStringToDate(String text) throws ParseException {
        // A new format per call, since SimpleDateFormat is not thread-safe. 'Z' is a literal, not
        // a zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without this the text would be read in the JVM's default zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Text without the time part, such as "2026-12-01", throws ParseException.
        return format.parse(text);
    }
}
