/*
 * Tab screen listing the user's devices, with a child container laid over the list for a selected
 * device's home or room-learning screen. The list is fed by the activity-scoped
 * CompanionViewModel: its map LiveData arrives in onChanged, is copied into the shared devices
 * list and is pushed to DeviceListAdapter, whose row taps come back through onDeviceSelected.
 * Child screens live on the child FragmentManager back stack, where each entry is both named and
 * tagged with the child class's simple name. hasBackStack, currentChildFragment and
 * hideChildFragments all depend on that naming. Toolbar and up-arrow state are recomputed whenever
 * the back stack or the tab's visibility changes.
 */
package com.cyteria.home.companion.presentation.multipledevices;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.net.LocationInfoList;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.BehaviorProvider;
import com.cyteria.home.companion.presentation.CompanionViewModel;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.customsnackbar.CustomSnackBarBehaviorMainGone;
import com.cyteria.home.companion.presentation.home.HomeFragment;
import com.cyteria.home.companion.presentation.roomlearning.RoomLearningFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Shows all the paired devices of the user.
 */
public class MultipleDevicesFragment extends BaseFragment implements
        View.OnClickListener,
        Observer,
        BehaviorProvider,
        DeviceListAdapter.OnDeviceSelectedListener {

    private View moreOptionsButton;

    private CompanionViewModel viewModel;

    private RecyclerView devicesList;

    private DeviceListAdapter adapter;

    private List<DeviceWithStatus> devices;

    private View containerView;

    private View myHomeLayout;

    private Observer<Result<LocationInfoList>> groupNameObserver;

    private TextView groupNameText;

    /**
     * Shows a child screen of the given class in the container and returns it. An instance already
     * found by tag is reused unless it is being removed; otherwise a new one is made through its
     * no-argument constructor. The args are set on the fragment either way. A back stack entry is
     * added only when the top entry is not already this class. For example, selecting a second
     * device while HomeFragment is on top reuses that instance with the new args instead of
     * stacking another. Any exception is printed, and the fragment, possibly null, is still
     * returned.
     */
    private <T extends BaseFragment> BaseFragment showChildFragment(Bundle args, Class<T> clazz) {
        BaseFragment fragment = null;

        viewModel.getTracker().logScreen(getActivity(), clazz.getSimpleName());

        try {
            fragment = (T) getChildFragmentManager().findFragmentByTag(clazz.getSimpleName());
            if (fragment != null && fragment.isRemoving()) {
                fragment = null;
            }

            if (fragment == null) {
                fragment = clazz.newInstance();
            }

            fragment.setArgs(args);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            if (getChildFragmentManager().getBackStackEntryCount() <= 0
                    || !getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().
                    getBackStackEntryCount() - 1).getName().equals(fragment.getClass().getSimpleName())) {

                transaction.replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                        .addToBackStack(fragment.getClass().getSimpleName());
            }

            // commitAllowingStateLoss lets this run even after the state has been saved; the
            // change is then lost if the activity is restored.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    /**
     * Passes the user and device to the child under "extra_user" and "extra_device", then makes
     * the container visible again, because hideChildFragments leaves it GONE.
     */
    private void showHomeFragment(UserSession user, Room device) {
        Bundle args = new Bundle();
        args.putSerializable("extra_user", user);
        args.putSerializable("extra_device", device);

        showChildFragment(args, HomeFragment.class);

        containerView.setVisibility(View.VISIBLE);
    }

    /**
     * The up arrow is shown only when it is requested and this tab is the visible one, so a hidden
     * tab never turns it on in the shared action bar.
     */
    private void setHomeUpEnabled(boolean enabled) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enabled && getUserVisibleHint());
    }

    /**
     * Always reports the item as handled; any item other than these two does nothing.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.addNewDevice:
                ((MainActivity) getActivity()).openPairing();
                break;
            case R.id.editHome:
                ((MainActivity) getActivity()).openMyHome(viewModel.getCurrentUser().getValue());
                break;
        }

        return true;
    }

    /**
     * Compares against the list held before the update, so it must run before this.devices is
     * overwritten. It is false when the old list is empty, so a first load of 0 to 2 devices does
     * not count, while growth from 2 to 3 does.
     */
    private boolean hasNewDevices(Collection<DeviceWithStatus> devices) {
        return this.devices != null && this.devices.size() > 0 && devices.size() > this.devices.size();
    }

    @Override
    public CoordinatorLayout.Behavior createBehavior() {
        return new CustomSnackBarBehaviorMainGone();
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (hasBackStack()) {
            hideChildFragments();
        }

        moreOptionsButton.setOnClickListener(this);

        UserSession user = null;
        if (getArgs() != null) {
            user = (UserSession) getArgs().getSerializable("extra_user");
        }

        adapter = new DeviceListAdapter(this);

        devicesList.setAdapter(adapter);
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        viewModel = ViewModelProviders.of(getActivity()).get(CompanionViewModel.class);
        if (getUserVisibleHint()) {
            viewModel.getTracker().logScreen(getActivity(), MultipleDevicesFragment.class.getSimpleName());
        }

        // Shows the name of the first LocationInfoList entry as the group name. A null result or an
        // empty list leaves the current text unchanged.
        groupNameObserver = new Observer<Result<LocationInfoList>>() {
            public void updateGroupName(Result<LocationInfoList> result) {
                if (result != null && result.getValue() != null) {
                    LocationInfoList locationInfoList = result.getValue();
                    if (locationInfoList != null && locationInfoList.size() > 0) {
                        groupNameText.setText(locationInfoList.get(0).getName());
                    }
                }
            }

            @Override
            public void onChanged(Result<LocationInfoList> value) {
                updateGroupName(value);
            }
        };
        viewModel.getLocationsLive().observe(getViewLifecycleOwner(), groupNameObserver);

        viewModel.getStatusesLive().observe(getViewLifecycleOwner(), this);
        if (user != null) {
            viewModel.setUser(user);
        }
    }

    private void showRoomLearningFragment(UserSession user, Room device) {
        Bundle args = new Bundle();
        args.putSerializable("extra_user", user);
        args.putSerializable("extra_device", device);

        showChildFragment(args, RoomLearningFragment.class);

        containerView.setVisibility(View.VISIBLE);
    }

    public void dismissChildren() {
        hideChildFragments();
        updateToolbar();
        setHomeUpEnabled(false);
    }

    @Override
    public boolean onBackPressed() {
        // With a child open, the whole child stack is popped at once rather than one entry, and
        // returning true tells the caller the press was consumed. Otherwise false lets the caller
        // handle it.
        if (devicesList != null && hasBackStack()) {
            hideChildFragments();
            updateToolbar();
            setHomeUpEnabled(false);

            return true;
        }

        return false;
    }

    /**
     * When the tab returns to the front, an open child gets the call forwarded and the up arrow
     * stays on. With no child open, the one-shot "OPEN_NOT_MONITORING_SCREEN" argument is removed
     * and acted on. If exactly one device is neither monitoring nor learning, its home screen
     * opens; otherwise nothing changes. Without that argument, the default toolbar is restored and
     * the up arrow is turned off.
     */
    @Override
    public void onBackToFront() {
        super.onBackToFront();

        BaseFragment baseFragment = (BaseFragment) currentChildFragment();
        if (baseFragment != null) {
            baseFragment.onBackToFront();
        } else {
            if (getArgs() != null && getArgs().containsKey("OPEN_NOT_MONITORING_SCREEN")) {
                getArgs().remove("OPEN_NOT_MONITORING_SCREEN");

                Room device = adapter.findSingleUnmonitoredDevice();
                if (device != null) {
                    showHomeFragment(viewModel.getCurrentUser().getValue(), device);
                } else {
                    return;
                }
            } else {
                updateToolbar();
                setHomeUpEnabled(false);

                return;
            }
        }

        setHomeUpEnabled(true);
    }

    /**
     * This is a raw Observer: the map LiveData is expected to emit Map<String, DeviceWithStatus>,
     * and the cast is unchecked.
     */
    @Override
    public void onChanged(@Nullable final Object devices) {
        updateDevices((Map<String, DeviceWithStatus>) devices);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.moreOptions) {
            // The popup holds the add-device and edit-home items, which handleMenuItem turns into
            // activity calls.
            PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.END);
            popupMenu.getMenuInflater().inflate(R.menu.menu_my_home, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(item));
            popupMenu.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_multiple_devices, container, false);

        devicesList = (RecyclerView) layout.findViewById(R.id.list);
        containerView = layout.findViewById(R.id.container);

        myHomeLayout = layout.findViewById(R.id.myHomeLayout);
        moreOptionsButton = layout.findViewById(R.id.moreOptions);
        groupNameText = (TextView) layout.findViewById(R.id.groupName);

        devices = new ArrayList<>();

        return layout;
    }

    @Override
    public void onDeviceSelected(Room device, DeviceStatus deviceStatus) {
        if (deviceStatus.getStatus().equals("learning")) {
            showRoomLearningFragment(viewModel.getCurrentUser().getValue(), device);
        } else {
            showHomeFragment(viewModel.getCurrentUser().getValue(), device);
        }

        setHomeUpEnabled(true);
    }

    /**
     * A null or empty map is ignored, so the current list stays on screen. Otherwise the list is
     * refilled in place. The adapter holds this same list object, so clearing and re-adding change
     * its data before notifyDataSetChanged rebinds every row. If devices were added while a child
     * was open, the child stack is closed so the list shows. The one-shot
     * "OPEN_NOT_MONITORING_SCREEN" argument is also handled here, as in onBackToFront.
     */
    public void updateDevices(Map<String, DeviceWithStatus> devices) {
        if (devices != null && !devices.isEmpty()) {
            boolean hasNewDevices = hasNewDevices(devices.values());

            this.devices.clear();
            this.devices.addAll(devices.values());
            adapter.setDevices(this.devices);
            adapter.notifyDataSetChanged();

            if (hasNewDevices && hasBackStack()) {
                hideChildFragments();
                updateToolbar();
            }

            if (getUserVisibleHint()) {
                setHomeUpEnabled(hasBackStack());
            }

            if (getArgs() != null && getArgs().containsKey("OPEN_NOT_MONITORING_SCREEN")) {
                getArgs().remove("OPEN_NOT_MONITORING_SCREEN");

                Room device = adapter.findSingleUnmonitoredDevice();
                if (device != null) {
                    showHomeFragment(viewModel.getCurrentUser().getValue(), device);
                    setHomeUpEnabled(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getUserVisibleHint()) {
            updateToolbar();
        }
    }

    /**
     * Updates the toolbar: the visible child fragment resets it, otherwise the default logo is shown.
     */
    private void updateToolbar() {
        // Every child screen placed on the back stack must implement Resettable, because the top
        // one is cast without a check. Nothing happens while the tab is hidden.
        if (getUserVisibleHint()) {
            boolean displayDefault = true;

            if (hasBackStack()) {
                Fragment fragment = currentChildFragment();

                if (fragment != null) {
                    Resettable resettable = (Resettable) fragment;
                    resettable.reset();

                    displayDefault = false;
                }
            }

            if (displayDefault) {
                ((MainActivity) getActivity()).setActionBarIconAndTitleRes(0, R.drawable.cyteria_logo_toolbar);
            }
        }
    }

    private boolean hasBackStack() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Popping inclusively up to the bottom entry's name empties the whole child stack in one step;
     * for example, HomeFragment with RoomLearningFragment above it leaves nothing. The container
     * is hidden even when there was nothing to pop.
     */
    private void hideChildFragments() {
        if (hasBackStack()) {
            getChildFragmentManager().popBackStackImmediate(getChildFragmentManager().getBackStackEntryAt(0).getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        containerView.setVisibility(View.GONE);
    }

    /**
     * Uses the top back stack entry's name as a fragment tag, which works because
     * showChildFragment uses the class name for both. Returns null when the stack is empty or no
     * fragment has that tag.
     */
    private Fragment currentChildFragment() {
        BaseFragment fragment = null;

        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            String tag = getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount() - 1).getName();
            fragment = (BaseFragment) getChildFragmentManager().findFragmentByTag(tag);
        }

        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs only once the view exists, because the view model and views are set up in
        // onCreateView and onActivityCreated. It then logs the screen and refreshes the toolbar
        // and up arrow for the now-visible tab.
        if (isVisibleToUser && getView() != null) {
            viewModel.getTracker().logScreen(getActivity(), MultipleDevicesFragment.class.getSimpleName());
            updateToolbar();

            setHomeUpEnabled(hasBackStack());
        }
    }
}
