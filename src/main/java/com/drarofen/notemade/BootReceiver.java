package com.drarofen.notemade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ブートレシーバー
 * Alarms set through AlarmManager are cleared by a reboot. NoteUtils.setNotificationAlarm enables
 * this receiver, and on BOOT_COMPLETED it registers the stored alarms again.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * 受信処理
     *
     * @param context コンテキスト
     * @param intent  受信したインテント
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // 登録済みアラームの登録
            NoteUtils.resettingAlarm(context);
        }
    }
}
