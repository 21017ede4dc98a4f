/*
 * Shows the support screen: a spinner with the user and their devices, the diagnostic rows for the
 * current selection, and a feedback box whose text is sent as a ticket. onCreateView binds the
 * views, then onActivityCreated gets a SupportViewModel through the application's factory, hands
 * it the user and preselected device from the arguments, and observes two streams. Support state
 * fills the spinner, and diagnostic data fills the row list. Picking a spinner entry sends that
 * entry back to the view model, which reloads the diagnostic rows. Pressing send observes the
 * ticket LiveData, whose codes toggle the progress bar and show a success dialog or an error.
 */
package com.cyteria.home.companion.presentation.support;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.feedback.DiagnosticInfo;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.BehaviorProvider;
import com.cyteria.home.companion.presentation.ResultEntry;
import com.cyteria.home.companion.presentation.ResultList;
import com.cyteria.home.companion.presentation.device.DeviceSpinnerAdapter;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupportFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, Observer, BehaviorProvider {

    private Spinner devicesSpinner;
    private View sendButton;
    private View progressBar;
    private LinearLayout supportDataList;
    private EditText feedbackInput;

    private SupportViewModel viewModel;
    private DeviceSpinnerAdapter devicesAdapter;
    private ResultList itemList;

    private View feedbackTitle;
    /**
     * Sets both which diagnostic keys are shown and their order on screen; keys not in this array
     * are never displayed, though the view model's ticket body still includes every entry.
     */
    private static final String[] dataLabels = {"Device ID", "App Version", "Phone Brand", "Phone Name", "Phone Model","OS Version"};

    /**
     * A null value means the view model got no profile details, so sending is blocked and an error
     * dialog is shown; rows from an earlier emission are left in place.
     */
    private void showCollectedData(DiagnosticInfo data) {

        if (data != null) {
            renderItems(filterLabels(data.getInfo()));
        } else {

            sendButton.setEnabled(false);
            showError(getString(R.string.failed_to_collect_support_data));

        }
    }

    /**
     * Rebuilds itemList from scratch, keeping only devices that have both a status and a device
     * object, then inserts the profile at index 0 so the user comes first; for example, a user
     * with two reporting devices gives [user, device A, device B]. onItemSelected indexes this
     * same list by spinner position, so list and adapter must stay in step.
     */
    private void populateItems(SupportData data) {

        itemList.clear();
        List<DeviceWithStatus> items = data.getItems();
        if (items != null) {
            for (DeviceWithStatus device : items) {
                if (device != null && device.getStatus() != null && device.getDevice() != null) {
                    itemList.add(new ResultEntry(device.getDevice()));
                }
            }
        }

        if (data.getUserInfo() != null) {
            itemList.add(0, new ResultEntry(data.getUserInfo()));
        }
        devicesAdapter.setItems(itemList);

    }

    private void showError(String error) {

        ErrorDialog errorDialog = new ErrorDialog(getActivity());
        errorDialog.setTitleText(getString(R.string.error));

        String defaultError = getString(R.string.error_occurred);
        errorDialog.setMessageText(error == null ? defaultError : error);

        errorDialog.show();
    }

    /**
     * Clears earlier rows first so a new selection replaces the list instead of appending, then
     * inflates one title and value row per entry in map order.
     */
    private void renderItems(LinkedHashMap<String, String> data) {


        supportDataList.removeAllViews();

        for (Map.Entry<String, String> row : data.entrySet()) {
            View supportItem = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_support, supportDataList, false);
            ((TextView) supportItem.findViewById(R.id.item_title)).setText(row.getKey());
            ((TextView) supportItem.findViewById(R.id.item_text)).setText(row.getValue());

            supportDataList.addView(supportItem);
        }

    }

    /**
     * The send button and progress bar swap places, so the button cannot be pressed again while a
     * ticket is in flight.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies only the entries named in dataLabels, in that array's order, and drops labels the
     * source lacks; for example, when Device ID has been removed because no device is selected,
     * the result starts at App Version.
     */
    private LinkedHashMap<String, String> filterLabels(LinkedHashMap<String, String> data) {

        LinkedHashMap<String, String> filtered = new LinkedHashMap<>();

        for (String label : dataLabels) {
            String value = data.get(label);
            if (value != null) {
                filtered.put(label, data.get(label));
            }

        }

        return  filtered;
    }

    /**
     * Expects the host to be a BaseActivity with an action bar; each caller invokes this only
     * while the fragment is visible to the user.
     */
    private void configureActionBar() {
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.bottom_bar_support));
        ((BaseActivity) getActivity()).getSupportActionBar().setIcon(null);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Replaces the rows with an error layout and disables every input, so no ticket can be started
     * once the support state failed to load.
     */
    private void showDataError() {

        supportDataList.removeAllViews();
        View errorView = LayoutInflater.from(getActivity()).inflate(R.layout.support_data_error, supportDataList, false);
        supportDataList.addView(errorView);

        devicesSpinner.setEnabled(false);
        feedbackInput.setEnabled(false);
        sendButton.setEnabled(false);
    }

    private void sendTicket() {

        String text = feedbackInput.getText().toString();

        // Each press observes the same sendResult LiveData again with this fragment as owner and
        // observer, which LiveData ignores after the first time; codes arrive through onChanged.
        viewModel.sendTicket(text).observe(this, this);


    }

    private void clearInput() {

        // Emptying the text fires afterTextChanged, which disables the send button again.
        feedbackInput.setText("");
        // scroll back to top
        if (getView() != null) {
            getView().scrollTo(0, 0);
        }

    }

    /**
     * Code 0 shows progress; 1 hides it, shows the sent dialog and clears the form; 2 hides it and
     * shows an error dialog; any other code is ignored.
     */
    public void handleTicketStatus(TicketResult ticketResult) {

        switch (ticketResult.getCode()) {

            case 0:

                setLoading(true);
                break;

            case 1:

                setLoading(false);
                MessageSentDialogFragment messageSentDialogFragment = new MessageSentDialogFragment();
                messageSentDialogFragment.show(getChildFragmentManager(), MessageSentDialogFragment.class.getSimpleName());
                clearInput();
                break;

            case 2:

                Log.i(SupportFragment.class.getSimpleName(), "failed to send support ticket");
                setLoading(false);
                showError(getString(R.string.failed_to_send_support));
                break;

        }


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sendButton.setOnClickListener(this);
        // Created before the observers below, since populateItems and onItemSelected both read it.
        itemList = new ResultList();

        // Scoped to this fragment, so the view model and its LiveData survive configuration
        // changes; the factory supplies its repositories.
        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication)getActivity().getApplication()).getSupportPresenter()).get(SupportViewModel.class);

        UserSession  user = null;

        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = (UserSession ) getArgs().getSerializable("extra_user");
        }

        // Posting the user starts the support state chain, which waits on the user LiveData before
        // loading anything.
        if (user != null) {
            viewModel.setUser(user);
        }

        // The device is only remembered here; it is applied to the spinner once the support state
        // arrives.
        if (getArgs() != null && getArgs().containsKey("extra_device")) {
            Room selectedDevice = (Room) getArgs().getSerializable("extra_device");
            viewModel.setSelectedDevice(selectedDevice);
        }


        devicesAdapter = new DeviceSpinnerAdapter(getActivity());
        devicesSpinner.setAdapter(devicesAdapter);

        // On success the spinner is enabled only when the device list is not empty; the selection
        // listener is attached after populateItems, so itemList is filled before any selection
        // callback reads it.
        viewModel.getSupportState().observe(getViewLifecycleOwner(), new Observer<SupportData>() {
            @Override
            public void onChanged(final SupportData data) {

                if (data != null) {
                    if (data.getError() != null) {
                        showDataError();
                    } else {
                        devicesSpinner.setEnabled(!data.getItems().isEmpty());
                        feedbackInput.setEnabled(true);

                        populateItems(data);

                        devicesSpinner.setOnItemSelectedListener(SupportFragment.this);
                        devicesAdapter.notifyDataSetChanged();

                        // Applied on every state emission, so a refresh moves the spinner back to
                        // the device from the arguments.
                        Room selectedDevice = viewModel.getSelectedDevice();
                        if (selectedDevice != null) {
                            int selected = devicesAdapter.indexOfDevice(selectedDevice);
                            devicesSpinner.setSelection(selected);
                        }

                    }

                }

            }
        });

        // Done here as well as in setUserVisibleHint, because that callback skips this work while
        // the view does not exist yet.
        if (getUserVisibleHint()) {
            viewModel.getAnalytics().logScreen(getActivity(), SupportFragment.class.getSimpleName());
            configureActionBar();
        }


        // Diagnostic rows follow the spinner selection, and each selection starts a new load in
        // the view model.
        viewModel.getSupportData().observe(getViewLifecycleOwner(), data -> showCollectedData(data));

        // Send stays disabled until the text watcher sees at least one character.
        sendButton.setEnabled(false);

        feedbackInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Any non-empty text enables sending, and an empty field disables it again.
                sendButton.setEnabled(s.length() > 0);

            }
        });



    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        sendButton = rootView.findViewById(R.id.btnSend);
        feedbackInput = rootView.findViewById(R.id.etForm);
        supportDataList = rootView.findViewById(R.id.lvSupportData);
        progressBar = rootView.findViewById(R.id.progressBar);
        devicesSpinner = rootView.findViewById(R.id.devicesSpinner);
        feedbackTitle = rootView.findViewById(R.id.tvFeedbackTitle);

        return rootView;

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            sendTicket();
        }
    }

    @Override
    public void onChanged(@Nullable Object objectTicket) {
        // The cast holds because this fragment registers itself as observer only on the ticket
        // LiveData in sendTicket.
        onTicketStatus((TicketResult) objectTicket);
    }

    public void onTicketStatus(@Nullable TicketResult status) {
        if (status != null) {
            handleTicketStatus(status);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


        // Position indexes itemList, which populateItems built in adapter order with the user at
        // index 0.
        viewModel.setDeviceSelection(itemList.get(position).getInfo());

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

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

        // getView() is null before onCreateView, so an early call does nothing and
        // onActivityCreated covers that case.
        if (isVisibleToUser && getView() != null) {
            viewModel.getAnalytics().logScreen(getActivity(), SupportFragment.class.getSimpleName());
            configureActionBar();

        }

    }


}
