/*
 * Shows one fall event (its status, start time, stored feedback and call duration) and lets the
 * user pick a reason and report it. The FallHistoryViewModel comes from the application's history
 * factory and receives the user, device and event from the fragment arguments. OK stays disabled
 * until a reason is checked. Submitting sets the new resolution on a copy of the event and sends
 * it, and the result arrives through this fragment's own onChanged. A successful or unchanged
 * report shows the sent view and leaves the screen after three seconds; a failure shows an error
 * dialog.
 */
package com.cyteria.home.companion.presentation.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FallHistoryDetailsFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, Observer{

    private TextView statusText;
    private TextView startTimeText;
    private TextView feedbackText;
    private TextView durationText;
    private View okButton;
    private View otherButton;
    private RadioGroup reasonGroup;
    private FallHistoryViewModel controller;
    private View progressBar;
    private View reportSentView;
    private View reportView;
    private EditText otherText;

    private int reasonToId(String reason) {
        // Maps a stored resolution back to its radio button, ignoring case. Each of the first two
        // buttons accepts two string resources, any other non-null text selects Other, and null
        // gives -1.
        int id = -1;
        if (getString(R.string.device_report_op1).equalsIgnoreCase(reason) ||
                getString(R.string.report_op_2).equalsIgnoreCase(reason)) {
            id = R.id.btnFallOccurred;
        }
        else if (getString(R.string.device_report_op2).equalsIgnoreCase(reason) ||
                getString(R.string.report_op_1).equalsIgnoreCase(reason)) {
            id = R.id.btnGotUp;
        }
        else if (getString(R.string.report_op_3).equalsIgnoreCase(reason)) {
            id = R.id.btnToilet;
        }
        else if (getString(R.string.report_op_4).equalsIgnoreCase(reason)) {
            id = R.id.btnPet;
        }
        else if (reason != null) {
            id = R.id.btnOther;
        }
        return id;
    }

    private String formatDuration(int seconds) {
        int minutes = seconds / 60;
        int secondsLeft = seconds % 60;
        // Minutes are not capped: 125 gives 02:05 and 3725 gives 62:05. The English locale keeps
        // the digits ASCII.
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, secondsLeft);
    }

    private void postShowReportSent() {
        reportSentView.post(() -> showReportSent());
    }

    private String formatTime(FallEvent event) {
        Date date = new Date(event.getTimestamp());
        // The timestamp is taken as epoch milliseconds and shown in local time on a 12-hour clock,
        // for example 3:07 PM.
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
        return formatter.format(date);
    }

    private void closeAfterDelay() {
        postShowReportSent();
        // The back press runs 3000 ms later, and only if the fragment still has an activity then.
        reportSentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }, 3000);
    }

    private void submitReport(String reason) {
        // The button is disabled first so a second tap cannot send the report again while the
        // request is pending. With no current event it stays disabled and nothing is sent.
        okButton.setEnabled(false);
        FallEvent event = controller.getCurrentEvent();
        if (event != null) {
            // A reason equal to the stored one, ignoring case, sends nothing and just closes the
            // screen. Otherwise the new resolution is set on a copy, not on the model's current
            // event.
            if (!reason.equalsIgnoreCase(event.getResolution())) {
                event = event.copy();
                event.setResolution(reason);
                progressBar.setVisibility(View.VISIBLE);
                controller.reportEvent(event);
            }
            else {
                closeAfterDelay();
            }
        }
    }

    private void showReportSent() {
        reportView.setVisibility(View.GONE);
        reportSentView.setVisibility(View.VISIBLE);
    }

    /**
     * A failed report keeps the screen open with an error, so the reason can be sent again.
     */
    public void onReportSubmitted(Result<FallEvent> result) {
        if (result.getError() != null) {
            progressBar.setVisibility(View.GONE);
            okButton.setEnabled(true);
            ErrorDialog errorDialog = new ErrorDialog(getActivity());
            errorDialog.setTitleText(getString(R.string.error));
            errorDialog.setMessageText(getString(R.string.error_occurred));
            errorDialog.show();
            return;
        }
        closeAfterDelay();
    }

    public void showEvent(FallEvent event) {
        statusText.setText(event.getStatus());
        startTimeText.setText(formatTime(event));
        if (event.getResolution() != null) {
            feedbackText.setEnabled(true);
            feedbackText.setText(event.getResolution());
        }
        else {
            feedbackText.setEnabled(false);
            feedbackText.setText(getString(R.string.no_feedback));
        }
        durationText.setText(formatDuration(event.getCallDuration()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The button stays disabled until onCheckedChanged runs.
        okButton.setEnabled(false);
        okButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
        controller = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication)(getActivity().getApplication())).getHistoryController()).get(FallHistoryViewModel.class);
        if (getArgs() != null) {
            progressBar.setVisibility(View.VISIBLE);
            reasonGroup.setEnabled(false);
            if (getArgs().containsKey("extra_user")) {
                UserSession user = (UserSession) getArgs().getSerializable("extra_user");
                controller.setUser(user);
            }
            if (getArgs().containsKey("extra_device")) {
                Room device = (Room) getArgs().getSerializable("extra_device");
                controller.setDevice(device);
            }
            if (getArgs().containsKey("fall_event_key")) {
                FallEvent event = (FallEvent) getArgs().get("fall_event_key");
                controller.setFallEvent(event);
                // The stored reason is checked before the listener is attached at the end of this
                // method, so restoring it neither enables OK nor opens the Other field.
                if (event != null && event.getResolution() != null) {
                    int reasonId = reasonToId(event.getResolution());
                    if (reasonId != -1) {
                        reasonGroup.check(reasonId);
                    }
                }
                showEvent(event);
                // The fragment itself is the observer, and its onChanged casts each value to the
                // report result.
                controller.getReportResult().observe(this, this);
            }
        }
        controller.getDeviceInfo().observe(getViewLifecycleOwner(), new Observer<Result<DeviceInfo>>() {
            private void hideProgress() {
                progressBar.setVisibility(View.GONE);
            }
            public void onDeviceInfoResult(Result<DeviceInfo> result) {
                progressBar.post(() -> hideProgress());
                // A non-null device info attaches the checked-change listener again. Either way,
                // the progress bar is hidden on the next frame.
                if(result.getValue() != null) {
                    reasonGroup.setOnCheckedChangeListener(FallHistoryDetailsFragment.this);
                }
            }
            @Override
            public void onChanged(Result<DeviceInfo> result) {
                onDeviceInfoResult(result);
            }
        });
        reasonGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onChanged(Object o) {
        // Only the report-result LiveData is observed through this raw Observer, so the cast
        // matches what it emits.
        onReportSubmitted((Result<FallEvent>)o);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        okButton.setEnabled(true);
        if (checkedId == R.id.btnOther) {
            otherText.setVisibility(View.VISIBLE);
            otherText.requestFocus();
        }
        else {
            otherText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The Other radio button also sends its clicks here, but only the OK button acts.
        if(view.getId() == R.id.ok_btn) {
            String reason;
            if (reasonGroup.getCheckedRadioButtonId() == R.id.btnOther) {
                // Other sends the typed text as it stands. Any other choice sends the checked
                // button's label; OK is enabled only after a check or a failed report, so a button
                // is checked here.
                reason = otherText.getText().toString();
            } else {
                RadioButton radioButton = (RadioButton) reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
                reason = radioButton.getText().toString();
            }
            submitReport(reason);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view references stored below stay valid only until the fragment's view is destroyed.
        View view = inflater.inflate(R.layout.fragment_fall_event_history_item, container, false);
        statusText = view.findViewById(R.id.tvCallLogEntryStatus);
        startTimeText = view.findViewById(R.id.tvCallLogEntryStartTime);
        feedbackText = view.findViewById(R.id.tvCallLogEntryUserFeedback);
        durationText = view.findViewById(R.id.tvCallLogEntryCallDuration);
        okButton = view.findViewById(R.id.ok_btn);
        otherButton = view.findViewById(R.id.btnOther);
        reasonGroup = view.findViewById(R.id.radio_group);
        progressBar = view.findViewById(R.id.progressBar);
        reportSentView = view.findViewById(R.id.report_sent_view);
        reportView = view.findViewById(R.id.report_view);
        otherText = view.findViewById(R.id.otherText);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            FallEvent event = controller.getCurrentEvent();
            if(event != null) {
                // The action bar title is the event time as EventTimeFormatter renders it. The
                // casts require the host to be both a MainActivity and a BaseActivity.
                EventTimeFormatter prettyTime = new EventTimeFormatter();

                String prettyTimeString = prettyTime.format((event.getTimestamp()));
                ((MainActivity)getActivity()).setActionBarTitle(prettyTimeString);
                ((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
