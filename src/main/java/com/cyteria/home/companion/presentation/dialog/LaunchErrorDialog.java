/*
 * A dialog that cannot be cancelled, shown when launch fails, with a retry button and a progress
 * bar. Tapping retry shows the progress bar, disables the button and calls the retry listener. The
 * dialog stays open afterwards: the caller must call hideProgress to enable retrying again, or
 * dismiss the dialog.
 */
package com.cyteria.home.companion.presentation.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.cyteria.home.companion.R;

public class LaunchErrorDialog extends Dialog implements View.OnClickListener {

    private View progressBar;
    private View retryButton;
    private RetryListener retryListener;

    public interface RetryListener {
        void onRetry();
    }

    public LaunchErrorDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so back presses and outside taps leave it open. Retry or
        // a dismiss by the caller are the only ways forward.
        setCancelable(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_launch_error, null);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        retryButton = view.findViewById(R.id.btnRetry);
        retryButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progressBar);
        setContentView(view);
    }

    /**
     * Re-enables retry after a failed attempt. Until this is called, the button stays disabled
     * once a retry has started.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        retryButton.setEnabled(true);
    }

    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRetry) {
            // With no listener set, a tap does nothing: no progress is shown and the button stays
            // enabled.
            if (retryListener != null) {
                // The button is disabled before the listener runs, so repeated taps cannot start
                // overlapping retries.
                showProgress();
                retryListener.onRetry();
            }
        }
    }
}
