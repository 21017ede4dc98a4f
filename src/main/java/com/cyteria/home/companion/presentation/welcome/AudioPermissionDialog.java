/*
 * Shows a full-screen, untitled dialog built from the fragment_audio_permission layout, whose one
 * button asks the system for the record-audio permission. The button is looked up when the view is
 * inflated and gets its click listener in onActivityCreated, which runs after onCreateView, so the
 * field is already set. Dismissal is passed on to one optional listener supplied by the host.
 */
package com.cyteria.home.companion.presentation.welcome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.cyteria.home.companion.R;

public class AudioPermissionDialog extends DialogFragment implements View.OnClickListener {

    private View allowPermissionButton;
    private DialogInterface.OnDismissListener dismissListener;

    private void requestAudioPermission() {
        // The request goes through the host activity, so the result arrives in that activity's
        // permission-result callback with request code 66, not in this fragment.
        ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.RECORD_AUDIO"},
                66);
    }

    public void setOnDismissListener (DialogInterface.OnDismissListener dismissListener) {
        // Only one listener is kept: a later call replaces it, and null turns forwarding off.
        this.dismissListener = dismissListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        allowPermissionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.allowPermissionBtn) {
            requestAudioPermission();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.NoTitleFullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_permission, container, false);
        allowPermissionButton = view.findViewById(R.id.allowPermissionBtn);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host listener runs before the fragment's own dismissal handling.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Dialog windows wrap their content by default. Setting both sizes to match parent
            // once the window exists in onStart makes the no-title style fill the screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
