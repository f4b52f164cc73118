/*
 * Reminder tests from end to end: alarms are set as a save would set them, a fired alarm posts a
 * notification, and tapping it opens the record through the start screen. With the lock on, the
 * password is asked for first. System broadcasts are delivered as well: a boot puts back the
 * alarms still ahead and drops those that passed, and unmounting the SD card clears its stored
 * path. The shadows of the shared AlarmManager and NotificationManager expose the scheduled alarms
 * and posted notifications, and rows counts the stored alarm rows in T_NOTIFICATION_SET.
 */
package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** A reminder for a dated record, alarms after a reboot, the SD card removed. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

  /**
   * Services are fetched once per test instance; their shadows are read directly.
   */
  private final Context app = RuntimeEnvironment.getApplication();
  private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  private final NotificationManager notes =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  @Before
  public void usLocale() {
    Locale.setDefault(Locale.US);
  }

  /** Sets the record's alarm as NotePageEdit does on save, from the note's own settings. */
  private String setAlarmAsOnSave(int noteKey, int dataKey, String eventDt) {
    // Uses the timing map stored in the note's own info, so the alarm follows the note's setting.
    // The alarm time string is returned, or null when no alarm was set.
    SQLiteDatabase db = AppTestSupport.db();
    @SuppressWarnings("unchecked")
    HashMap<String, Object> timing =
        (HashMap<String, Object>) NoteUtils.getNoteInfo(db, noteKey).get("C_NOTIFICATION_TIMING");
    String alarmDt = NoteUtils.setNotificationAlarm(app, db, noteKey, dataKey, eventDt, timing,
        AppTestSupport.prefs());
    db.close();
    return alarmDt;
  }

  /**
   * The where clause is pasted into the SQL as it stands, so only the test's own fixed text goes
   * in.
   */
  private static int rows(String where) {
    return Integer.parseInt(AppTestSupport.rows("SELECT COUNT(*) FROM T_NOTIFICATION_SET WHERE " + where).get(0));
  }

  /** Fires the next alarm through its own PendingIntent and returns the notification it posted. */
  private Notification fireNextAlarm() throws Exception {
    // Sending the alarm's own PendingIntent runs the real receiver, and idling lets its work
    // finish. The newest notification is returned, or null if none was posted.
    ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
    assertNotNull("no alarm scheduled", next);
    next.operation.send();
    ShadowLooper.idleMainLooper();
    List<Notification> posted = shadowOf(notes).getAllNotifications();
    return posted.isEmpty() ? null : posted.get(posted.size() - 1);
  }

  /** Taps the notification: its content PendingIntent, then the screen it starts. */
  private AppActivity tap(Notification notification) throws Exception {
    // The start screen must be the one launched; it is then started from that same intent, so its
    // extras reach it.
    notification.contentIntent.send();
    ShadowLooper.idleMainLooper();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
    return AppTestSupport.start(AppActivity.class, started);
  }

  @Test
  public void reminderOfADatedRecordOpensThatRecord() throws Exception {
    // Timing "30\t0\t" is thirty minutes before, so an event 120 minutes ahead gives an alarm 90
    // minutes ahead. An event 60 minutes past gives an alarm 90 minutes past, which sets nothing.
    int noteKey = AppSettingsSteps.makeNote("Dentist",
        new String[][] {{"TEXT", "Task"}, {"DATE_TIME", "When"}}, true, "30\t0\t");
    String soon = AppSettingsSteps.inMinutes(120);
    String later = AppSettingsSteps.inMinutes(240);
    int checkUp = AppSettingsSteps.addRecord(noteKey, "Check-up", soon);
    int cleaning = AppSettingsSteps.addRecord(noteKey, "Cleaning", later);
    int past = AppSettingsSteps.addRecord(noteKey, "Old visit", AppSettingsSteps.inMinutes(-60));

    assertNotNull(setAlarmAsOnSave(noteKey, checkUp, soon));
    assertNotNull(setAlarmAsOnSave(noteKey, cleaning, later));
    // A record whose time has passed sets no alarm.
    assertNull(setAlarmAsOnSave(noteKey, past, AppSettingsSteps.inMinutes(-60)));
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    assertEquals(2, rows("C_NOTE_KEY = " + noteKey));

    // The first alarm goes off: a notification with the note title, the time and the record.
    Notification first = fireNextAlarm();
    assertNotNull("no notification", first);
    String title = first.extras.getString(Notification.EXTRA_TITLE);
    assertTrue(title, title.startsWith("Dentist - "));
    // Characters from index 11 of the "yyyy-MM-dd HH:mm" event text are the time, which ends the
    // title.
    assertTrue(title, title.endsWith(soon.substring(11)));
    String text = first.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    assertTrue(text, text.startsWith("Check-up  "));
    // Firing removes that record's alarm row and leaves only the other one.
    assertEquals(1, rows("C_NOTE_KEY = " + noteKey));
    assertEquals(0, rows("C_DATA_KEY = " + checkUp));

    // Tapping it opens that record in the viewer, through the start screen.
    AppActivity start = tap(first);
    NotePageView viewer = AppTestSupport.follow(start, NotePageView.class);
    ShadowLooper.idleMainLooper();
    List<String> shown = AppTestSupport.texts(viewer.getWindow().getDecorView());
    assertTrue(shown.toString(), shown.contains("Check-up"));
    // The notification is gone once the record has been opened.
    assertEquals(0, shadowOf(notes).size());

    // With the lock on, the second reminder asks for the password first.
    AppTestSupport.prefs().edit().putString("KEY_SECURITY_LOCK_FLG", "1")
        .putString("KEY_SECURITY_PASSWORD", "7391").commit();
    Notification second = fireNextAlarm();
    AppActivity locked = tap(second);
    // While locked, the start screen opens nothing until the password is right; a wrong one only
    // toasts.
    assertNull(shadowOf(locked).getNextStartedActivity());
    EditText password = locked.findViewById(R.id.edit_password);
    password.setText("1111");
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals(locked.getString(R.string.msg_wrong_password), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(locked).getNextStartedActivity());
    password.setText("7391");
    password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    NotePageView lockedViewer = AppTestSupport.follow(locked, NotePageView.class);
    ShadowLooper.idleMainLooper();
    shown = AppTestSupport.texts(lockedViewer.getWindow().getDecorView());
    assertTrue(shown.toString(), shown.contains("Cleaning"));
  }

  @Test
  public void afterARebootFutureAlarmsComeBackAndPastOnesGo() throws Exception {
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
    // Before any alarm is set the boot receiver stays disabled, so a boot reaches nothing.
    assertEquals(0, AppSettingsSteps.deliverSystemBroadcast(boot));

    // Timing "1\t1\t" is one hour before, so rent due in 600 minutes has its alarm at 540 and
    // power at 840.
    int noteKey = AppSettingsSteps.makeNote("Bills",
        new String[][] {{"TEXT", "Bill"}, {"DATE_TIME", "Due"}}, true, "1\t1\t");
    String rentDue = AppSettingsSteps.inMinutes(600);
    int rent = AppSettingsSteps.addRecord(noteKey, "Rent", rentDue);
    int power = AppSettingsSteps.addRecord(noteKey, "Power", AppSettingsSteps.inMinutes(900));
    assertNotNull(setAlarmAsOnSave(noteKey, rent, rentDue));
    assertNotNull(setAlarmAsOnSave(noteKey, power, AppSettingsSteps.inMinutes(900)));
    long rentAt = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;

    // The phone is off: its alarms are gone, and the power bill's alarm time passes meanwhile.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      alarms.cancel(alarm.operation);
    }
    SQLiteDatabase db = AppTestSupport.db();
    // Moves power's stored alarm time five minutes into the past; ":00" adds the seconds the
    // stored format has.
    db.execSQL("UPDATE T_NOTIFICATION_SET SET C_ALARM_DT = ? WHERE C_DATA_KEY = ?",
        new Object[] {AppSettingsSteps.inMinutes(-5) + ":00", power});
    db.close();

    // Setting an alarm enabled the boot receiver, so the boot now reaches one receiver.
    assertEquals(1, AppSettingsSteps.deliverSystemBroadcast(boot));
    List<ShadowAlarmManager.ScheduledAlarm> back = shadowOf(alarms).getScheduledAlarms();
    assertEquals(1, back.size());
    // Compared in whole seconds, so milliseconds from the first scheduling do not matter.
    assertEquals(rentAt / 1000, back.get(0).triggerAtTime / 1000);
    assertEquals(AlarmManager.RTC_WAKEUP, back.get(0).type);
    assertEquals(1, rows("C_DATA_KEY = " + rent));
    // The rent row stays and the row whose time passed during the outage is deleted.
    assertEquals(0, rows("C_DATA_KEY = " + power));

    // The alarm put back is the record's own: it goes off with the rent reminder.
    Notification reminder = fireNextAlarm();
    assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Rent"));
  }

  @Test
  public void removingTheSdCardClearsTheStoredSdPath() throws Exception {
    // Status 1 stands for granted access; the unmount URI names the same mount point as the stored
    // path.
    AppTestSupport.prefs().edit().putString("KEY_REMOVABLE_SDCARD_PATH", "/storage/1234-5678")
        .putInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 1).commit();
    Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
        android.net.Uri.parse("file:///storage/1234-5678"));

    assertEquals(1, AppSettingsSteps.deliverSystemBroadcast(unmounted));
    assertFalse(AppTestSupport.prefs().contains("KEY_REMOVABLE_SDCARD_PATH"));
    // After the removal the path key is gone and the status becomes -1.
    assertEquals(-1, AppTestSupport.prefs().getInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 0));

    // No SD folder access was ever granted (status 0): a removal leaves the status as it is.
    AppTestSupport.prefs().edit().putString("KEY_REMOVABLE_SDCARD_PATH", "/storage/1234-5678")
        .putInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 0).commit();
    assertEquals(1, AppSettingsSteps.deliverSystemBroadcast(unmounted));
    assertFalse(AppTestSupport.prefs().contains("KEY_REMOVABLE_SDCARD_PATH"));
    // The default of 9 proves the status is still stored as 0 rather than missing.
    assertEquals(0, AppTestSupport.prefs().getInt("KEY_SDCARD_PICTURES_FOLDER_ACCESS_STATUS", 9));
  }
}
