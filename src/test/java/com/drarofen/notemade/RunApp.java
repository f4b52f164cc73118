/*
 * Launches an activity under Robolectric, follows any activities it starts in turn, then prints
 * the front screen's visible texts and draws its decor view into a PNG. The system properties
 * "qualifiers" and "activity" steer the run. Without "activity", the first launcher match from the
 * package manager is used. printTexts walks the view tree depth first and skips hidden subtrees.
 */
package com.drarofen.notemade;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the manifest's launcher activity (or -Dactivity=class) under Robolectric, prints
 * the visible texts of its view tree and saves target/screen-&lt;Activity&gt;.png.
 * Run with {@code mvn -q test -Dtest=RunApp}; its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

  @Test
  public void start() throws Exception {
    String qualifiers = System.getProperty("qualifiers");
    // The qualifiers are set before the activity is built, so its resources resolve for them.
    if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
    android.content.Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    String name = System.getProperty("activity");
    if (name == null || name.isEmpty()) {
      List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
      // If the package declares no launcher activity, the list is empty and get(0) throws.
      name = found.get(0).activityInfo.name;
    }
    Class<?> cls;
    try {
      cls = Class.forName(name);
    } catch (ClassNotFoundException e) {
      System.out.println("The launcher activity " + name + " is not built yet.");
      // A class that cannot be loaded ends the run without a failure, after printing only this
      // note.
      return;
    }
    intent.setClassName(context, name);
    Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    // Runs the tasks posted during setup, so any startActivity call and the layout are done before
    // they are read.
    ShadowLooper.idleMainLooper();
    // The start screen may hand on to another screen; show the one in front.
    Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    // An intent with no component stops the loop, leaving the last built activity in front.
    while (next != null && next.getComponent() != null) {
      Class<? extends Activity> nextCls =
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      activity = Robolectric.buildActivity(nextCls, next).setup().get();
      ShadowLooper.idleMainLooper();
      next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen: " + activity.getClass().getSimpleName()
        + " (title: " + activity.getTitle() + ")");
    printTexts(root);
    // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or height
    // when the view was never laid out.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory; an activity class MainActivity gives
    // target/screen-MainActivity.png.
    File file = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + file.getAbsolutePath());
  }

  private static void printTexts(View view) {
    // A view that is not VISIBLE returns at once, so none of its children print, even ones marked
    // visible.
    if (view.getVisibility() != View.VISIBLE) return;
    // Empty texts print nothing, and any TextView subclass such as a Button prints as well.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
    }
  }
}
