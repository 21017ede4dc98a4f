/*
 * A title-less dialog that cannot be cancelled, offering send and later buttons and reporting the
 * chosen one to an optional EmailUnverifiedListener. A tap disables both buttons before the
 * callback runs, so further taps do nothing until enableButtons is called. onClick never dismisses
 * the dialog.
 */
package com.cyteria.home.companion.presentation.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.cyteria.home.companion.R;

public class EmailUnverifiedDialog extends Dialog implements View.OnClickListener {
    private final View sendButton;
    private final View laterButton;
    private EmailUnverifiedListener listener;

    public EmailUnverifiedDialog(@NonNull final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The null check guards the window lookup. The transparent background leaves only the
        // inflated layout drawn.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back presses and outside touches do not close the dialog.
        setCancelable(false);

        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_email_unverified, null);

        setContentView(rootView);

        sendButton = rootView.findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        laterButton = rootView.findViewById(R.id.later);
        laterButton.setOnClickListener(this);
    }

    /**
     * Turns both buttons back on after onClick disabled them. Nothing in this class calls it, so
     * the caller decides when another choice is allowed.
     */
    public void enableButtons() {
        sendButton.setEnabled(true);
        laterButton.setEnabled(true);
    }

    public void setListener(final EmailUnverifiedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.later:
                sendButton.setEnabled(false);
                laterButton.setEnabled(false);

                // With no listener set, the tap still disables both buttons but notifies nobody.
                if (listener != null) {
                    listener.onLater();
                }
                break;
            case R.id.send:
                sendButton.setEnabled(false);
                laterButton.setEnabled(false);

                if (listener != null) {
                    listener.onSend();
                }
                break;
        }
    }

    public interface EmailUnverifiedListener {
        void onLater();

        void onSend();
    }
}
