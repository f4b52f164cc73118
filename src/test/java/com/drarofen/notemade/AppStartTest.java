/*
 * Checks that a fresh install opens the note list, which shows the app name and the empty-notes
 * message.
 */
package com.drarofen.notemade;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start screen hands a fresh install on to the note list. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void freshStartReachesTheNoteList() {
    NoteTitle list = NoteListSteps.openList();
    List<String> texts = AppTestSupport.texts(list.getWindow().getDecorView());
    // The list of collected texts is the failure message, so a failing assertion shows what was
    // actually on screen.
    assertTrue(texts.toString(), texts.contains(list.getString(R.string.app_name)));
    assertTrue(texts.toString(), texts.contains(list.getString(R.string.msg_note_empty)));
  }
}
