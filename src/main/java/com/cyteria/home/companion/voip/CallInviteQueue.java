/*
 * Debounces incoming call invites and forwards at most one from each burst to IncomingCallService.
 * Each enqueueInvite appends to a shared list and restarts a one-second timer, so the dispatch
 * task runs only after a second passes with no new invite. When the task runs, it holds the
 * queue's lock and drops every invite but the newest. It also drops the newest if that one is a
 * cancellation, shows a missed-call notification for the last dropped sender, and starts the
 * service with whatever invite remains.
 */
package com.cyteria.home.companion.voip;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceRepository;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class CallInviteQueue {
    private Context context;
    private Timer timer;
    /**
     * The one task waiting on the timer; each enqueue cancels it and replaces it with a new one.
     */
    private InviteDispatchTask pendingTask;
    /**
     * The list is touched by callers and by the Timer thread, each holding this queue's lock.
     */
    private LinkedList<IncomingCallInvite> invites;

    public CallInviteQueue(Context context) {
        this.context = context;

        // One Timer thread per queue, which runs the dispatch tasks one after another.
        this.timer = new Timer();

        this.invites = new LinkedList<>();
    }

    public synchronized void enqueueInvite(IncomingCallInvite pendingInvite) {
        invites.addLast(pendingInvite);

        Log.i(getClass().getSimpleName(), "Added: " + pendingInvite.getInviteState() + ". Queue size: " + invites.size());

        scheduleDispatch();
    }

    /**
     * Called only from enqueueInvite while the lock is held. Cancelling a task that has already
     * started running does not stop it, so a burst that spans a run can be dispatched in two
     * parts.
     */
    private void scheduleDispatch() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }

        pendingTask = new InviteDispatchTask();

        timer.schedule(pendingTask, 1000);
    }

    private void dispatchInvite(IncomingCallInvite invite) {
        // The action and the extra key must match what IncomingCallService.onStartCommand reads.
        Intent dispatchIntent = new Intent(context, IncomingCallService.class);
        dispatchIntent.setAction("ACTION_HANDLE_INVITE");
        dispatchIntent.putExtra("CALL_INVITE", invite);

        context.startService(dispatchIntent);
    }

    /**
     * Names the missed call after the calling device, as IncomingCallService does, or "Device" when
     * it cannot be looked up. The task listener runs on the main thread, where the lookup is observed.
     */
    private void notifyMissedCall(String from) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DeviceRepository repository = ((CyteriaHomeCompanionApplication) context.getApplicationContext()).getDeviceRepository();
        if (user == null || repository == null) {
            new MissedCallNotifier().showMissedCallNotification(context, "Device");
            return;
        }
        user.getIdToken(false).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().getToken() == null) {
                new MissedCallNotifier().showMissedCallNotification(context, "Device");
                return;
            }
            final LiveData<Result<DeviceInfo>> data = repository.requestDevice(user.getUid(),
                    task.getResult().getToken(), from.replace("client:", ""));
            data.observeForever(new Observer<Result<DeviceInfo>>() {
                @Override
                public void onChanged(Result<DeviceInfo> result) {
                    data.removeObserver(this);
                    boolean named = result != null && result.getValue() != null && result.getValue().getDisplayName() != null;
                    new MissedCallNotifier().showMissedCallNotification(context, named ? result.getValue().getDisplayName() : "Device");
                }
            });
        });
    }

    private class InviteDispatchTask extends TimerTask {
        @Override
        public void run() {
            Log.i(CallInviteQueue.class.getSimpleName(), "Starting handling invites task");

            synchronized (CallInviteQueue.this) {
                dropStaleInvites();

                if (!invites.isEmpty()) {
                    IncomingCallInvite invite = invites.removeFirst();
                    if (invite != null) {
                        Log.i(CallInviteQueue.class.getSimpleName(), "Handling invite. Queue size: " + invites.size());

                        dispatchInvite(invite);
                    }
                }
            }
        }

        private void dropStaleInvites() {
            Log.i(CallInviteQueue.class.getSimpleName(), "Dropping accumulated invites. Queue size: " + invites.size());
            // Example: [pending A, cancel A] loses pending A. The newest is then a cancellation,
            // so it goes too, A is reported missed and nothing is dispatched. [cancel A, pending
            // B] keeps B, reports A and dispatches B. A lone invite skips all of this and is
            // dispatched as is, even a cancellation.
            if (invites.size() > 1) {
                String missedCall = null;
                while (invites.size() > 1) {
                    // Records each removed sender, so after the loop this holds the sender of the
                    // second-newest invite.
                    missedCall = invites.peekFirst().getFrom();
                    invites.removeFirst();
                }
                Log.i(CallInviteQueue.class.getSimpleName(), "last invite state: " + invites.peekFirst().getInviteState());
                if (invites.peekFirst().getInviteState() != 0) {
                    Log.i(CallInviteQueue.class.getSimpleName(), "clearing last invite");

                    missedCall = invites.peekFirst().getFrom();
                    invites.removeFirst();
                }
                // Null only when the sender lookups returned null; then no notification is shown.
                if (missedCall != null) {
                    Log.i(CallInviteQueue.class.getSimpleName(), "notifying missed call due to dropped calls");
                    notifyMissedCall(missedCall);
                }
            }
        }
    }
}
