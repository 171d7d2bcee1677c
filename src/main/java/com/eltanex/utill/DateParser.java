package com.eltanex.utill;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting with fixed patterns.
 */
public class DateParser {
    /**
     * Timestamp for file names, e.g. 20240131_235959.
     */
    public static final String DF_FILE = "yyyyMMdd_HHmmss";

    public static String dateToString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }
}
