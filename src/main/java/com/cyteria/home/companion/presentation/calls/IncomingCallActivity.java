/*
 * Each launch or new intent goes through routeCall, which copies the call state, start time, ids,
 * error, test flag and user out of the intent extras. An error, or state -1 with nothing on
 * screen, finishes the activity. State -1 otherwise shows the ended dialog, and states 0 and 1
 * show IncomingCallFragment. The call service is bound the first time it is needed, and
 * resumeCallState runs again once the binder arrives; fragments reach that binder through
 * getCallService. Dismissing the ended dialog waits for device info from TokenViewModel, then
 * replaces the content with CallSummaryFragment, whose confirmation finishes the activity.
 */
package com.cyteria.home.companion.presentation.calls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.auth.FirebaseUser;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.model.LabeledValue;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.voip.IncomingCallService;

/**
 * Handle call and showing relevant fragments to alert user of incoming call, to user interface during a call
 * and to display call details and ask for resolution.
 *
 * This activity hosts the above fragments.
 */
public class IncomingCallActivity extends BaseActivity implements ServiceConnection {

    private AnalyticsTracker analytics;

    /**
     * Null until onServiceConnected and again after a disconnect.
     */
    private IncomingCallService.IncomingCallBinder serviceBinder;
    /**
     * Set as soon as bindService is requested, so onDestroy unbinds only when a bind was made.
     */
    private boolean isBound;
    /**
     * Read from EXTRA_STATE: -1 when absent. resumeCallState handles -1, 0 and 1, and does nothing
     * for any other value.
     */
    private int callState;
    /**
     * Replaced on every intent, so a new intent without an error clears an earlier one.
     */
    private LabeledValue callError;
    private long callStart;
    private String callId;
    private String deviceId;
    private boolean isTestCall;
    private TokenViewModel viewModel;

    private CallEndedDialog endedDialog;
    private EmailSentDialog feedbackDialog;

    /**
     * Freezes the call screen's clock before showing the dialog. Feedback leads to the sent dialog
     * and then closeCall. Dismissal leads to loading the device and then the summary with the same
     * duration.
     */
    private void showEndedDialog(long duration) {
        dismissDialogs();
        Fragment topFragment = fetchTopFragment();
        if (topFragment instanceof IncomingCallFragment) {
            ((IncomingCallFragment) topFragment).stopTimer();
        }
        endedDialog = new CallEndedDialog(this);
        endedDialog.setListener(new CallEndedDialog.CallEndedDialogListener() {
            @Override
            public void onFeedbackRequested() {
                feedbackDialog = new EmailSentDialog(IncomingCallActivity.this);
                feedbackDialog.setTitleText(getString(R.string.feedback_sent));
                feedbackDialog.setMessageText(getString(R.string.feedback_sent_msg));
                feedbackDialog.setOnOkClickListener(v -> onFeedbackConfirmed(v));
                feedbackDialog.show();
            }

            private void onFeedbackConfirmed(View v) {
                closeCall();
            }

            @Override
            public void onCallEndedDismissed() {
                waitForDeviceThenSummary(duration);
            }
        });
        endedDialog.show();
    }

    /**
     * Clears the whole back stack so back from the summary cannot return to the call screen. The
     * call id comes from the field, not from a parameter.
     */
    private void showCallSummary(String deviceName, String deviceId, long duration) {
        getSupportActionBar().setTitle("Call Ended");
        getSupportActionBar().show();
        Bundle args = new Bundle();
        // The same lock-screen and screen-on flags as the call screen, so the summary also appears
        // over the keyguard.
        setCallWindowFlags();

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        args.putLong("CALL_DURATION", duration);
        args.putString("DEVICE_NAME", deviceName);
        args.putString("DEVICE_ID", deviceId);
        args.putString("CALL_ID", callId);
        args.putSerializable("ERROR", callError);
        replaceFragmentContent(CallSummaryFragment.class, args);
    }

