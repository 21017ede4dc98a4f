/*
 * Shows one device's display name and monitoring status for the room and user passed in the
 * fragment's args. onCreateView inflates the layout and caches its views. onActivityCreated gets
 * HomeViewModel from the application's factory, hands it the user and room, and observes two
 * streams. Each device-info result selects that device and sets the action bar title. Each status
 * result toggles the status block. setArgs feeds new args to the view model once it exists, and
 * reset re-applies the title on resume or return to front. View updates are posted to a view so
 * they run on the main thread.
 */
package com.cyteria.home.companion.presentation.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.multipledevices.Resettable;

public class HomeFragment extends BaseFragment implements View.OnClickListener, Observer<DeviceStatus>, Resettable {

    private HomeViewModel viewModel;

    /**
     * Its selected state is true while the status is monitoring or calibrating, and false for the
     * other handled statuses or on an error.
     */
    private View rootView;
    private View statusLayout;
    private TextView statusText;
    private View progressBar;
    private View learnMoreButton;


    /**
     * Posting defers the change to the main thread through the view's queue, so the method may be
     * called from any observer path; a messageRes of 0 keeps the current text.
     */
    private void showStatus(final int messageRes) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.setSelected(true);
                learnMoreButton.setVisibility(View.INVISIBLE);
                if (messageRes != 0) {
                    statusText.setText(getString(messageRes));
                }
            }
        });
    }

    private void showDeviceName(String displayName) {
        ((MainActivity) getActivity()).setActionBarTitle(displayName);
    }

    /**
     * The current device's display name; it is null until the first device result arrives or when
     * that result holds no value.
     */
    private String getCurrentDeviceName() {
        // Reads the last cached result without observing, so it reflects only what the device-info
        // stream has already delivered.
        Result<DeviceInfo> devInfo = viewModel.getDeviceInfo().getValue();
        return (devInfo != null && devInfo.getValue() != null ? devInfo.getValue().getDisplayName() : null);
    }

    /**
     * Mirror of showStatus: clears the selected state and shows the learn-more button; 0 again
     * leaves the text untouched.
     */
    private void hideStatus(final int messageRes) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.setSelected(false);
                learnMoreButton.setVisibility(View.VISIBLE);
                if (messageRes != 0) {
                    statusText.setText(getString(messageRes));
                }
            }
        });
    }

    /**
     * The status must not be null, because a switch on a null String throws NullPointerException.
     * Any string not listed falls through with no change, the same as "unpair". For example
     * "error" clears the selected state and shows the not-monitoring text.
     */
    private void updateStatus(@NonNull String status) {
        switch (status) {
            case "monitoring":
                showStatus(R.string.home_status_monitoring);
                return;

            case "connected":
            case "disconnected":
            case "error":
                hideStatus(R.string.status_not_monitoring);
                return;

            case "calibrating":
                showStatus(R.string.calibrating_status);
                return;

            case "unpair":
                // keep the previous status
                return;
        }
    }

    /**
     * Swaps the spinner shown in onActivityCreated for the status block; every status or error
     * path calls it first.
     */
    private void showContent() {
        statusLayout.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Restores the title from the latest device info, which is null before any result arrives.
     */
    @Override
    public void reset() {
        showDeviceName(getCurrentDeviceName());
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. The support button also asks
     * MainActivity to reset its main fragment.
     */
    private void showLearnMoreDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_learn_more, null);

        view.findViewById(R.id.supportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((MainActivity) getActivity()).resetMainFragment();
            }
        });

        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * A null status is shown as a lost connection rather than left blank.
     */
    public void showDeviceStatus(@Nullable DeviceStatus status) {
        showContent();
        if (status != null) {
            updateStatus(status.getStatus());
        } else {
            hideStatus(R.string.no_internet_connection);
        }
    }

    /**
     * Relies on the views cached in onCreateView; the selected state and spinner stay as set here
     * until the first status or error arrives.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView.setSelected(true);
        progressBar.setVisibility(View.VISIBLE);

        learnMoreButton.setOnClickListener(this);

        // Both args are optional; a missing key yields null, and the matching view model call is
        // then skipped.
        Room room = (getArgs() != null && getArgs().containsKey("extra_device") ? (Room) getArgs().getSerializable("extra_device") : null);
        UserSession user = (getArgs() != null && getArgs().containsKey("extra_user") ? (UserSession) getArgs().getSerializable("extra_user") : null);

        // The activity's application must be CyteriaHomeCompanionApplication, whose presenter
        // builds HomeViewModel.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getHomePresenter()).get(HomeViewModel.class);
        // The user must be set before requestDeviceInfo, since the fetch reads the user when the
        // posted room is handled.
        if (null != user) {
            viewModel.setUser(user);
        }
        // Posting the room starts the repository fetch inside the view model's switchMap.
        if (null != room) {
            viewModel.requestDeviceInfo(room);
        }

        // A null result is ignored. A result with no value counts as an error, so the spinner is
        // dropped and the no-connection text is shown.
        viewModel.getDeviceInfo().observe(getViewLifecycleOwner(), new Observer<Result<DeviceInfo>>() {
            @Override
            public void onChanged(@Nullable Result<DeviceInfo> deviceInfoResult) {
                if (null != deviceInfoResult) {
                    DeviceInfo deviceInfo = deviceInfoResult.getValue();
                    if (null != deviceInfo) {
                        // Selecting the device switches the status stream observed below to this
                        // device's id.
                        viewModel.selectDevice(deviceInfo);
                        showDeviceName(deviceInfo.getDisplayName());
                    } else {  // error
                        showContent();
                        hideStatus(R.string.no_internet_connection);
                    }
                }
            }
        });
        // This fragment is the status observer, so each emission reaches onChanged and then
        // showDeviceStatus.
        viewModel.getStatusState().observe(getViewLifecycleOwner(), this);
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();

        reset();
    }

    @Override
    public void onChanged(@Nullable DeviceStatus deviceStatus) {
        showDeviceStatus(deviceStatus);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnLearnMore:
                showLearnMoreDialog();
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is cached in fields that onActivityCreated and the posted runnables use later.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        statusLayout = rootView.findViewById(R.id.statusLayout);
        statusText = (TextView) rootView.findViewById(R.id.statusText);
        progressBar = rootView.findViewById(R.id.progressBar);
        learnMoreButton = rootView.findViewById(R.id.btnLearnMore);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        reset();
    }

    /**
     * Before onActivityCreated the view model is null and the new args are read there instead.
     * After it, the user and room are always pushed, even when null, and a null user or room makes
     * the view model emit nothing for that request.
     */
    @Override
    public void setArgs(Bundle args) {
        super.setArgs(args);

        if (null != viewModel) {
            Room room = (getArgs() != null && getArgs().containsKey("extra_device") ? (Room) getArgs().getSerializable("extra_device") : null);
            UserSession user = (getArgs() != null && getArgs().containsKey("extra_user") ? (UserSession) getArgs().getSerializable("extra_user") : null);
            viewModel.setUser(user);
            viewModel.requestDeviceInfo(room);
        }
    }
}
