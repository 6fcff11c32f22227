/*
 * Converts Dates to and from the JSON text forms: epoch milliseconds in parentheses when reading,
 * and 12-hour "MM/dd/yyyy h:mm a" text when writing.
 */
package net.cytalia.android.mobileapp.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JSONUtility {
    public static Date jsonStringToDate(String jsonString) {
        // Parses the text between the first "(" and the last ")", so "(1500)" gives 1500 ms; the
        // literal "null" gives null.
        return !"null".equals(jsonString) ? new Date(Long.valueOf(jsonString.substring(jsonString.indexOf("(")+1, jsonString.lastIndexOf(")")))) : null;
    }

    public static String dateToJsonString(Date date, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    public static String dateToJsonString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
        // Uses the device's default time zone.
        return dateFormat.format(date);
    }
}
