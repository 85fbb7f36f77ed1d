/*
 * Computes reminder times in the device's local time zone from "HH:mm" strings.
 */
package com.personal.calorietracker;

import java.util.Calendar;

/** Local-time helpers for habit reminder alarms. */
public final class HabitAlarmTimes {
  public static boolean validTime(String value) {
    // Accepts 00:00 to 23:59 with two-digit hours, so "9:00" and "24:00" fail.
    return value != null && value.matches("([01]\\d|2[0-3]):[0-5]\\d");
  }

  /**
   * Takes the later of desired and one second after now, then moves it into the daily window: with
   * 09:00–20:00, 07:00 gives 09:00 that day and 20:00 or later gives 09:00 the next day.
   */
  public static long nextWater(long now, long desired, String from, String to) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(Math.max(now + 1000, desired));
    Calendar start = (Calendar) cal.clone();
    Calendar end = (Calendar) cal.clone();
    setClock(start, from);
    setClock(end, to);
    if (cal.before(start)) return start.getTimeInMillis();
    if (!cal.before(end)) {
      start.add(Calendar.DAY_OF_YEAR, 1);
      return start.getTimeInMillis();
    }
    return cal.getTimeInMillis();
  }

  /**
   * Expects the checked "HH:mm" form; the minutes start at index 3.
   */
  private static void setClock(Calendar cal, String value) {
    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
    cal.set(Calendar.MINUTE, Integer.parseInt(value.substring(3)));
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
  }
}
