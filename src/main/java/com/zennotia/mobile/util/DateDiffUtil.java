/*
 * Converts epoch-second timestamps into whole-day and one-decimal-year differences measured
 * against today or a given ISO date. Invalid input gives the sentinel -1.
 */
package com.zennotia.mobile.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateDiffUtil{
    public static final Logger log = LoggerFactory.getLogger(DateDiffUtil.class);

    /**
     * startTime is in epoch seconds, and endTime is "now" or a yyyy-MM-dd date. Zero, -1,
     * Integer.MIN_VALUE + 1 and anything at or below Integer.MIN_VALUE return -1. Example: 86400
     * in UTC with "1970-01-12" gives 10.
     */
    public static int daysBetween(long startTime, String endTime){
        if(startTime == 0){
            return -1;
        }

        if(startTime > Integer.MIN_VALUE && startTime != -1 && startTime != (Integer.MIN_VALUE + 1)){
            // A non-ISO endTime makes LocalDate.parse throw here, and the exception is not caught.
            String currTime = endTime.equals("now")?LocalDate.now().toString():
                LocalDate.parse(endTime).toString();

            // Seconds are converted to a date in the device time zone, the same zone as endTime.
            // For example, 86400 gives 1970-01-02 when the zone is UTC.
            LocalDate startDate = Instant.ofEpochSecond(startTime).atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate endDate = LocalDate.parse(currTime);

            return (int) ChronoUnit.DAYS.between(
                startDate, endDate
            );
        }else{
            return -1;
        }

    }

    public static double yearsBetween(long startTime, String endTime){
        int days = daysBetween(startTime,endTime);

        // A sentinel -1 or a zero-day span is returned unchanged as a double.
        if(days <= 0){
            return days;
        }

        // Rounds to one decimal. Example: 400 days is 1.0959 years, times 10 is 10.96, which
        // rounds to 11 and gives 1.1.
        return (double) Math.round( ((double)days / (double)365)  * 10.0 ) / 10.0;
    }

    public static double yearsSince(String buildDate)
    {
        Date checkDate = null;

        try{
            checkDate = new SimpleDateFormat("yyyy-MM-dd").parse(buildDate);
        }catch(Exception e){
        }

        if(checkDate == null){
            return -1;
        }

        // getTime returns milliseconds, so the division gives the epoch seconds that daysBetween
        // expects.
        return yearsBetween(checkDate.getTime()/1000,"now");
    }
}
