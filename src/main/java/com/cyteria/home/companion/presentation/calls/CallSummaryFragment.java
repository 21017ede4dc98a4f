/*
 * Runs the post-call screen, where the user picks a reason for the call and sends it as the
 * resolution of the last fall event. onActivityCreated gets a fragment-scoped CallViewModel from
 * the application's factory. It fills the title, device id and call id from the arguments and
 * observes the view model's resolution result. Pressing OK hides the button, disables the options
 * and sends a ResolutionUpdate. Each saved result the view model emits opens a confirmation dialog
 * whose button finishes the host IncomingCallActivity; a failed one shows an error and the form
 * again. The dialog is dismissed on pause and reopened on resume if a saved result is already held.
 */
package com.cyteria.home.companion.presentation.calls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

import java.util.Locale;

public class CallSummaryFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, Observer {
    /**
     * Assigned in onActivityCreated, so it is null before then; onResume checks for that.
     */
    private CallViewModel viewModel;

    private RadioGroup reasonGroup;
    private EditText otherText;
    private View okButton;
    private View progressView;
    /**
     * The dialog currently shown, or null; it is replaced each time it is shown and cleared when
     * dismissed.
     */
    private EmailSentDialog feedbackDialog;
    private View otherButton;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any selection enables OK, and nothing in this class disables it again.
        okButton.setEnabled(true);
        // The free-text field is shown only for the other option, and it takes focus so the user
        // can type at once.
        if (checkedId == R.id.btnOther) {
            otherText.setVisibility(View.VISIBLE);
            otherText.requestFocus();
        } else {
            otherText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The other-option button also sends its clicks here, but only the OK button acts.
        if (v.getId() == R.id.ok_btn) {
            String reason;
            // For the other option the reason is whatever was typed, which may be empty; otherwise
            // it is the label shown on the checked radio button.
            if (reasonGroup.getCheckedRadioButtonId() == R.id.btnOther) {
                reason = otherText.getText().toString();
            } else {
                RadioButton rbtn = reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
                reason = rbtn.getText().toString();
            }
            submitReply(reason);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view references cached here are used in onActivityCreated, which the fragment
        // lifecycle runs after this method.
        View root = inflater.inflate(R.layout.fragment_call_ended, container, false);
        okButton = root.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);
        reasonGroup = root.findViewById(R.id.radio_group);
        progressView = root.findViewById(R.id.progressBar);
        otherButton = root.findViewById(R.id.btnOther);
        otherButton.setOnClickListener(this);
        otherText = root.findViewById(R.id.otherText);

        return root;
    }

    private void submitReply(String reply) {
        String deviceId = viewModel.getDeviceId();
        sendResolution(viewModel.getCallSid(), deviceId, reply);
    }

    private void setEndedTitle(long duration) {
        // The cast means this fragment works only when hosted by IncomingCallActivity.
        IncomingCallActivity ica = (IncomingCallActivity) getActivity();
        ica.setActionBarTitle("Call Ended " + formatDuration(duration));
    }
    private void onFeedbackConfirmed(View v) {
        // The dialog can outlive the fragment's attachment, so nothing happens once there is no
        // activity.
        if (getActivity() != null) {
            closeSummary();
        }
    }
    /**
     * callSid and deviceId come from the view model, which was filled from the arguments. The
     * button is hidden and the options disabled so the same reason cannot be sent twice while a
     * reply is pending; closeSummary restores them. The reply arrives later through the observed
     * resolution LiveData.
     */
    private void sendResolution(String callSid, String deviceId, String resolution) {
        Log.i(CallSummaryFragment.class.getSimpleName(), "updateLastFallEventResolution deviceID " + deviceId);

        okButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        setOptionsEnabled(false);

        com.cyteria.home.companion.net.DeviceInfo update = new com.cyteria.home.companion.net.DeviceInfo(deviceId, resolution);
        viewModel.updateLastFallEventResolution(deviceId, callSid, update);
    }

    private void setOptionsEnabled(boolean enabled) {
        if(reasonGroup != null) {
            // Every direct child of the group, that is each radio button, is toggled; the null
            // check covers calls before the view exists.
            for (int i = 0; i < reasonGroup.getChildCount(); i++) {
                reasonGroup.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    /**
     * Takes milliseconds and drops any remainder under a second. Example: 3,725,000 ms is 3725 s,
     * so sec 5, minutes 2, hour 1, giving "01:02:05". 125,000 ms gives "02:05", because the hour
     * is left out when it is zero.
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
    
    private void showFeedbackDialog() {
        // Any earlier dialog is closed first, so repeated results or a resume do not stack two
        // dialogs.
        dismissFeedbackDialog();

        feedbackDialog = new EmailSentDialog(getActivity());
        feedbackDialog.setTitleText(getString(R.string.feedback_sent));
        feedbackDialog.setMessageText(getString(R.string.feedback_sent_msg));
        feedbackDialog.setOnOkClickListener(v -> onFeedbackConfirmed(v));
        feedbackDialog.show();
    }
    
    private void dismissFeedbackDialog() {
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so it never keeps an old
        // dialog.
        feedbackDialog = null;
    }

    private void closeSummary() {
        // Undoes what sendResolution hid or disabled, then finishes the host through closeCall.
        progressView.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        setOptionsEnabled(true);
        if (getActivity() != null) {
            ((IncomingCallActivity) getActivity()).closeCall();
        }
    }

    /**
     * A saved resolution leads to the dialog; a failed one brings the form back with an error, so
     * the reason can be sent again.
     */
    public void onFallEventUpdated(Result<FallEvent> fallEventResult) {
        if (fallEventResult.getError() != null) {
            progressView.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            setOptionsEnabled(true);
            ErrorDialog errorDialog = new ErrorDialog(getActivity());
            errorDialog.setTitleText(getString(R.string.error));
            errorDialog.setMessageText(getString(R.string.error_occurred));
            errorDialog.show();
            return;
        }
        showFeedbackDialog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CyteriaHomeCompanionApplication app = ((CyteriaHomeCompanionApplication) getActivity().getApplication());
        ViewModelProvider.Factory factory = app.getCallsPresenter();
        // Scoped to this fragment, so this view model is separate from the TokenViewModel that the
        // activity holds.
        viewModel = ViewModelProviders.of(this, factory).get(CallViewModel.class);
        reasonGroup.setOnCheckedChangeListener(this);
        // These keys match those written by IncomingCallActivity.showCallSummary; without
        // arguments the title and ids are left as they were.
        if (getArgs() != null) {
            long callDuration = getArgs().getLong("CALL_DURATION");
            setEndedTitle(callDuration);
            String deviceId = getArgs().getString("DEVICE_ID");
            viewModel.setDeviceId(deviceId);
            String callId = getArgs().getString("CALL_ID");
            viewModel.setCallSid(callId);
        }
        // Tied to the view lifecycle, so observation stops when the fragment's view is destroyed.
        viewModel.getResults().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onChanged(Object o) {
        // The unchecked cast assumes the resolution LiveData holds Result<FallEvent> values.
        onFallEventUpdated((Result<FallEvent>) o);
    }

    @Override
    public void onPause() {
        // Closed on pause so its window does not outlast the visible screen; onResume shows it
        // again when needed.
        dismissFeedbackDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A saved result that is already stored, for example after returning from the background,
        // brings the dialog back.
        if (viewModel != null && viewModel.getResults().getValue() != null
                && viewModel.getResults().getValue().getError() == null) {
            showFeedbackDialog();
        }
    }
}
