/*
 * A title-less dialog that cannot be cancelled, showing a caller-supplied message and a single OK
 * button, and forwarding the tap to an optional EmailVerificationSentListener. The OK button is
 * disabled on its first tap and nothing in this class enables it again, so user taps report onOk
 * at most once per instance.
 */
package com.cyteria.home.companion.presentation.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyteria.home.companion.R;

public class EmailVerificationSentDialog extends Dialog implements View.OnClickListener {
    private final TextView messageView;
    private final View okButton;
    private EmailVerificationSentListener listener;

    public EmailVerificationSentDialog(@NonNull final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back presses and outside touches cannot dismiss it, and onClick does not dismiss it
        // either.
        setCancelable(false);

        final View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_email_verification_sent, null);

        setContentView(rootView);

        messageView = rootView.findViewById(R.id.sentMsg);
        okButton = rootView.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
    }

    public void setListener(final EmailVerificationSentListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the text of sentMsg. Until this is called, the view shows whatever the layout
     * defines.
     */
    public void setMessage(final String message) {
        messageView.setText(message);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.ok:
                okButton.setEnabled(false);

                // Without a listener, the tap only disables the button.
                if (listener != null) {
                    listener.onOk();
                }
                break;
        }
    }

    public interface EmailVerificationSentListener {
        void onOk();
    }
}
