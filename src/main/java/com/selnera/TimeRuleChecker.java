/*
 * Decides whether stored scheduling rules currently apply. One method tests a JSON array of cron
 * expressions and the other a JSON array of start&end date ranges, both read from preferences. A
 * null context, a missing value or malformed JSON gives false. A true result from either method
 * switches DeviceIdManager to its 30-day upload rule.
 */
package com.selnera;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class TimeRuleChecker {

    /**
     * Returns true at the first expression CronMatcher accepts. An entry that makes getString or
     * the matcher throw ends the scan with false, even if a later entry would match.
     */
    public static boolean isCronDeAllowed(Context context) {
        if (context == null) return false;
        String strCronTabDE = PrefStore.getString(context, "DVSPCRONDE");
        if (StringUtils.isEmpty(strCronTabDE)) {
            ErrorLogger.log("strCronTabDE is empty");
            return false;
        }

        try {
            JSONArray jsonArray = new JSONArray(strCronTabDE);
            for (int i = 0; i < jsonArray.length(); i++) {
                String strCron = jsonArray.getString(i);
                if (CronMatcher.matches(strCron)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

        return false;
    }

    /**
     * Each entry needs exactly one '&' with non-empty times on both sides, in the given pattern
     * and the default locale and time zone. Entries that fail to parse, or whose start is not
     * before their end, are skipped rather than failing the whole array.
     */
    public static boolean isDateRangeAllowed(Context context) {
        if (context == null) return false;
        String dateRangeTime = PrefStore.getString(context, "DVSPDVDE");
        if (StringUtils.isEmpty(dateRangeTime)) return false;

        try {
            JSONArray jsonArray = new JSONArray(dateRangeTime);
            for (int i = 0; i < jsonArray.length(); i++) {
                String[] arr = jsonArray.getString(i).split("&");
                if (arr.length != 2) continue;
                String startText = arr[0];
                String endText = arr[1];
                if (StringUtils.isEmpty(startText) || StringUtils.isEmpty(endText)) continue;

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over into the next year.
                format.setLenient(false);
                Date startTime = null;
                Date endTime = null;
                try {
                    startTime = format.parse(startText);
                    endTime = format.parse(endText);
                } catch (ParseException e) {
                }
                if (startTime == null || endTime == null) continue;
                if (startTime.compareTo(endTime) >= 0) continue;

                Date nowTime = new Date();
                // Both bounds are exclusive, so the exact start or end instant does not match.
                if (nowTime.compareTo(startTime) > 0 && nowTime.compareTo(endTime) < 0) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }
}
