/*
 * Shows a dialog without a title confirming that a support message was sent; the OK button
 * dismisses it.
 */
package com.cyteria.home.companion.presentation.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyteria.home.companion.R;

/**
 * Confirms that the support ticket was sent; OK closes it.
 */
public class MessageSentDialogFragment extends DialogFragment implements View.OnClickListener {

    private View okButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme, so only the title is removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message_sent, container, false);
        okButton = view.findViewById(R.id.okBtn);
        okButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are checked by id, since this fragment is the listener.
        if (v.getId() == R.id.okBtn) {
            dismiss();
        }
    }
}
