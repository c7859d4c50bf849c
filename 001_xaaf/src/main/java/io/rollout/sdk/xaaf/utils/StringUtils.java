package io.rollout.sdk.xaaf.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {

    /**
     * Joins the items' text with the separator; a null item joins as "null".
     */
    public static String join(String separator, Iterable<String> items) {
        return String.join(separator, items);
    }

    /**
     * Parses a UTC date written as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    public static Date utcStringToDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }
}
