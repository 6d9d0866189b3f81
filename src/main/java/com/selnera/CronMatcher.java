/*
 * Tests whether the current local minute matches a five-field cron expression. matches splits on
 * whitespace and requires exactly five fields, then fieldMatches checks each field against the
 * matching Calendar value and range. An unparsable number makes the expression not match instead
 * of throwing.
 */
package com.selnera;

import java.util.Calendar;

/**
 * Five-field cron (minute hour day-of-month month day-of-week, Sunday = 0 or 7) matched against
 * the current minute. Each field takes "*", numbers, lists, ranges and "/step".
 */
public class CronMatcher {

    public static boolean matches(String cron) {
        if (cron == null) return false;
        String[] fields = cron.trim().split("\\s+");
        if (fields.length != 5) return false;
        // Calendar months start at 0, so the month is compared as MONTH + 1 to fit cron's 1 to 12.
        Calendar now = Calendar.getInstance();
        // Calendar numbers Sunday as 1, so subtracting 1 gives Sunday 0 through Saturday 6; on
        // Sunday the field is tried again with 7, so either spelling matches.
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;
        try {
            return fieldMatches(fields[0], now.get(Calendar.MINUTE), 0, 59)
                    && fieldMatches(fields[1], now.get(Calendar.HOUR_OF_DAY), 0, 23)
                    && fieldMatches(fields[2], now.get(Calendar.DAY_OF_MONTH), 1, 31)
                    && fieldMatches(fields[3], now.get(Calendar.MONTH) + 1, 1, 12)
                    && (fieldMatches(fields[4], dayOfWeek, 0, 7)
                    || (dayOfWeek == 0 && fieldMatches(fields[4], 7, 0, 7)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean fieldMatches(String field, int value, int min, int max) {
        // Comma-separated items are alternatives; the first that matches wins.
        for (String part : field.split(",")) {
            int step = 1;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                // A step of 0 or less never matches, because of the step > 0 test below.
                step = Integer.parseInt(part.substring(slash + 1));
                part = part.substring(0, slash);
            }
            int from;
            int to;
            if (part.equals("*")) {
                from = min;
                to = max;
            } else if (part.contains("-")) {
                from = Integer.parseInt(part.substring(0, part.indexOf('-')));
                to = Integer.parseInt(part.substring(part.indexOf('-') + 1));
            } else {
                from = Integer.parseInt(part);
                // A single number with a step runs to the field's maximum: "5/15" in the minute
                // field means 5, 20, 35 and 50.
                to = slash >= 0 ? max : from;
            }
            // Example: "10-30/10" at minute 20 gives from 10, to 30 and (20 - 10) % 10 == 0, so it
            // matches; minute 25 does not.
            if (step > 0 && value >= from && value <= to && (value - from) % step == 0) {
                return true;
            }
        }
        return false;
    }
}
