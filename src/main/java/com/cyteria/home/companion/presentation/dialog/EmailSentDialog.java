/*
 * A success dialog inflated from dialog_success, with no title bar and a transparent window
 * background, so only the layout's own shape shows. The title and message are set after
 * construction. Tapping OK first runs the optional listener and then dismisses.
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

public class EmailSentDialog extends Dialog implements View.OnClickListener {

    private TextView titleView, messageView;
    private View.OnClickListener onOkClickListener;
    private View okButton;

    public EmailSentDialog(@NonNull Context context) {
        super(context);
        // requestWindowFeature has to be called before setContentView, which runs last in this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_success, null);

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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the OK button has this dialog as its listener, but the id is still checked before
        // acting.
        if (id == R.id.okBtn) {
            if (onOkClickListener != null) {
                onOkClickListener.onClick(v);
            }
            // The dialog is dismissed whether or not a listener is set, and always after the
            // listener returns.
            dismiss();
        }
    }
}
