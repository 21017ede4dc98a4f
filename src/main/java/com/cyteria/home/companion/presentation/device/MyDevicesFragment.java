/*
 * Lists the user's devices and reacts to unpairing. MyDevicesViewModel supplies a map of devices
 * keyed by string; each change feeds the adapter, which calls back onDeviceSelected when a row is
 * tapped. A tap opens the device-name screen with this fragment as the target, and the add button
 * opens pairing, both through MainActivity, so the fragment must be hosted by that activity. When
 * the device-name screen reports a successful unpair with code 100, a success dialog names the
 * removed device.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyDevicesFragment extends BaseFragment implements View.OnClickListener, Observer<Map<String, DeviceWithStatus>>, DeviceAdapter.DeviceSelectListener {
    private MyDevicesViewModel viewModel;

    private DeviceAdapter adapter;
    private ListView devicesList;
    private View addDeviceButton;
    private Dialog successDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_my_devices, container, false);

        devicesList = view.findViewById(R.id.list);
        addDeviceButton = view.findViewById(R.id.addDevice);
        return view;
    }

    /**
     * Row order follows the map's value iteration order. A null map leaves the list as it was; an
     * empty one, after the last device is unpaired, empties it.
     */
    public void showDevices(Map<String, DeviceWithStatus> devices) {
        if (devices != null) {
            List<DeviceWithStatus> ds = new ArrayList<>(devices.values());
            // The adapter is attached again after every update so the list rebuilds its rows from
            // the new contents.
            adapter.setDevices(ds);
            devicesList.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user is optional; without an "extra_user" argument the view model keeps whatever
        // user it already holds.
        UserSession user = null;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = (UserSession) getArgs().getSerializable("extra_user");
        }
        // The adapter must exist before observing starts, because a stored value can be delivered
        // at once and showDevices uses the adapter.
        adapter = new DeviceAdapter(this);
        ViewModelProvider.Factory f = ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getMyDevicesViewModelFactory();

        viewModel = ViewModelProviders.of(this, f).get(MyDevicesViewModel.class);
        viewModel.getDevices().observe(getViewLifecycleOwner(), this);
        addDeviceButton.setOnClickListener(this);
        if (user != null)
            viewModel.setUser(user);
    }

    @Override
    public void onClick(View v) {
        // The cast assumes MainActivity is the host; any other activity throws here.
        if (v.getId() == R.id.addDevice) {
            ((MainActivity) getActivity()).openPairing();
        }
    }

    @Override
    public void onChanged(Map<String, DeviceWithStatus> devices) {
        showDevices(devices);
    }

    @Override
    public void onDeviceSelected(Room device) {
        ((MainActivity) getActivity()).openDeviceName(this, false, device, viewModel.getUser());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is sent by DeviceNameFragment after a successful unpair
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            final String deviceName;
            if (data != null && data.hasExtra("extra_device_name")) {
                deviceName = data.getStringExtra("extra_device_name");
            } else deviceName = "Device";

            showUnpairSuccess(deviceName);
        }
    }

    @Override
    public void onDestroy() {
        // Closing the dialog here keeps its window from outliving the fragment.
        if (successDialog != null)
            successDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Each call creates a new dialog and overwrites successDialog; the close button dismisses it
     * and clears the field so onDestroy skips it.
     */
    private void showUnpairSuccess(String deviceName) {

        successDialog = new Dialog(getActivity());
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (successDialog.getWindow() != null)
            successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View custom_layout = inflate.inflate(R.layout.dialog_unpaired_successfully, null);
        ((TextView) custom_layout.findViewById(R.id.title)).setText(getString(R.string.successfull_unpair_dialog, deviceName));
        custom_layout.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
            }
        });
        successDialog.setContentView(custom_layout);
        successDialog.show();
    }
}
