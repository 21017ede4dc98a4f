/*
 * Dialog shown after a call ends, offering feedback or close. Any button click dismisses it first,
 * and then the listener, if one is set, gets the callback that matches the button's id. It cannot
 * be cancelled, so a button is the only way out.
 */
package com.cyteria.home.companion.presentation.calls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.cyteria.home.companion.R;

/**
 * Shown when a call has ended. Feedback reports onFeedbackRequested; close reports
 * onCallEndedDismissed. Either button closes the dialog.
 */
public class CallEndedDialog extends Dialog implements View.OnClickListener {

    private CallEndedDialogListener listener;

    public interface CallEndedDialogListener {
        void onFeedbackRequested();

        void onCallEndedDismissed();
    }

    public CallEndedDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the two buttons close it, so exactly one callback runs.
        setCancelable(false);
        // The window may be null; a transparent background lets the inflated layout draw its own
        // shape.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_call_ended, null);
        view.findViewById(R.id.btnFeedback).setOnClickListener(this);
        view.findViewById(R.id.btnClose).setOnClickListener(this);
        setContentView(view);
    }

    public void setListener(CallEndedDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissing before the callback means whatever the listener opens finds this dialog
        // closed; without a listener the click only closes it.
        dismiss();
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.btnFeedback) {
            listener.onFeedbackRequested();
        } else if (v.getId() == R.id.btnClose) {
            listener.onCallEndedDismissed();
        }
    }
}
