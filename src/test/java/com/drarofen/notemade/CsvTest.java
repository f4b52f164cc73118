/*
 * Checks that CsvWriter and CsvReader, run under Robolectric with the application Context and file
 * Uris in a temporary folder, give back exactly the rows written. Round trips cover quoting,
 * embedded delimiters, quotes and line breaks, a tab separator and the Shift_JIS charset. Two
 * further tests pin the exact bytes the writer produces and how the reader parses hand-written
 * input.
 */
package com.drarofen.notemade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** CsvWriter and CsvReader: quoting, embedded delimiters, quotes and line breaks, delimiters, charsets. */
@RunWith(RobolectricTestRunner.class)
public class CsvTest {

  /**
   * The rule makes a fresh folder for each test and removes it afterwards, so no test sees
   * another's files.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The writer is closed before the reader opens the same Uri. Exactly rows.length records are
   * read, so a field line break wrongly taken as a record end fails the array comparison.
   */
  private String[][] roundTrip(String separator, String charset, String[]... rows) throws Exception {
    Uri uri = Uri.fromFile(tmp.newFile());
    CsvWriter writer = new CsvWriter(context, uri, separator, charset);
    for (String[] row : rows) writer.write(row);
    writer.close();
    CsvReader reader = new CsvReader(context, uri, separator, charset);
    String[][] read = new String[rows.length][];
    for (int i = 0; i < rows.length; i++) read[i] = reader.readNext();
    // A further read must give null, which catches extra records and trailing junk.
    assertNull(reader.readNext());
    reader.close();
    return read;
  }

  @Test
  public void commaRowsWithQuotesDelimitersAndLineBreaksRoundTrip() throws Exception {
    // Covers a lone quote, a trailing comma, a blank line inside a field and an empty field.
    String[][] rows = {
        {"plain", "a,b", "say \"hi\"", "two\nlines", "", "tab\there"},
        {"\"", "end,", "x\n\ny", "last"}};
    assertArrayEquals(rows, roundTrip(",", "UTF-8", rows));
  }

  @Test
  public void tabRowsInAnotherCharsetRoundTrip() throws Exception {
    // With a tab separator, "a,b" needs no quoting but "c\td" does; the Japanese text must survive
    // Shift_JIS.
    String[][] rows = {{"名前", "a,b", "c\td", "メモ\n二行目"}, {"x", "", "\"q\""}};
    assertArrayEquals(rows, roundTrip("\t", "Shift_JIS", rows));
  }

  @Test
  public void writerQuotesOnlyWhereNeededAndEndsRecordsInCrLf() throws Exception {
    File file = tmp.newFile();
    CsvWriter writer = new CsvWriter(context, Uri.fromFile(file), ",", "UTF-8");
    writer.write(new String[] {"a", null, "b\"c", "d,e"});
    writer.close();
    // Null is written as an empty field, the inner quote is doubled, plain values stay bare and
    // the record ends in CR LF.
    assertEquals("a,,\"b\"\"c\",\"d,e\"\r\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  @Test
  public void readerKeepsTrailingEmptyFieldsAndEmptyQuotedFields() throws Exception {
    File file = tmp.newFile();
    // Bare LF endings. "a,," gives three fields, and "ab""" unquotes to ab".
    Files.write(file.toPath(), "a,,\n\"\",\"ab\"\"\"\n".getBytes("UTF-8"));
    CsvReader reader = new CsvReader(context, Uri.fromFile(file), ",", "UTF-8");
    assertArrayEquals(new String[] {"a", "", ""}, reader.readNext());
    assertArrayEquals(new String[] {"", "ab\""}, reader.readNext());
    assertNull(reader.readNext());
    reader.close();
  }
}
