/*
 * Shows a room while it is in learning mode, with a read-more dialog and a support button.
 * onCreateView finds the two buttons. onActivityCreated, which runs after it, wires their clicks,
 * reads the room and session from the arguments, builds the ViewModel from the application's
 * factory and observes the room's status. When a status other than "learning" arrives, it closes
 * the dialog and, if the fragment is nested in a MultipleDevicesFragment, asks that parent to
 * dismiss its children. The action bar title follows the room name on resume, on coming back to
 * front and on every status change. The host activity must be a MainActivity.
 */
package com.cyteria.home.companion.presentation.roomlearning;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.cyteria.home.companion.presentation.multipledevices.Resettable;

public class RoomLearningFragment extends BaseFragment implements View.OnClickListener, Resettable {
    private View supportButton;
    private View readMoreButton;

    /**
     * The read-more dialog while it is showing, null otherwise; this keeps at most one dialog
     * open.
     */
    private Dialog dialog;

    private RoomLearningViewModel viewModel;

    public RoomLearningFragment() {
    }

    private void updateTitle(String title) {
        ((MainActivity) getActivity()).setActionBarTitle(title);
    }

    /**
     * Also runs when no dialog is open, so the parent is told on every non-learning status.
     */
    private void dismissLearningDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof MultipleDevicesFragment) {
            ((MultipleDevicesFragment) parentFragment).dismissChildren();
        }
    }

    private void showReadMoreDialog() {
        // Repeated taps while the dialog is up do nothing.
        if (this.dialog == null) {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Not cancelable, so the close button is the only way out; it also clears the field,
            // so the next tap opens a new dialog.
            dialog.setCancelable(false);
            final View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_learning_mode_more, null);
            final View btnClose = view.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    dialog = null;
                }
            });
            dialog.setContentView(view);
            dialog.show();
        }
    }

    /**
     * Null while no room has been delivered to the ViewModel.
     */
    private String getRoomName() {
        String name = null;
        Room room = viewModel.getRoom();
        if (room != null) {
            name = room.getName();
        }
        return name;
    }

    @Override
    public void reset() {
        // setRoom posts its value, so on the first resume the room may not have arrived yet and
        // the title is set to null; the status observer sets it again once the room is in.
        String name = getRoomName();
        updateTitle(name);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        supportButton.setOnClickListener(this);
        readMoreButton.setOnClickListener(this);

        Room room = null;
        // Both arguments are optional; a missing key leaves whatever value the ViewModel already
        // holds.
        if (getArgs() != null && getArgs().containsKey("extra_device")) {
            room = (Room) getArgs().getSerializable("extra_device");
        }

        UserSession session = null;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            session = (UserSession) getArgs().getSerializable("extra_user");
        }

        RoomLearningViewModelFactory factory = ((CyteriaHomeCompanionApplication)
                getActivity().getApplication()).getRoomLearningPresenter();
        // Scoped to this fragment, so after recreation the same ViewModel comes back and the
        // setters below run on it again.
        viewModel = ViewModelProviders.of(this, factory).get(RoomLearningViewModel.class);

        if (session != null) {
            viewModel.setSession(session);
        }
        if (room != null) {
            viewModel.setRoom(room);
        }

        // Bound to the view's lifecycle, so the observer is removed when the view is destroyed and
        // a new one is added with the next view.
        viewModel.getStatus().observe(getViewLifecycleOwner(), new Observer<DeviceStatus>() {
            @Override
            public void onChanged(DeviceStatus status) {
                if (viewModel.getRoom() != null) {
                    updateTitle(viewModel.getRoom().getName());
                }
                if (status != null) {
                    // A null status object is ignored, but a null status string counts as not
                    // learning and closes the dialog.
                    if (!"learning".equals(status.getStatus())) {
                        dismissLearningDialog();
                    }
                }
            }
        });
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();
        reset();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.readMoreBtn:
                showReadMoreDialog();
                break;
            case R.id.supportBtn:
                ((MainActivity) getActivity()).resetMainFragment();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The buttons are kept for onActivityCreated, which sets their listeners.
        View convertView = inflater.inflate(R.layout.fragment_room_learning, container, false);
        supportButton = convertView.findViewById(R.id.supportBtn);
        readMoreButton = convertView.findViewById(R.id.readMoreBtn);
        return convertView;
    }

    /**
     * Closes the read-more dialog so it does not outlive the fragment's view.
     */
    @Override
    public void onDestroyView() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        reset();
    }
}
