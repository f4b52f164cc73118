/*
 * Rule tests for reminders: how the timing text "value\tunit\ttime" turns an event into an alarm
 * time, which cases set nothing and use no request code, which alarms a boot puts back, and that a
 * fired alarm posts no notification when its note is deleted or when a field has been trashed in
 * the designer. Alarms are set directly through AppTestSupport.setAlarm, and the check reads the
 * stored C_ALARM_DT rows and the shadowed AlarmManager.
 */
package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The alarm time from the timing, and which alarms a reboot keeps. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

  @Before
  public void usLocale() {
    Locale.setDefault(Locale.US);
  }

  /**
   * The rows are ordered by data key, so the list follows the order in which records were added.
   */
  private static List<String> storedAlarmTimes() {
    return AppTestSupport.rows("SELECT C_ALARM_DT FROM T_NOTIFICATION_SET ORDER BY C_DATA_KEY");
  }

  /**
   * Parses with the app's own date format, so the text and the scheduled millis line up exactly.
   */
  private static long millis(String dtText) throws Exception {
    return Defines.dtFmt.parse(dtText).getTime();
  }

  @Test
  public void alarmTimeFollowsTheTimingValueAndUnit() throws Exception {
    int noteKey = AppSettingsSteps.makeNote("Plans",
        new String[][] {{"TEXT", "What"}, {"DATE_TIME", "When"}}, true, "10\t0\t");
    // Unit 0 counts minutes, 1 hours and 2 days, and a third part moves the day's time. So
    // "2\t2\t18:00" on 2031-03-10 09:30 goes back two days to 03-08 and then sets 18:00.
    String[][] cases = {
        // event, timing (value \t unit \t time), expected alarm
        {"2031-03-10 09:30", "10\t0\t", "2031-03-10 09:20:00"},       // minutes before
        {"2031-03-10 09:30", "2\t1\t", "2031-03-10 07:30:00"},        // hours before
        {"2031-03-10 09:30", "2\t2\t18:00", "2031-03-08 18:00:00"},   // days before, at a set time
        {"2031-03-10 09:30", "1\t2\t", "2031-03-09 09:30:00"},        // days before, same time
        {"2031-03-10", "0\t0\t", "2031-03-10 00:00:00"},              // a date alone is midnight
        {"2031-03-10 09:30", "3\t7\t", "2031-03-10 09:30:00"},        // unknown unit: the event time
    };
    // Each case gets its own record, so every alarm gets its own row and schedule.
    for (int i = 0; i < cases.length; i++) {
      int dataKey = AppSettingsSteps.addRecord(noteKey, "plan " + i, cases[i][0]);
      assertEquals(cases[i][0] + " / " + cases[i][1], cases[i][2], AppTestSupport.setAlarm(noteKey, dataKey, cases[i][0], cases[i][1]));
    }
    // Trigger times are compared at whole-minute precision.
    List<Long> minutes = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      minutes.add(alarm.triggerAtTime / 60000);
    }
    for (String[] c : cases) {
      assertTrue(c[2], minutes.contains(millis(c[2]) / 60000));
    }
    // Each of the six alarms used one request code, and the counter ends at the number of alarms
    // set.
    assertEquals(cases.length, AppTestSupport.prefs().getInt("KEY_LAST_REQUEST_CODE", 0));

    // An alarm time not in the future, or no date, sets nothing and uses no request code.
    int late = AppSettingsSteps.addRecord(noteKey, "late", AppSettingsSteps.inMinutes(20));
    // An event 20 minutes ahead with a 30-minute lead gives an alarm 10 minutes past. This, like
    // an empty or null date, returns null and changes no counter, row or schedule.
    assertNull(AppTestSupport.setAlarm(noteKey, late, AppSettingsSteps.inMinutes(20), "30\t0\t"));
    assertNull(AppTestSupport.setAlarm(noteKey, late, "", "30\t0\t"));
    assertNull(AppTestSupport.setAlarm(noteKey, late, null, "30\t0\t"));
    assertEquals(cases.length, shadowOf(alarms).getScheduledAlarms().size());
    assertEquals(cases.length, storedAlarmTimes().size());
    assertEquals(cases.length, AppTestSupport.prefs().getInt("KEY_LAST_REQUEST_CODE", 0));
    // Setting an alarm turned the boot receiver on.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
        .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
  }

  @Test
  public void rebootKeepsOnlyAlarmsStillAhead() throws Exception {
    int noteKey = AppSettingsSteps.makeNote("Trips",
        new String[][] {{"TEXT", "Trip"}, {"DATE_TIME", "Leave"}}, true, "0\t0\t");
    String[] alarmTimes = {
        AppSettingsSteps.inMinutes(-60 * 24) + ":00",  // passed yesterday
        AppSettingsSteps.inMinutes(-1) + ":00",        // passed a minute ago
        AppSettingsSteps.inMinutes(2) + ":00",         // two minutes ahead
        "2032-01-01 08:00:00",                         // far ahead
    };
    for (int i = 0; i < alarmTimes.length; i++) {
      int dataKey = AppSettingsSteps.addRecord(noteKey, "trip " + i, "2040-01-01 08:00");
      AppTestSupport.setAlarm(noteKey, dataKey, "2040-01-01 08:00", "0\t0\t");
      SQLiteDatabase db = AppTestSupport.db();
      db.execSQL("UPDATE T_NOTIFICATION_SET SET C_ALARM_DT = ? WHERE C_DATA_KEY = ?",
          new Object[] {alarmTimes[i], dataKey});
      db.close();
    }
    // Cancelling every alarm stands for the phone being off, so only the stored rows survive until
    // the boot.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      alarms.cancel(alarm.operation);
    }

    AppSettingsSteps.deliverSystemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Both passed rows are deleted, even the one only a minute old, and the two ahead are
    // rescheduled at their exact stored times.
    assertEquals(java.util.Arrays.asList(alarmTimes[2], alarmTimes[3]), storedAlarmTimes());
    List<ShadowAlarmManager.ScheduledAlarm> back = shadowOf(alarms).getScheduledAlarms();
    assertEquals(2, back.size());
    List<Long> times = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm : back) times.add(alarm.triggerAtTime);
    assertTrue(times.contains(millis(alarmTimes[2])));
    assertTrue(times.contains(millis(alarmTimes[3])));
  }

  @Test
  public void anAlarmOfADeletedNoteShowsNothing() throws Exception {
    int noteKey = AppSettingsSteps.makeNote("Old note",
        new String[][] {{"TEXT", "Item"}, {"DATE_TIME", "When"}}, true, "5\t0\t");
    int dataKey = AppSettingsSteps.addRecord(noteKey, "thing", AppSettingsSteps.inMinutes(90));
    AppTestSupport.setAlarm(noteKey, dataKey, AppSettingsSteps.inMinutes(90), "5\t0\t");
    // The note is marked deleted after its alarm was set.
    AppTestSupport.setNoteInfo(noteKey, "C_DELETE_FLG", 1);

    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    ShadowLooper.idleMainLooper();
    NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The alarm fires but posts nothing.
    assertEquals(0, shadowOf(notes).size());
    // The note may come back from the trash, so its alarm row stays.
    assertEquals(1, storedAlarmTimes().size());
  }

  /**
   * A list field trashed in the designer is still named by the note's settings until they are
   * next saved: its record's alarm then shows the error and no notification, and does not crash.
   */
  @Test
  public void anAlarmWhoseListFieldIsTrashedShowsNothing() throws Exception {
    int noteKey = AppSettingsSteps.makeNote("Chores",
        new String[][] {{"TEXT", "Chore"}, {"DATE_TIME", "When"}}, true, "5\t0\t");
    String due = AppSettingsSteps.inMinutes(90);
    AppTestSupport.setAlarm(noteKey, AppSettingsSteps.addRecord(noteKey, "dishes", due), due, "5\t0\t");
    // Trashes the first field row in the designer and saves the note.
    NoteEdit edit = DesignerSteps.updateDesigner(noteKey);
    DesignerSteps.rowMenu(edit, (ListView) edit.findViewById(R.id.list_field), 0, R.id.menu_move_trash);
    DesignerSteps.save(edit);
    // The toast count taken here lets the next check expect exactly one new toast from the fired
    // alarm.
    int toasts = ShadowToast.shownToastCount();

    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    ShadowLooper.idleMainLooper();
    assertEquals(toasts + 1, ShadowToast.shownToastCount());  // the error
    NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(0, shadowOf(notes).size());
  }
}
