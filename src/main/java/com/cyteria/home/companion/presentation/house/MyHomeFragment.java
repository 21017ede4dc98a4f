/*
 * Lets the user view and edit their home's name, address and notes. On start it posts the user
 * session from the args and shows a progress dialog until the home loads; a loaded home fills the
 * fields and the title, and a failure shows a dialog that goes back. Name and notes edits update
 * remaining-character counters and the save button, which is enabled only when name and address
 * are both non-blank. Address edits send autocomplete queries whose predictions appear in a popup
 * under the field. Save posts the details, then the save result either closes the screen or shows
 * an error.
 */
package com.cyteria.home.companion.presentation.house;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.LocationInfo;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class MyHomeFragment extends BaseFragment implements TextWatcher, View.OnClickListener, Observer<Result<LocationInfo>> {

    private HouseViewModel viewModel;

    private EditText nameInput;
    private EditText addressInput;
    private View saveButton;
    private EditText notesInput;
    private TextView nameCounter;
    private TextView notesCounter;
    private ProgressDialog progressDialog;
    private PopupWindow suggestionsPopup;
    private ArrayAdapter<Spannable> suggestionAdapter;
    /**
     * Kept in a field so onSuggestionSelected can detach and reattach the same instance.
     */
    private TextWatcher addressWatcher;


    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Kept separate from the fragment's own watcher so it can be detached while a chosen
     * suggestion is written into the field.
     */
    class AddressWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Empty text sends no query, so the previous predictions are kept rather than cleared.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // lookup address suggestions
            updateSaveButton();
            if (!TextUtils.isEmpty(s.toString())) {
                viewModel.setAddressQuery(s.toString());
            }
        }
    }

    private void showAddressSuggestions(Context context) {
        // Sized to the address field's width and five field heights, and anchored as a drop-down
        // below it.
        suggestionsPopup = new PopupWindow(addressInput, addressInput.getWidth(), addressInput.getHeight() * 5);
        View suggestionsView = LayoutInflater.from(getActivity()).inflate(R.layout.address_auto_complete, null, false);
        ListView list = (ListView) suggestionsView.findViewById(R.id.list_address_suggestion);
        suggestionAdapter = new ArrayAdapter<>(context, R.layout.spinner_phone_code_dropdown_item);
        list.setOnItemClickListener((parent, view, position, id) -> onSuggestionSelected(parent, view, position, id));
        list.setAdapter(suggestionAdapter);
        suggestionsPopup.setContentView(suggestionsView);
        suggestionsPopup.showAsDropDown(addressInput);
    }

    /**
     * Detaching the watcher stops setText from sending a new query that would reopen the popup.
     * Clearing the field makes the next prediction response build a fresh popup.
     */
    private void onSuggestionSelected(AdapterView parent, View view, int position, long id) {
        Spannable suggestion = suggestionAdapter.getItem(position);
        addressInput.removeTextChangedListener(addressWatcher);
        addressInput.setText(suggestion);
        suggestionsPopup.dismiss();
        suggestionsPopup = null;
        addressInput.addTextChangedListener(addressWatcher);
    }

    /**
     * Responses are dropped unless the address field has focus. An open popup is reused, and its
     * entries are replaced by this response's full texts.
     */
    private void showPredictions(FindAutocompletePredictionsResponse response) {
        if (addressInput.hasFocus()) {
            if (suggestionsPopup == null) {
                showAddressSuggestions(getActivity());
            }

            suggestionAdapter.clear();

            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                suggestionAdapter.add(prediction.getFullText(null /* Optional style to apply to bolded text of the prediction */));
            }
        }
    }

    /**
     * Creates a dialog only when none is showing, so a second call while one is visible keeps the
     * first message.
     */
    private void showProgress(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(null);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * The popup is dismissed before saving so it is not left over the screen while the save runs.
     */
    private void save() {
        showProgress(getString(R.string.details_saving));
        hideKeyboard();

        String houseName = nameInput.getText().toString();
        String houseAddress = addressInput.getText().toString();
        String houseNotes = notesInput.getText().toString();
        if (suggestionsPopup != null) {
            suggestionsPopup.dismiss();
            suggestionsPopup = null;
        }
        viewModel.saveDetails(houseName, houseAddress, houseNotes);
    }

    /**
     * Falls back to the generic error text when the error has no message.
     */
    private void showError(String errorMessage) {
        final ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setTitleText(getString(R.string.error));
        String defaultMessage = getString(R.string.error_occurred);
        dialog.setMessageText(errorMessage == null ? defaultMessage : errorMessage);
        dialog.show();
    }

    /**
     * Nulling the field makes the next showProgress build a new dialog.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * Used when loading fails; pressing OK leaves the screen through goBack.
     */
    private void showConnectionError() {
        final ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setTitleText(getString(R.string.error_occurred));
        dialog.setMessageText(getString(R.string.connection_error));
        dialog.setOnOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goBack();
            }
        });
        dialog.show();
    }

    private void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Trimming makes whitespace-only input count as empty; for example a name of "   " keeps the
     * button disabled.
     */
    private void updateSaveButton() {
        String houseName = nameInput.getText().toString().trim();
        String houseAddress = addressInput.getText().toString().trim();
        saveButton.setEnabled(!TextUtils.isEmpty(houseName) && !TextUtils.isEmpty(houseAddress));
    }

    /**
     * A null result or one without an error counts as success and leaves the screen; only a result
     * with an error shows the error dialog.
     */
    public void onSaveResult(Result<LocationInfo> saveResult) {
        hideProgress();

        if (saveResult != null && saveResult.getError() != null) {
            showError(saveResult.getError().getMessage());
        } else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSaveButton();
        // Shows remaining characters as limit minus current length; for example with a limit of 30
        // and 12 characters typed it shows 18.
        nameCounter.setText("" + (getResources().getInteger(R.integer.device_name_chars_limit) - nameInput.getText().length()));
        notesCounter.setText("" + (getResources().getInteger(R.integer.notes_chars_limit) - notesInput.getText().length()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Watchers and the click listener are attached before the view model exists. The save button
     * starts disabled until both required fields hold text.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nameInput.addTextChangedListener(this);
        notesInput.addTextChangedListener(this);
        addressWatcher = new AddressWatcher();
        addressInput.addTextChangedListener(addressWatcher);

        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);

        viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getHouseController()).get(HouseViewModel.class);

        // Without a user in the args nothing is posted, so the home chain never runs and the
        // loading dialog stays up.
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            UserSession user = (UserSession) getArgs().getSerializable("extra_user");

            if (null != user) {
                viewModel.setUser(user);
            }
        }

        // Dismissed by the first home result, whether success or failure.
        showProgress(getString(R.string.loading));

        viewModel.getHome().observe(getViewLifecycleOwner(), new Observer<Result<LocationInfo>>() {
            @Override
            public void onChanged(@Nullable Result<LocationInfo> locationInfoResult) {
                hideProgress();

                if (null != locationInfoResult && locationInfoResult.getValue() != null) {
                    LocationInfo info = locationInfoResult.getValue();

                    ((BaseActivity) getActivity()).getSupportActionBar().setTitle(info.getName());
                    nameInput.setText(info.getName());
                    // Setting the address fires AddressWatcher and sends a query, but
                    // showPredictions ignores the response unless the address field has focus.
                    addressInput.setText(info.getAddress());
                    notesInput.setText(info.getComments());
                } else {
                    // A null result or a result without a value is treated as a connection
                    // failure.
                    showConnectionError();
                }
            }
        });

        // This fragment handles save results through onChanged, which passes them to onSaveResult.
        viewModel.getSaveResult().observe(getViewLifecycleOwner(), this);

        // Each predictions response goes to showPredictions, which fills the address popup.
        viewModel.getPredictions().observe(getViewLifecycleOwner(), response -> showPredictions(response));

    }

    @Override
    public void onChanged(@Nullable Result<LocationInfo> saveResult) {
        onSaveResult(saveResult);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.saveBtn:
                save();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are cached in fields because the watchers and observers attached in
        // onActivityCreated use them.
        View root = inflater.inflate(R.layout.fragment_my_home, container, false);

        nameInput = (EditText) root.findViewById(R.id.homeName);
        addressInput = (EditText) root.findViewById(R.id.homeAddress);
        nameCounter = (TextView) root.findViewById(R.id.homeCounter);
        notesInput = (EditText) root.findViewById(R.id.note);
        notesCounter = (TextView) root.findViewById(R.id.noteCounter);
        saveButton = root.findViewById(R.id.saveBtn);

        return root;
    }

    @Override
    public void onDestroy() {
        // Dismisses any progress dialog so none stays open after the fragment is destroyed.
        hideProgress();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The popup is dismissed and forgotten, so the next predictions build a new one after the
        // fragment resumes.
        if (suggestionsPopup != null) {
            suggestionsPopup.dismiss();
            suggestionsPopup = null;
        }

        super.onPause();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
