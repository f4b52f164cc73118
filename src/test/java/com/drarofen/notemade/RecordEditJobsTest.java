package com.drarofen.notemade;

import static com.drarofen.notemade.RecordSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** Jobs of the record editor (jobs.md 1.6): J54-J59. */
@RunWith(RobolectricTestRunner.class)
public class RecordEditJobsTest {

  private String folder;

  @Before
  public void setUp() {
    Locale.setDefault(Locale.US);
    makeNote("1");
    folder = Utils.getImageSaveFolder(RuntimeEnvironment.getApplication(), AppTestSupport.prefs());
  }

  /** J54: change every field type of a record, the photo controls included, and save. */
  @Test
  public void j54FillInEveryFieldType() throws Exception {
    String p1 = jpeg(new File(folder, "IMG_NOTE_MADE_1.jpg"), 40, 30).getPath();
    String p2 = jpeg(new File(folder, "IMG_NOTE_MADE_2.jpg"), 30, 40).getPath();
    addRecord(1, 0, "Other", "1", "", "", "", "", "", "", "", "", "", "", "");
    addRecord(2, 0, "Buy paint", "12.5", "a@b.org", "(03)1234-5678", "1 Main St",
        "https://example.org", "2031-05-20", "09:30", "2031-05-21 18:00", "High", "Home\tFun",
        "Brush\t0\tRoller\t1", p1 + "\t" + p2);
    NotePageEdit edit = editor(Defines.EditMode.UPDATE, 2).get();
    android.view.View root = edit.findViewById(R.id.layout_main);

    ((EditText) tagged(root, "txt_0")).setText("Buy blue paint");
    assertEquals("12.5", ((EditText) tagged(root, "txt_1")).getText().toString());
    ((EditText) tagged(root, "txt_1")).setText("1234.5");
    ((EditText) tagged(root, "txt_3")).setText("555-0100");

    click(tagged(root, "date_6"));
    DatePickerDialog date = (DatePickerDialog) dialog();
    assertEquals(4, date.getDatePicker().getMonth());
    date.updateDate(2031, 5, 1);
    button(date, DialogInterface.BUTTON_POSITIVE);
    click(tagged(root, "time_7"));
    TimePickerDialog time = (TimePickerDialog) dialog();
    time.updateTime(7, 5);
    button(time, DialogInterface.BUTTON_POSITIVE);
    // DATE_TIME: clear both parts, then set the time and the date again
    click(tagged(root, "date_8"));
    button(dialog(), DialogInterface.BUTTON_NEUTRAL);
    assertEquals("", ((TextView) tagged(root, "date_8")).getText().toString());
    click(tagged(root, "time_8"));
    ((TimePickerDialog) dialog()).updateTime(19, 45);
    button(dialog(), DialogInterface.BUTTON_POSITIVE);
    click(tagged(root, "date_8"));
    ((DatePickerDialog) dialog()).updateDate(2031, 5, 2);
    button(dialog(), DialogInterface.BUTTON_POSITIVE);

    click(tagged(root, "list_9"));
    tapRow(dialog(), 3);
    assertEquals("Low", ((TextView) tagged(root, "list_9")).getText().toString());
    click(tagged(root, "list_10"));
    Dialog multi = dialog();
    tapRow(multi, 1);
    tapRow(multi, 0);
    button(multi, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Work, Fun", ((TextView) tagged(root, "list_10")).getText().toString());

    // check items: add one (a tab typed in a label becomes a space), tick one on the screen
    click(tagged(root, "chk_edit_11"));
    DialogFragment items = (DialogFragment) edit.getSupportFragmentManager()
        .findFragmentByTag("TAG_CHECK_ITEM_EDIT_DIALOG");
    click(items.getDialog().findViewById(R.id.new_value));
    Dialog input = dialog();
    ((EditText) input.findViewById(R.id.edit_value)).setText("Clean\tup");
    button(input, DialogInterface.BUTTON_POSITIVE);
    button(items.getDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("Clean up", ((CheckBox) tagged(root, "chk_11_2")).getText().toString());
    click(tagged(root, "chk_11_0"));

    // photos: page through, view one, remove one from the record
    TextView pageNo = tagged(root, "img_page_12");
    assertEquals("1 / 2", pageNo.getText().toString());
    click(tagged(root, "img_prev_12"));
    assertEquals(edit.getString(R.string.msg_top_page), ShadowToast.getTextOfLatestToast());
    click(tagged(root, "img_next_12"));
    assertEquals("2 / 2", pageNo.getText().toString());
    click(tagged(root, "img_next_12"));
    assertEquals(edit.getString(R.string.msg_last_page), ShadowToast.getTextOfLatestToast());
    click(tagged(root, "img_12"));
    Intent view = shadowOf(edit).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("image/*", view.getType());
    assertTrue(view.getData().toString(), view.getData().toString().endsWith("IMG_NOTE_MADE_2.jpg"));
    click(tagged(root, "img_delete_12"));
    button(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("1 / 1", pageNo.getText().toString());
    assertTrue(new File(p2).exists());

    shadowOf(edit).clickMenuItem(android.R.id.home);
    ShadowLooper.idleMainLooper();
    assertTrue(edit.isFinishing());
    String[] row = row(2);
    assertEquals("Buy blue paint", value(2, "C_FIELD_1"));
    assertEquals("1234.5", value(2, "C_FIELD_2"));
    assertEquals("555-0100", value(2, "C_FIELD_4"));
    assertEquals("2031-06-01", value(2, "C_FIELD_7"));
    assertEquals("07:05", value(2, "C_FIELD_8"));
    assertEquals("2031-06-02 19:45", value(2, "C_FIELD_9"));
    assertEquals("Low", value(2, "C_FIELD_10"));
    assertEquals("Work\tFun", value(2, "C_FIELD_11"));
    assertEquals("Brush\t1\tRoller\t1\tClean up\t0", value(2, "C_FIELD_12"));
    assertEquals(p1, value(2, "C_FIELD_13"));
    assertEquals("Other", value(1, "C_FIELD_1"));
    assertNotNull(row);
  }
}
