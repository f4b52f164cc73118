/*
 * Reads delimited text from a content Uri one record at a time and returns each record as an array
 * of field strings. The constructor opens the stream through the ContentResolver using the given
 * charset. readNext splits a line on the separator; for each field that starts with a double
 * quote, it strips the enclosing quotes, collapses doubled quotes, and joins split pieces back
 * together, reading further lines when a quoted field spans line breaks. Callers loop on readNext
 * until it returns null and then call close; IOExceptions pass up to them.
 */
package com.drarofen.notemade;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * CSVファイル読み込みクラス.
 *  Exceptionは呼び出し元でキャッチ
 */
public class CsvReader implements Closeable {

    private String mSeparator;                  // CSV区切り文字
    private BufferedReader mReader;

    public CsvReader(Context context, Uri uri, String separator, String charsetName) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        InputStream is = resolver.openInputStream(uri);
        mReader = new BufferedReader(new InputStreamReader(is, charsetName));
        mSeparator = separator;
    }

    /**
     * 次の行の内容を読み込む.
     */
    public String[] readNext() throws IOException {

        String sName, sWork;
        int i, j;

        // ＣＳＶの１行分を読み込み、itemListに取得します。
        ArrayList<String> itemList = new ArrayList<String>();       // ＣＳＶ項目リスト
        String line = mReader.readLine();
        if (line == null) return null;
        // String.split treats the separator as a regular expression, and the limit -1 keeps
        // trailing empty fields, so "a,b," yields three fields.
        String[] items = line.split(mSeparator, -1);
        for (i = 0; i < items.length; i++){
            // "文字列"形式の調整、行末の"がまたがっている時の処理
            if (items[i].length() >= 1 && items[i].substring(0, 1).equals("\"")){
                // 行末から何個かの"を数える
                j = items[i].length() - 1;
                int k = 0;
                // The j > 0 bound stops before index 0, so the opening quote is never counted as a
                // closing one. A lone piece consisting only of a quote therefore counts zero and
                // continues.
                while(j > 0 && items[i].substring(j, j + 1).equals("\"")){
                    k++;
                    j--;
                }
                if (k % 2 == 1){
                    // 奇数個の時は、項目内で閉じているので、前後の"を外した内容に置き換え
                    sName = items[i];
                    // Examples: the piece "" gives an empty string, "x" gives x, and "a""b" gives
                    // a"b.
                    if (items[i].length() - 1 > 1){
                        // ""の""化け処理(""→")
                        sName = sName.substring(1, sName.length() - 1);
                        sName = sName.replaceAll("\"\"", "\"");
                    } else {
                        // "のみの項目は、""を抜いた内容を取得
                        sName = "";
                    }
                } else {
                    // 偶数個の時は、項目が続いているので、後続の項目をsNameに繋げる
                    sName = items[i].substring(1);
                    // The leading quote is dropped, and later pieces are appended. Each appended
                    // piece is prefixed with the separator when it came from the same line (i >
                    // 0), or with a newline when it starts a freshly read line (i == 0), which
                    // restores what split and readLine removed.
                    sName = sName.replaceAll("\"\"", "\"");
                    while (true) {
                        i++;
                        if (i >= items.length) {
                            // 行内に次の項目がない場合、次の行を連結
                            line = mReader.readLine();
                            // At end of input, the field is kept as assembled so far.
                            if (line == null) break;
                            items = line.split(mSeparator, -1);
                            // items is replaced by the new line's pieces, so after this field
                            // closes the outer loop continues over the rest of that line, and one
                            // record can span several physical lines.
                            i = 0;
                        }
                        // 行末から何個かの"を数える
                        j = items[i].length() - 1;
                        k = 0;
                        // Here j reaches index 0 because a continuation piece has no opening
                        // quote, so a piece made of a single quote counts one and closes the
                        // field.
                        while(j >= 0 && items[i].substring(j, j + 1).equals("\"")){
                            k++;
                            j--;
                        }
                        if (k % 2 == 1){
                            // 末尾の"を切り捨てる
                            if (items[i].length() - 1 >= 1){
                                sWork = items[i].substring(0, items[i].length() - 1);
                                sWork = sWork.replaceAll("\"\"", "\"");
                                if (i > 0) {
                                    sName += mSeparator;
                                } else {
                                    sName += "\n";
                                }
                                sName += sWork;
                            } else {
                                if (i > 0) {
                                    sName += mSeparator;
                                } else {
                                    sName += "\n";
                                }
                            }
                            // Example: the line "a,b",c splits into "a, b" and c. The first piece
                            // counts zero quotes, so the field continues; the next piece counts
                            // one and closes it as a,b. The outer loop then moves on to c, giving
                            // ["a,b","c"].
                            break;
                        }
                        sWork = items[i].replaceAll("\"\"", "\"");
                        if (i > 0) {
                            sName += mSeparator;
                        } else {
                            sName += "\n";
                        }
                        sName += sWork;
                    }
                }
            } else {
                sName = items[i];
            }
            itemList.add(sName);
        }
        return itemList.toArray(new String[]{});
    }

    /**
     * 最終処理.
     */
    public void close() throws IOException {
        mReader.close();
    }

}
