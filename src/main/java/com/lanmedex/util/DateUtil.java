/*
 * Formats and truncates dates with one SimpleDateFormat per thread. Every method on that thread
 * shares the instance, so each call applies its own pattern first.
 */
package com.lanmedex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    private static ThreadLocal<SimpleDateFormat> threadLocal = new ThreadLocal<SimpleDateFormat>();
    
    public static SimpleDateFormat getDateFormat()
    {
        SimpleDateFormat df = threadLocal.get();
        if(df==null){
            df = new SimpleDateFormat();
            threadLocal.set(df);
        }
        return df;
    }
    
    
    
    public static long parse(Date date,String pattern){
        try {
            SimpleDateFormat sdf = getDateFormat();
            sdf.applyPattern(pattern);
            // Formatting and then parsing drops everything finer than the pattern; with
            // "yyyy-MM-dd" the result is local midnight of that day in epoch millis, and it is 0
            // if parsing fails.
            return sdf.parse(sdf.format(date)).getTime();
        } catch (ParseException e) {
           e.printStackTrace();
           return 0;
        }
    }
    
    
    /**
     * 获取指定格式当前时间
     * @return
     */
    public static String currentDay(){
    	Date date = new Date();
    	SimpleDateFormat sdf = getDateFormat();
        sdf.applyPattern("yyyy-MM-dd");
        return sdf.format(date);
    }
    
    public static String datePath(){
    	Date date = new Date();
    	SimpleDateFormat sdf = getDateFormat();
        sdf.applyPattern("yyyy/M/d/H/");
        return sdf.format(date);
    }
}
