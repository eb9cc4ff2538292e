/*
 * Formats the current time as text, parses date strings to epoch milliseconds, and turns a past
 * timestamp into a relative phrase built from localized unit strings, using minutesSince to
 * measure the age in whole minutes.
 */
package com.lorreto.vblocker.util;

import android.content.Context;

import com.lorreto.vblocker.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Class DateUtil.
 */
public class DateUtil {
	
	/**
	 * Gets the current timestamp.
	 *
	 * @return the current timestamp
	 */
	public static String getCurrentTimestamp(){
		// HH counts hours 0 to 23, so five past midnight prints as "00:05".
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strsDate = df.format(calendar.getTime());
		
		return strsDate;
	}

	/**
	 * Gets the now timestamp.
	 *
	 * @return the now timestamp
	 */
	public static String getNowTimestamp() {
		Calendar calendar = Calendar.getInstance();

		// Same pattern and clock as getCurrentTimestamp, so both methods return identical strings.
		SimpleDateFormat ft =new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		String strDate = ft.format(calendar.getTime());
		
		return strDate;
	}

    /**
     * Converts string date to long milis
     * @param format the format
     * @param rawDate the rawDate
     * @return the long
     */
    public static long parseDateMillis(String format, String rawDate){
        // Stays 0 when parsing fails, so a bad input cannot be told apart from the epoch instant.
        long dateMili = 0;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date date;
        try {
            date = formatter.parse(rawDate);
            dateMili = date.getTime();
        } catch (Exception e) {

            e.printStackTrace();
            DebugLog.log("getDateMili ERR->"+e.getLocalizedMessage());
        }
        return dateMili;
    }
    
    /**
     * Current date.
     *
     * @return the date
     */
    public static Date currentDate(){
		return Calendar.getInstance().getTime();
	}
	
	/**
	 * Format time ago.
	 *
	 * @param timesatamp the timesatamp
	 * @return the string
	 */
	public static String formatTimeAgo(Context context, long timesatamp) {
        String string = null;
        
        // Future times and non-positive stamps return null without the suffix, so callers must
        // handle null.
        if(timesatamp > currentDate().getTime() || timesatamp <= 0){
            return string;
        }
       
        int mins = minutesSince(timesatamp);
        if(mins == 0) {
            string = "0 " + context.getResources().getString(R.string.date_util_unit_mins);
        } else if (mins == 1) {
            string = "1 " + context.getResources().getString(R.string.date_util_unit_min);
        } else if (mins >= 2 && mins <= 44) {
            string = mins + " " + context.getResources().getString(R.string.date_util_unit_mins);
        } else if (mins >= 45 && mins <= 89) {
        	// Each singular band covers the span before its plural band starts, so 45 to 89
        	// minutes all read as one hour.
        	string = "1 " + context.getResources().getString(R.string.date_util_unit_hour);
        } else if (mins >= 90 && mins <= 1439) {
        	// mins / 60 is integer division before Math.round, so 150 minutes gives 2 hours and
        	// 1439 gives 23.
        	string = Math.round(mins / 60) + " " + context.getResources().getString(R.string.date_util_unit_hours);
        } else if (mins >= 1440 && mins <= 2519) {
            string = "1 " + context.getResources().getString(R.string.date_util_unit_day);
        } else if (mins >= 2520 && mins <= 43199) {
            // Days count as 1440 minutes each, so 3000 minutes gives 2 days.
            string = Math.round(mins / 1440) + " " + context.getResources().getString(R.string.date_util_unit_days);
        } else if (mins >= 43200 && mins <= 86399) {
            string = "1 " + context.getResources().getString(R.string.date_util_unit_month);
        } else if (mins >= 86400 && mins <= 525599) {
            // Months count as 30 days (43200 minutes), so 86400 minutes gives 2 months.
            string = Math.round(mins / 43200) + " " + context.getResources().getString(R.string.date_util_unit_months);
        } else if (mins >= 525600 && mins <= 655199) {
            string = "1 " + context.getResources().getString(R.string.date_util_unit_year);
        } else {
            // Years count as 365 days (525600 minutes), so 1051200 minutes gives 2 years.
            string = Math.round(mins / 525600) + " " + context.getResources().getString(R.string.date_util_unit_years);
        }
        // The suffix string is appended after a space to every non-null result.
        return string + " " + context.getResources().getString(R.string.date_util_suffix);
    }

    /**
     * Minutes since.
     *
     * @param source the source
     * @return the int
     */
    private static int minutesSince(long source) {
        // Long division truncates first, so 119999 ms counts as 1 minute. The long quotient widens
        // to float, which makes Math.round return int.
        return Math.round(Math.abs(currentDate().getTime() - source) / 1000 / 60);
    }
}
