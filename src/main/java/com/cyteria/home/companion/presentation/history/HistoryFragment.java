/*
 * Shows the History tab: every device's fall events, newest first, under one header per day. The
 * device list from the view model starts a load, and the devices are then asked one by one: each
 * history result stores that device's answer and requests the next pending device. When none are
 * left, render merges the answers, sorts them and builds the rows. Coming back to front, or
 * becoming the visible tab, runs the same load again.
 */
package com.cyteria.home.companion.presentation.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.cache.HistoryDay;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.BehaviorProvider;
import com.cyteria.home.companion.presentation.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * History tab: the fall events of all the user's devices, newest first and grouped by day. The
 * devices are loaded one after another through the view model; a tap opens the event's details.
 */
public class HistoryFragment extends BaseFragment implements BehaviorProvider {

    private View progressBar;
    private TextView emptyText;
    private TextView errorText;
    private LinearLayout historyList;

    private HistoryViewModel viewModel;
    /**
     * Null means no device list has arrived since the view was made; onDevices sets it and reload
     * needs it.
     */
    private List<Room> devices;
    /**
     * Devices still to be loaded in this pass; the head is removed as each request is sent.
     */
    private List<Room> pending = new ArrayList<>();
    /**
     * The answer of each device in this pass, keyed by device id; a second answer for an id is
     * ignored.
     */
    private Map<String, Result<List<FallEvent>>> results = new LinkedHashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.emptyText);
        errorText = view.findViewById(R.id.errorText);
        historyList = view.findViewById(R.id.historyList);
        // A new view is empty, so the next device list loads it.
        devices = null;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model comes from the application's HistoryPresenter and is scoped to this
        // fragment.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getHistoryPresenter()).get(HistoryViewModel.class);
        // Observed first, so a value kept from an earlier view reaches it before the device list
        // starts a new load.
        viewModel.getHistory().observe(getViewLifecycleOwner(), result -> onHistory(result));
        viewModel.getDevices().observe(getViewLifecycleOwner(), map -> onDevices(map));
        // Only the visible tab logs the screen and sets the action bar; setUserVisibleHint does
        // this later for a tab shown afterwards.
        if (getUserVisibleHint()) {
            viewModel.getAnalytics().logScreen(getActivity(), HistoryFragment.class.getSimpleName());
            configureActionBar();
        }
    }

    /**
     * The merger posts the same map on every status change, so loading restarts only when the set
     * of devices changes. Devices that have not reported a status yet are left out.
     */
    private void onDevices(Map<String, DeviceWithStatus> map) {
        List<Room> current = new ArrayList<>();
        if (map != null) {
            for (DeviceWithStatus device : map.values()) {
                if (device != null && device.getDevice() != null) {
                    current.add(device.getDevice());
                }
            }
        }
        // List.equals compares the rooms in order, so a new order of the same devices also starts
        // a load.
        if (!current.equals(devices)) {
            devices = current;
            reload();
        }
    }

    private void reload() {
        // Either may still be missing, because reload can run from setUserVisibleHint or
        // onBackToFront before the first device list arrives.
        if (viewModel == null || devices == null) {
            return;
        }
        // Clearing the answers lets onHistory accept each device's id again in the new pass.
        results.clear();
        pending = new ArrayList<>(devices);
        // With no devices nothing is requested, and render shows only the empty text.
        if (pending.isEmpty()) {
            render();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Dropping the cache first makes every device's events load again, so each one
            // answers even when it was the last one loaded.
            viewModel.refresh();
            // A filter of all zeros sets no start, end or limit.
            viewModel.loadHistory(pending.remove(0), new HistoryFilter(0, 0, 0));
        }
    }

    private void onHistory(Result<List<FallEvent>> result) {
        // loadHistory sets the device before the filter, so this is the device that the result
        // answers.
        Room device = viewModel.getDevice();
        // A value kept from an earlier view can come before this view's device list.
        if (result == null || device == null || devices == null || results.containsKey(device.getId())) {
            return;
        }
        // The answer is stored before the next request, because that request can deliver its own
        // result straight away.
        results.put(device.getId(), result);
        if (!pending.isEmpty()) {
            viewModel.loadHistory(pending.remove(0), new HistoryFilter(0, 0, 0));
        } else {
            render();
        }
    }

    private void render() {
        progressBar.setVisibility(View.GONE);
        historyList.removeAllViews();
        Throwable error = null;
        List<FallEvent> events = new ArrayList<>();
        // Keyed by identity, so two equal events from different devices each keep their own room.
        Map<FallEvent, Room> eventDevices = new IdentityHashMap<>();
        // Devices are walked in list order; with several errors the last one is shown, and events
        // of the other devices are still listed.
        for (Room device : devices) {
            Result<List<FallEvent>> result = results.get(device.getId());
            if (result == null) {
                continue;
            }
            if (result.getError() != null) {
                error = result.getError();
            } else if (result.getValue() != null) {
                for (FallEvent event : result.getValue()) {
                    events.add(event);
                    eventDevices.put(event, device);
                }
            }
        }
        errorText.setVisibility(error != null ? View.VISIBLE : View.GONE);
        if (error != null) {
            errorText.setText(error.getMessage() != null ? error.getMessage() : getString(R.string.error_occurred));
        }
        // The empty text shows only when there is no error and no event.
        emptyText.setVisibility(error == null && events.isEmpty() ? View.VISIBLE : View.GONE);

        // Newest first: b is compared to a, so the larger timestamp sorts ahead.
        Collections.sort(events, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        HistoryDay day = null;
        Calendar dayStart = Calendar.getInstance();
        Calendar eventDay = Calendar.getInstance();
        for (FallEvent event : events) {
            eventDay.setTimeInMillis(event.getTimestamp());
            // A new day starts when the year or the day of the year differs in the default time
            // zone; events at 23:50 and 00:10 of the next day get two headers.
            if (day == null || eventDay.get(Calendar.YEAR) != dayStart.get(Calendar.YEAR)
                    || eventDay.get(Calendar.DAY_OF_YEAR) != dayStart.get(Calendar.DAY_OF_YEAR)) {
                if (day != null) {
                    addDay(day, eventDevices);
                }
                day = new HistoryDay();
                dayStart.setTimeInMillis(event.getTimestamp());
            }
            day.add(event);
        }
        if (day != null) {
            addDay(day, eventDevices);
        }
    }

    private void addDay(HistoryDay day, Map<FallEvent, Room> eventDevices) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with the list as parent for layout params but not attached, so addView adds it
        // once.
        TextView header = (TextView) inflater.inflate(R.layout.list_item_history_day, historyList, false);
        header.setText(day.formatDate());
        historyList.addView(header);
        for (FallEvent event : day.getEntries()) {
            Room device = eventDevices.get(event);
            View row = inflater.inflate(R.layout.list_item_history_event, historyList, false);
            ((TextView) row.findViewById(R.id.deviceName)).setText(device.getName());
            ((TextView) row.findViewById(R.id.status)).setText(event.getStatus());
            ((TextView) row.findViewById(R.id.time)).setText(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(event.getTimestamp())));
            ((TextView) row.findViewById(R.id.feedback)).setText(event.getResolution() != null ? event.getResolution() : getString(R.string.no_feedback));
            // Shown as minutes and seconds: 125 gives "02:05", and 6000 seconds gives "100:00".
            int seconds = event.getCallDuration();
            ((TextView) row.findViewById(R.id.duration)).setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
            // The listener keeps this row's room and event.
            row.setOnClickListener(v -> openEvent(device, event));
            historyList.addView(row);
        }
    }

    /**
     * The user passed on is the auth store's current session value.
     */
    private void openEvent(Room device, FallEvent event) {
        ((MainActivity) getActivity()).openFallHistoryDetails(viewModel.getUser().getValue(), device, event);
    }

    private void configureActionBar() {
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.bottom_bar_history));
        ((BaseActivity) getActivity()).getSupportActionBar().setIcon(null);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Back from an event's details: feedback given there cleared the history cache, so the list is
     * loaded again.
     */
    @Override
    public void onBackToFront() {
        super.onBackToFront();
        // onBackToFront starts a new pass even when the device list is unchanged.
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            configureActionBar();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view and the view model exist, onActivityCreated and the device list do this
        // work instead.
        if (isVisibleToUser && getView() != null && viewModel != null) {
            viewModel.getAnalytics().logScreen(getActivity(), HistoryFragment.class.getSimpleName());
            configureActionBar();
            reload();
        }
    }
}
