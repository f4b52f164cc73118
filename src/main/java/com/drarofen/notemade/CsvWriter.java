/*
 * Writes records as delimited text to a content Uri, encoding each record in the given charset and
 * ending it with CR LF. write joins the fields with the separator after passing each one through
 * getCsvString. getCsvString wraps a field in double quotes and doubles any inner quotes when the
 * field holds a comma, tab, line feed or quote, and it turns null into an empty field. Callers
 * write records in order and then call close; IOExceptions pass up to them.
 */
package com.drarofen.notemade;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CSVファイル書き込みクラス.
 *  Exceptionは呼び出し元でキャッチ
 */
public class CsvWriter implements Closeable {

    private String mCharset; // 書き込み文字セット
    private String mSeparator; // CSV区切り文字
    private DataOutputStream mWriter;

    public CsvWriter(Context context, Uri uri, String separator, String charsetName) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        OutputStream os = resolver.openOutputStream(uri);
        mWriter = new DataOutputStream(os);
        mSeparator = separator;
        mCharset = charsetName;
    }

    /**
     * 次の項目を書き込む.
     */
    public void write(String[] items) throws IOException {
        // 区切り文字で区切ったレコードを作成
        String sRec = "";
        for (int i = 0; i < items.length; i++) {
            if (i > 0) sRec += mSeparator;
            // Example: fields {a, b"c, null} with "," become a,"b""c", followed by CR LF.
            sRec += getCsvString(items[i]);
        }
        sRec += "\r\n";
        // The whole record is encoded in one call, and the DataOutputStream only passes the raw
        // bytes through.
        mWriter.write(sRec.getBytes(mCharset)); // 改行コード(CR+LF)も出力
    }

    /**
     * CSV保存用文字列整形.
     */
    private String getCsvString(String s) {
        // カンマや"が内容にある時は、""でくくり、"の文字は"の文字で2重化する
        if (s == null) {
            return "";
        }
        if (s.length() > 0){
            // Quoting is triggered by a comma, tab, line feed or quote character; an empty string
            // is returned unquoted.
            if (s.indexOf(",") >= 0 || s.indexOf("\t") >= 0 || s.indexOf("\n") >= 0 || s
                    .indexOf("\r\n") >= 0 || s.indexOf("\"") >= 0) {
                s = s.replaceAll("\"", "\"\""); // ２重化
                s = "\"" + s + "\"";
            }
        }
        return s;
    }

    /**
     * 最終処理.
     */
    public void close() throws IOException {
        mWriter.close();
    }

}
