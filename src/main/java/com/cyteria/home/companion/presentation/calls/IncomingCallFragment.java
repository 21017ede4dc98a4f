/*
 * Shows the incoming-call and in-call controls and passes each user action to the call service
 * binder held by the host IncomingCallActivity. State 0 shows accept and decline. State 1 shows
 * hold, mute and speaker toggles with a running duration, and centres the hang-up button. The host
 * calls updateCallState when the state changes and stopTimer when the call ends. A start time
 * above zero starts a one-second Timer whose task posts the elapsed time to the main thread
 * through a Handler. The title comes from the device loaded by the activity-scoped TokenViewModel.
 */
package com.cyteria.home.companion.presentation.calls;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.voip.IncomingCallService;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallFragment extends BaseFragment implements View.OnClickListener {

    private View acceptButton;
    private View hangUpButton;
    private View hangUpText;
    private View holdButton;
    private View incomingLayout;
    private View muteButton;
    private View onCallLayout;
    private View speakerButton;
    private TextView durationText;
    private TextView stateText;
    private TextView titleText;
    /**
     * Epoch milliseconds of the call start; 0 means unknown, and the clock then shows 00:00.
     */
    private long callStartTime;
    /**
     * The hang-up button's resting x, captured after the first layout so that state 0 can slide it
     * back; 0 until then.
     */
    private float hangUpX;
    /**
     * Created in onCreateView on the main thread, so its posts run on the main looper; the timer
     * task does nothing while it is null.
     */
    private Handler handler;
    private Timer timer;
    private CallTimerTask tickTask;
    private String deviceId;

    /**
     * Same conversion as in the summary screen. Example: 59,999 ms gives 59 s and 0 min, so
     * "00:59".
     */
    private String formatDuration(long duration) {
        long sec = (duration / 1000) % 60;
        long minutes = ((duration / 1000) / 60) % 60;
        long hour = ((duration / 1000) / 60) / 60;
        String res;
        if (hour > 0) {
            res = String.format(Locale.getDefault(), "%02d", hour) + ":" + String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", sec);
        } else {
            res = String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", sec);
        }
        return res;
    }

    private IncomingCallService.IncomingCallBinder getCallService() {
        return ((IncomingCallActivity) getActivity()).getCallService();
    }

    private void hangUp() {
        // The clock is stopped before the service is asked to hang up, so no tick follows the
        // hang-up.
        stopTimer();
        getCallService().endOrRejectCall();
    }

    public void startTimer() {
        // First tick after one second, then every second. The timer runs its task on its own
        // thread. A clock already running is stopped first, so only one ever ticks.
        stopTimer();
        timer = new Timer();
        tickTask = new CallTimerTask();
        timer.schedule(tickTask, 1000, 1000);
    }

    public void updateCallState(int state, long startTime) {
        switch (state) {
            // State 0 resets the duration to 00:00 and slides the hang-up button back, but only
            // once its position has been captured.
            case 0:
                incomingLayout.setVisibility(View.VISIBLE);
                onCallLayout.setVisibility(View.GONE);
                durationText.setText(formatDuration(0));
                durationText.setVisibility(View.GONE);
                acceptButton.setVisibility(View.VISIBLE);
                hangUpText.setVisibility(View.VISIBLE);
                if(hangUpX > 0) {
                    hangUpButton.animate().x(hangUpX);
                }
                break;
            case 1:
                incomingLayout.setVisibility(View.GONE);
                onCallLayout.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.GONE);
                hangUpText.setVisibility(View.GONE);
                // Posted so the widths are measured before centring. Example: a 1080 px view and a
                // 200 px button give x = 540 - 100 = 440.
                acceptButton.post(new Runnable() {
                    public void run() {
                        hangUpButton.animate().x(getView().getWidth() / 2f - hangUpButton.getWidth() / 2f);
                    }
                });
                break;
        }

        // A start of 0 or less leaves the timer off, so the displayed duration is not updated.
        if (startTime > 0) {
            callStartTime = startTime;
            startTimer();
        }
    }

    public void stopTimer() {
        // Cancelling drops pending ticks, and clearing the field makes repeat calls do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        // The call screen runs without the action bar.
        if (actionBar != null) {
            actionBar.hide();
        }

        // The arguments come from IncomingCallActivity.showCallScreen; missing values read as 0,
        // so the state defaults to incoming and no timer starts.
        if (getArgs() != null) {
            int state = getArgs().getInt("EXTRA_STATE");
            long startTime = getArgs().getLong("CALL_START");
            deviceId = getArgs().getString("DEVICE_ID");
            updateCallState(state, startTime);
        }
        // No factory is passed; this fetches the instance the activity already created with its
        // factory in onCreate, so both share the same device data.
        TokenViewModel model = ViewModelProviders.of(getActivity()).get(TokenViewModel.class);
        model.getResults().observe(getViewLifecycleOwner(), new Observer<Result<DeviceInfo>>() {
            @Override
            public void onChanged(Result<DeviceInfo> deviceResult) {
                // The title changes only when a name is present; otherwise the layout's text
                // stays.
                if(deviceResult != null && deviceResult.getValue() != null && deviceResult.getValue().getDisplayName() != null) {
                    titleText.setText(deviceResult.getValue().getDisplayName());
                }
            }
        });
        model.loadDevice(deviceId);
    }

    /**
     * Always consumes back, so the user cannot leave the call screen with back; the activity then
     * only hides the action bar.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAccept:
                // Switches to the in-call layout at once rather than waiting for updateCallState.
                // The view is already laid out, so the widths are valid without posting.
                incomingLayout.setVisibility(View.GONE);
                onCallLayout.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.GONE);
                hangUpText.setVisibility(View.GONE);
                hangUpButton.animate().x(getView().getWidth() / 2f - hangUpButton.getWidth() / 2f);
                getCallService().acceptCall();
                break;
            case R.id.btnHangUp:
                hangUp();
                break;
            case R.id.btnHoldCall:
                // The view's activated flag is the toggle state. Example: off becomes on, "on
                // hold" is shown, and setOnHold(true) is sent; mute and speaker work the same way.
                holdButton.setActivated(!holdButton.isActivated());
                if (holdButton.isActivated()) {
                    stateText.setText(R.string.call_on_hold);
                    stateText.setVisibility(View.VISIBLE);
                } else {
                    stateText.setVisibility(View.GONE);
                }
                getCallService().setOnHold(holdButton.isActivated());
                break;
            case R.id.btnMute:
                muteButton.setActivated(!muteButton.isActivated());
                getCallService().setMutedState(muteButton.isActivated());
                break;
            case R.id.btnSpeaker:
                speakerButton.setActivated(!speakerButton.isActivated());
                getCallService().setSpeaker(speakerButton.isActivated());
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_incoming_call, container, false);
        incomingLayout = root.findViewById(R.id.layoutIncomingCall);
        acceptButton = root.findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(this);
        onCallLayout = root.findViewById(R.id.layoutOnCall);
        hangUpButton = root.findViewById(R.id.btnHangUp);
        hangUpButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so hangUpX records only the button's original
                // position and not the later centred one.
                hangUpButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                hangUpX = hangUpButton.getX();
            }
        });
        hangUpButton.setOnClickListener(this);
        hangUpText = root.findViewById(R.id.btnHangUpText);
        holdButton = root.findViewById(R.id.btnHoldCall);
        holdButton.setOnClickListener(this);
        muteButton = root.findViewById(R.id.btnMute);
        muteButton.setOnClickListener(this);
        speakerButton = root.findViewById(R.id.btnSpeaker);
        speakerButton.setOnClickListener(this);
        durationText = root.findViewById(R.id.tvCallDuration);
        stateText = root.findViewById(R.id.tvCallSate);
        titleText = root.findViewById(R.id.tvTitle);
        handler = new Handler();

        return root;
    }


    /**
     * Runs on the Timer thread and only posts to the handler, because views must be touched on the
     * main thread. The duration is recomputed from the wall clock on each tick, so late ticks do
     * not add drift. The text is set only while the fragment is resumed.
     */
    private class CallTimerTask extends TimerTask {
        @Override
        public void run() {
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        String dateMessage = "";
                        long duration = 0;
                        if (callStartTime > 0) {
                            duration = System.currentTimeMillis() - callStartTime;
                        }
                        dateMessage = formatDuration(duration);
                        if (isResumed()) {
                            durationText.setText(dateMessage);
                        }
                    }
                });
            }
        }
    }
}