    /**
     * Inside run, deviceId is the loaded device's id and hides the field of the same name. The
     * observer removes itself on the first value, so only one summary is shown even if the device
     * LiveData emits again. Without data, the name falls back to "Device" and the id to null.
     */
    private void waitForDeviceThenSummary(long duration) {
        viewModel.getResults().observe(this, new Observer<Result<DeviceInfo>>() {
            @Override
            public void onChanged(Result<DeviceInfo> deviceResult) {
                viewModel.getResults().removeObserver(this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String deviceName = "Device";
                        String deviceId = null;
                        if (deviceResult != null && deviceResult.getValue() != null) {
                            deviceName = deviceResult.getValue().getDisplayName();
                            deviceId = deviceResult.getValue().getDeviceId();
                        }
                        showCallSummary(deviceName, deviceId, duration);
                    }
                });
            }
        });
        viewModel.loadDevice(deviceId);
    }

    private void routeCall() {
        // The view model must already exist, because reading the extras passes the user to it.
        readIntentExtras();

        // && binds tighter than ||, so this finishes when there is any error, or when the state is
        // -1 and no fragment is showing.
        if (callState == -1 && fetchTopFragment() == null || callError != null) {
            finish();
            return;
        }
        // State -1 never needs the service. Otherwise resumeCallState runs at once if a binder is
        // held, or else from onServiceConnected after the bind.
        if (callState == -1 || serviceBinder != null) {
            resumeCallState();
        } else {
            Intent service = new Intent(this, IncomingCallService.class);
            bindService(service, this, Context.BIND_IMPORTANT);
            isBound = true;
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            callState = intent.getIntExtra("EXTRA_STATE", -1);
            // A missing extra reads as 0 and overwrites the stored start; only a negative value
            // keeps the previous one. Example: a new intent without CALL_START resets callStart to
            // 0, so a later -1 state closes instead of showing the ended dialog.
            if (intent.getLongExtra("CALL_START", 0) >= 0) {
                callStart = intent.getLongExtra("CALL_START", 0);
            }
            // The call id and device id keep their previous values when a new intent lacks them.
            if (intent.getStringExtra("CALL_ID") != null) {
                callId = intent.getStringExtra("CALL_ID");
            }
            callError = (LabeledValue) intent.getSerializableExtra("ERROR");
            if (intent.getStringExtra("DEVICE_ID") != null) {
                deviceId = intent.getStringExtra("DEVICE_ID");
            }
            isTestCall = intent.getBooleanExtra("TEST_CALL", false);
            if (intent.getParcelableExtra("USER") != null) {
                viewModel.setUser((FirebaseUser) intent.getParcelableExtra("USER"));
            }
        }
    }

    private void resumeCallState() {
        switch (callState) {
            case -1:
                // The duration is the time elapsed since the start. Example: a call that started
                // 65,000 ms ago shows 01:05 on the summary title. Test calls, or calls with an
                // unknown start, just close.
                if (callStart > 0 && !isTestCall) {
                    showEndedDialog(System.currentTimeMillis() - callStart);
                } else {
                    closeCall();
                }
                break;
            case 0:
                //intentionally falling through
            case 1:
                // Hardware volume keys then adjust the call volume rather than the media volume.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                showCallScreen();
                break;
        }
    }

    private void setCallWindowFlags() {
        // Lets the call screen appear over the lock screen, dismiss the keyguard, wake the display
        // and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively from the first entry empties the whole back stack.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void dismissDialogs() {
        // Only endedDialog is cleared to null; feedbackDialog keeps its reference after dismissal.
        if (endedDialog != null && endedDialog.isShowing()) {
            endedDialog.dismiss();
        }
        endedDialog = null;
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
    }

    public void showCallScreen() {
        dismissDialogs();
        setCallWindowFlags();
        // An existing call fragment is updated in place, so its views stay as they are. Otherwise
        // the stack is cleared and a new fragment receives the state, start, call id and device id
        // as arguments.
        Fragment topFragment = fetchTopFragment();
        if (topFragment != null & topFragment instanceof IncomingCallFragment) {
            ((IncomingCallFragment) topFragment).updateCallState(callState, callStart);
        } else {
            popBackStack();
            Bundle args = new Bundle();
            args.putInt("EXTRA_STATE", callState);
            args.putLong("CALL_START", callStart);
            args.putString("CALL_ID", callId);
            args.putString("DEVICE_ID", deviceId);
            replaceFragmentContent(IncomingCallFragment.class, true, true, args, "", "");
        }
    }

    /**
     * Used by CallSummaryFragment to show the formatted call duration.
     */
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public <T extends BaseFragment> T addFragmentContent(Class<T> fragmentClass, BaseFragment callingFragment, boolean allowBackStack, Bundle params, String enterAnimation, String exitAnimation) {
        // Logs each fragment class as a screen before adding it; replaceFragmentContent does the
        // same below.
        analytics.logScreen(this, fragmentClass.getSimpleName());
        return super.addFragmentContent(fragmentClass, callingFragment, allowBackStack, params, enterAnimation, exitAnimation);
    }

    /**
     * Reached from the summary confirmation, from the feedback dialog, and from resumeCallState
     * when there is nothing to summarise.
     */
    public void closeCall() {
        finish();
    }

    /**
     * May return null before the service connects or after it disconnects.
     */
    public IncomingCallService.IncomingCallBinder getCallService() {
        return serviceBinder;
    }


    ////// Activity lifecycle methods
    @Override
    protected int getContentFrameId() {
        return R.id.contentIncomingCall;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_incoming_call;
    }

    @Override
    public void onBackPressed() {
        // The top fragment may consume back, and IncomingCallFragment always does. Otherwise back
        // pops only when more than one entry is stacked, and finishes the activity on the last
        // one. The action bar is hidden in every case.
        Fragment current = fetchTopFragment();
        if (current == null || !BaseFragment.class.isAssignableFrom(current.getClass()) || !((BaseFragment) current).onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().hide();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Created with the application's factory before routing; fragments later fetch this same
        // activity-scoped instance.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getApplication()).getTokenViewModelFactory()).get(TokenViewModel.class);
        analytics = viewModel.getAnalytics();
        routeCall();
    }

    @Override
    public void onDestroy() {
        // Unbinding is guarded by the flag, and failures are only printed so onDestroy always
        // reaches super.
        try {
            if (isBound) {
                unbindService(this);
                isBound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes readIntentExtras see the new extras, so one activity instance follows
        // later events of the call.
        setIntent(intent);
        routeCall();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> fragmentClass, Fragment callingFragment, boolean allowBackStack, boolean removePrevious, Bundle params, String enterAnimation, String exitAnimation) {
        analytics.logScreen(this, fragmentClass.getSimpleName());
        return super.replaceFragmentContent(fragmentClass, callingFragment, allowBackStack, removePrevious, params, enterAnimation, exitAnimation);
    }


    ////// ServiceConnection methods
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceBinder = (IncomingCallService.IncomingCallBinder) service;
        // Completes the routing that was deferred until the binder was available.
        resumeCallState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Fragments then get null from getCallService.
        serviceBinder = null;
    }
}
