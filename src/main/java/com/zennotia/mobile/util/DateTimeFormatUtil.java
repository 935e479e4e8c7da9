/*
 * Turns timestamps into short relative phrases and moves date strings from a +8 zone into UTC
 * using caller-given patterns.
 */
package com.zennotia.mobile.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

/**
 *
 * 日期 "人性化" 格式轉換
 *
 */
public class DateTimeFormatUtil {
    // 轉換成幾秒前看過、幾分鐘前看過、幾小時前看過
    public static String formatTimeAgo(Long timeStamp) {
        // Stays empty for null input and for gaps of a day or more, and in those cases no suffix
        // is added.
        String detailDate = "";

        // 空值直接返回空 string
        if(timeStamp == null) return detailDate;

        // 取得現在時間
        Date currentDate = new Date();

        // 相差毫秒
        long milliSeconds = (currentDate.getTime() - timeStamp);

        // 相差秒數
        long seconds = milliSeconds/1000;

        // 1 分鐘內
        if(seconds < 60) {
            // A timestamp in the future gives negative seconds, which also land in this branch.
            // Example: 150 seconds ago falls to the minutes branch and gives 2 plus the suffix.
            detailDate = String.format("於%s秒", seconds);
        }
        // 1 小時內
        else if(seconds < 60 * 60) {
            detailDate = String.format("%s分鐘", (seconds / 60));
        }
        // 1 天內
        else if(seconds < 60 * 60 * 24) {
            detailDate = String.format("%s小時", (seconds / 60 / 60));
        }
        // 超過 24 小時，則不呈現詳細時間差

        // 頻率檢視過：若在一天(24小時)內，且非空字串才有結尾字串
        if(!detailDate.isEmpty()) {
            detailDate = detailDate.concat("前看過");
        }

        return detailDate;
    }

    // 時區校正
    public static String convertTimeZone(String dateFormat, String date){
        SimpleDateFormat outputFormat = new SimpleDateFormat(dateFormat);
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC+8"));

        try {
            Date newDate =  outputFormat.parse(date);
            // The parsed instant is moved back 8 hours before formatting in UTC. The same pattern
            // is used for reading and writing.
            newDate = DateUtils.addHours(newDate, -8);
            return formatUtc(dateFormat, newDate);
        } catch (Exception exception){

        }

        // Reached when parsing fails; the exception is swallowed and null is returned.
        return null;
    }

    /**
     * Formats date with the given pattern in the UTC zone, whatever the device zone is.
     */
    public  static  String formatUtc(String simpleDateFormat, Date date){
        TimeZone timeZone  = TimeZone.getDefault();
        DateFormat dateFormat = new SimpleDateFormat(simpleDateFormat);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
