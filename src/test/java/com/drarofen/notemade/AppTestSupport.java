package com.drarofen.notemade;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the job tests: starting screens as the app starts them, and reading state back. */
final class AppTestSupport {

  private AppTestSupport() {
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static SQLiteDatabase db() {
    return new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
  }

  /** Starts the launcher activity with the launcher intent. */
  static AppActivity launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
    return start(AppActivity.class, intent);
  }

  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    T activity = Robolectric.buildActivity(cls, intent).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  /** Starts the activity that {@code from} started last, which must be of class {@code cls}. */
  static <T extends Activity> T follow(Activity from, Class<T> cls) {
    Intent next = Shadows.shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing was started from " + from.getClass().getSimpleName(), next);
    org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
    return start(cls, next);
  }

  /** The texts of the visible TextViews under {@code view}, in tree order. */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    collect(view, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }
}
