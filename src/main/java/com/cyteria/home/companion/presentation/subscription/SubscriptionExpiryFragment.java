/*
 * Shows the devices from ExpiryViewModel in a vertical list. onCreateView finds the RecyclerView.
 * onActivityCreated then creates the adapter and layout manager, gets the ViewModel from the
 * application's factory, observes its devices and posts the session from the arguments. Each
 * emitted map is copied into a list and handed to the adapter; without a session argument nothing
 * is loaded.
 */
package com.cyteria.home.companion.presentation.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.presentation.BaseFragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * Raw Observer, so onChanged receives an Object and casts it.
 */
public class SubscriptionExpiryFragment extends BaseFragment implements Observer {
    private RecyclerView devicesList;
    private ExpiryAdapter adapter;
    private ExpiryViewModel viewModel;

    public SubscriptionExpiryFragment() {

    }

    /**
     * A null or empty map leaves the list as it was rather than clearing it.
     */
    public void updateDevices(Map<String, DeviceWithStatus> devices) {
        if (devices != null && !devices.isEmpty()) {
            // Row order follows the order in which the map returns its values.
            ArrayList<DeviceWithStatus> items = new ArrayList<>(devices.values());
            adapter.setDevices(items);
            // Setting the adapter again makes the list rebind every row, since setDevices itself
            // does not notify.
            devicesList.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UserSession session = null;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            session = (UserSession) getArgs().getSerializable("extra_user");
        }

        adapter = new ExpiryAdapter();
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        CyteriaHomeCompanionApplication application = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        ExpiryViewModelFactory VMFactory = application.getSubscriptionController();

        viewModel = ViewModelProviders.of(this, VMFactory).get(ExpiryViewModel.class);
        // The observer follows the view lifecycle, so it is removed when the view goes.
        viewModel.getDevices().observe(getViewLifecycleOwner(), this);

        if (session != null) {
            viewModel.setSession(session);
        }
    }

    @Override
    public void onChanged(Object o) {
        // Only the devices LiveData is observed, so the value is always that map type.
        updateDevices((Map<String, DeviceWithStatus>) o);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_subscription_expiry, container, false);
        devicesList = view.findViewById(R.id.devicesList);
        return view;
    }
}
