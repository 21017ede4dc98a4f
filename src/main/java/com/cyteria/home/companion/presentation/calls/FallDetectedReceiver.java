/*
 * Answers any broadcast it receives by opening IncomingCallActivity in a new task, because a
 * receiver's context is not an activity. The intent carries no extras, so the activity reads state
 * -1 and finishes unless it already shows a fragment.
 */
package com.cyteria.home.companion.presentation.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FallDetectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(FallDetectedReceiver.class.getSimpleName(), "onReceive");
        Intent startIntent = new Intent(context, IncomingCallActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
