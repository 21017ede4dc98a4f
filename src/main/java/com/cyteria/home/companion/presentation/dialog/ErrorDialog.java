/*
 * An error dialog inflated from dialog_error, with no title bar and a transparent background. The
 * title, message and OK label can be changed after construction. Tapping OK first runs the
 * optional listener and then dismisses the dialog.
 */
package com.cyteria.home.companion.presentation.dialog;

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

public class ErrorDialog extends Dialog implements View.OnClickListener {

    /**
     * okButton is typed as a TextView so that setOkText can change its label.
     */
    private TextView titleView, messageView, okButton;
    private View.OnClickListener onOkClickListener;

    public ErrorDialog(@NonNull Context context) {
        super(context);
        // The no-title feature must be requested before setContentView, which is called at the end
        // of the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_error, null);

        titleView = view.findViewById(R.id.title);
        messageView = view.findViewById(R.id.msg);
        okButton = view.findViewById(R.id.okBtn);
        okButton.setOnClickListener(this);
        setContentView(view);
    }

    public void setOnOkClickListener(View.OnClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setMessageText(String message) {
        messageView.setText(message);
    }

    public void setOkText(String ok) {
        okButton.setText(ok);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.okBtn) {
            if (onOkClickListener != null) {
                onOkClickListener.onClick(v);
            }
            // The dialog dismisses even when no listener is set, and only after the listener has
            // run.
            dismiss();
        }
    }
}
