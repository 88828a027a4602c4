/*
 * Holds the weekend and workweek bounds for the current country as one lazily created shared
 * instance. The constructor takes the country from Utils.getLocaleBasedOnSimCountry. It fills the
 * fields from ICU week data on API 24 and later, or from the ConstantsWeek table before that, and
 * keeps the initial defaults when no locale is found. Fields hold Calendar day numbers from Sunday
 * 1 to Saturday 7. The SQLite getters subtract one to match strftime('%w'), where Sunday is 0.
 */
package com.fenronor.jedai.plugin.utils;

import android.annotation.TargetApi;
import android.icu.util.Calendar;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Locale;

public class JedAIWeekData {
    private int mWeekendBegin = ConstantsWeek.WEEKEND_ONSET_DEFAULT;
    private int mWeekendEnd = ConstantsWeek.WEEKEND_CEASE_DEFAULT;
    private int mWorkweekBegin = Calendar.MONDAY;
    private int mWorkweekEnd = Calendar.FRIDAY;
    private static JedAIWeekData sInstance;


    /**
     * Built on the first call and then returned unchanged, so the country is read only once.
     */
    public static JedAIWeekData getInstance() {
        if (sInstance == null) {
            sInstance = new JedAIWeekData();
        }
        return sInstance;
    }

    private JedAIWeekData() {
        this(Utils.getLocaleBasedOnSimCountry());
    }

    private JedAIWeekData(Locale locale) {
        if (locale == null)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            initJedAIWeekData(locale);
        } else {
            initJedAIWeekDataApi24(locale);
        }
    }

    private void initJedAIWeekData(@NonNull Locale locale){
        String country = locale.getCountry();
        // A country missing from the table falls back to the default weekend. In the array, index
        // 0 is the onset and index 1 the cease.
        int[] weekendOnsetAndCease = ConstantsWeek.WEEKEND_ICU.get(country);
        int weekendOnset = weekendOnsetAndCease == null ? ConstantsWeek.WEEKEND_ONSET_DEFAULT : weekendOnsetAndCease[0];
        int weekendCease = weekendOnsetAndCease == null ? ConstantsWeek.WEEKEND_CEASE_DEFAULT : weekendOnsetAndCease[1];
        // The workweek begins the day after the weekend ends and ends the day before it starts.
        // Example: a Saturday to Sunday weekend (7, 1) gives Monday 2 to Friday 6.
        int workweekBegin = getWeekdayOnset(weekendCease);
        int workweekEnd = getWeekdayCease(weekendOnset);
        mWeekendBegin = weekendOnset;
        mWeekendEnd = weekendCease;
        mWorkweekBegin = workweekBegin;
        mWorkweekEnd = workweekEnd;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void initJedAIWeekDataApi24(@NonNull Locale locale){
        Calendar calendar = Calendar.getInstance(locale);
        Calendar.WeekData weekData = calendar.getWeekData();
        int weekendOnset = weekData == null ? ConstantsWeek.WEEKEND_ONSET_DEFAULT : weekData.weekendOnset;
        int weekendCease = weekData == null ? ConstantsWeek.WEEKEND_CEASE_DEFAULT : weekData.weekendCease;

        int workweekBegin = getWeekdayOnset(weekendCease);
        int workweekEnd = getWeekdayCease(weekendOnset);

        mWeekendBegin = weekendOnset;
        mWeekendEnd = weekendCease;
        mWorkweekBegin = workweekBegin;
        mWorkweekEnd = workweekEnd;
    }

    public int getCalendarWeekendBegin(){
        return mWeekendBegin;
    }

    public int getCalendarWeekendEnd(){
        return mWeekendEnd;
    }

    public int getCalendarWorkweekBegin(){
        return mWorkweekBegin;
    }

    public int getCalendarWorkweekEnd(){
        return mWorkweekEnd;
    }

    public int getSQLiteWeekendBegin(){
        return mWeekendBegin - 1;
    }

    public int getSQLiteWeekendEnd(){
        return mWeekendEnd - 1;
    }

    /**
     * Example: Calendar.MONDAY, which is 2, becomes 1, SQLite's Monday.
     */
    public int getSQLiteWorkweekBegin(){
        return mWorkweekBegin - 1;
    }

    public int getSQLiteWorkweekEnd(){
        return mWorkweekEnd - 1;
    }

    /**
     * Returns the day before weekendOnset, wrapping Sunday 1 back to Saturday 7.
     */
    private int getWeekdayCease(int weekendOnset) {
        return (weekendOnset == Calendar.SUNDAY) ? Calendar.SATURDAY : weekendOnset - 1;
    }

    /**
     * Returns the day after weekendCease, wrapping Saturday to Sunday. Example: a Friday to
     * Saturday weekend (6, 7) gives a workweek from Sunday 1 to Thursday 5.
     */
    private int getWeekdayOnset(int weekendCease) {
        return (weekendCease == Calendar.SATURDAY) ? Calendar.SUNDAY : weekendCease + 1;
    }
}
