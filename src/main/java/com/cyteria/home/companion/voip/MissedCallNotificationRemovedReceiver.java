/*
 * Clears the stored missed calls on every broadcast it receives, and opens MainActivity when the
 * broadcast's missed-call action extra is "NOTIFICATION_ACTION_START_MAIN".
 */
package com.cyteria.home.companion.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyteria.home.companion.presentation.MainActivity;

public class MissedCallNotificationRemovedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new MissedCallStore(context).saveMissedCalls(null);

        if (intent.getExtras() != null && intent.getExtras().containsKey("com.cyteria.home.companion.missed_call_notification_action") &&
                "NOTIFICATION_ACTION_START_MAIN".equals(intent.getExtras().getString("com.cyteria.home.companion.missed_call_notification_action"))) {
            Intent openActivityIntent = new Intent(context, MainActivity.class);
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses
            // an instance already on top.
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(openActivityIntent);
        }
    }
}
