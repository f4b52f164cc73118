/*
 * Lets a LinearLayout row act as Checkable by forwarding isChecked, setChecked and toggle to its
 * child with id chk_item, so any code that checks the row reaches that child.
 */
package com.drarofen.notemade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * チェック可能なレイアウトクラス.
 */
public class CheckableLayout extends LinearLayout implements Checkable {

    Checkable checkable;
    int checkableId = R.id.chk_item;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        // The child is looked up again on every call rather than cached. When no such child
        // exists, the row reports unchecked, and setChecked and toggle do nothing.
        checkable = (Checkable) findViewById(checkableId);
        if (checkable == null) return false;
        return checkable.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkable = (Checkable) findViewById(checkableId);
        if (checkable == null) return;
        checkable.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkable = (Checkable) findViewById(checkableId);
        if (checkable == null) return;
        checkable.toggle();
    }
}
