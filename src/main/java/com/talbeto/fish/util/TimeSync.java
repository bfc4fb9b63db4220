/*
 * Sets the device wall clock through AlarmManager and logs the value.
 */
package com.talbeto.fish.util;

import android.app.AlarmManager;
import android.content.Context;

/**
 * 系统时间校准
 */
public class TimeSync {

    /**
     * millis counts milliseconds since the epoch; AlarmManager.setTime needs the system SET_TIME
     * permission.
     */
    public static void setSystemTime(long millis, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setTime(millis);
        LogUtils.error("--setSystemTime--" + millis);
    }
}
