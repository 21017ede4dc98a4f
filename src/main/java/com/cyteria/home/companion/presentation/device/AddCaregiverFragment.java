/*
 * Collects a caregiver's name and phone number, checks the number with libphonenumber and hands it
 * to AddCaregiverViewModel for saving. onActivityCreated wires the listeners, copies fragment
 * arguments into the view model, and may prefill the form from a passed Contact or open the
 * first-caregiver dialog. A save click builds an E.164 number from the country-code spinner plus
 * the typed digits. When the view model has no contact, a dialog first asks whether to send an SMS.
 * The progress dialog is shared state: it is shown before a save or a details reload, and cleared
 * when the save-result or user-details LiveData reports back.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.Contact;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

/**
 * Acts as the TextWatcher for both input fields and the click listener for the save button. It is
 * also a raw Observer of the view model's save result, whose values it casts to Result<Contact>.
 */
public class AddCaregiverFragment extends BaseFragment implements TextWatcher, View.OnClickListener, Observer {

    private View saveButton;
    private EditText phoneField;
    private EditText caregiverNameField;
    private Spinner countryCodeSpinner;
    /**
     * Null, or the last progress dialog created. showProgress reuses it while it is showing, and
     * dismissProgress and onSaveResult set it back to null.
     */
    private ProgressDialog progressDialog;
    private AddCaregiverViewModel viewModel;
    private Dialog pendingDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_caregiver, container, false);
        caregiverNameField = view.findViewById(R.id.caregiverName);
        phoneField = view.findViewById(R.id.caregiverPhone);
        saveButton = view.findViewById(R.id.saveBtn);
        countryCodeSpinner = view.findViewById(R.id.country_code_spinner);
        return view;
    }

    /**
     * The signature matches a View click handler so it can be bound as a lambda; the View argument
     * is ignored.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Bound as the OK handler of the success dialog. getActivity returns null once the fragment is
     * detached, hence the check.
     */
    private void navigateBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        saveButton.setOnClickListener(this);
        // Starts disabled; afterTextChanged enables it only once both fields hold non-blank text.
        saveButton.setEnabled(false);
        caregiverNameField.addTextChangedListener(this);
        phoneField.addTextChangedListener(this);
        // Items come from a string-array resource. prefillPhone later selects an item by exact
        // text equal to '+' plus the country digits.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.countryCodes,
            R.layout.phone_code_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_phone_code_dropdown_item);
        countryCodeSpinner.setAdapter(adapter);

        // The factory comes from the application's device controller and the view model is scoped
        // to this fragment.
        viewModel = ViewModelProviders
                .of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getAddCaregiverViewModelFactory())
                .get(AddCaregiverViewModel.class);
        // Each argument is optional and handled on its own. EXTRA_CAREGIVER prefills the form and
        // passes the contact, which may be null, to the view model.
        if (getArgs() != null) {
            if (getArgs().containsKey("extra_user")) {
                UserSession session = (UserSession) getArgs().getSerializable("extra_user");
                viewModel.setUser(session);
            }
            if (getArgs().containsKey("EXTRA_PRIORITY")) {
                int arg = getArgs().getInt("EXTRA_PRIORITY");
                viewModel.setPriority(arg);
            }
            if (getArgs().containsKey("EXTRA_CAREGIVER")) {
                Contact caregiver = (Contact) getArgs().getSerializable("EXTRA_CAREGIVER");
                if (caregiver != null) {
                    caregiverNameField.setText(caregiver.getName());
                    // The text watchers are already attached, so setText here runs
                    // afterTextChanged, and a complete prefill enables the save button.
                    prefillPhone(caregiver.getPhoneNumber());
                }
                viewModel.setSelectedContact(caregiver);
            }
            // Only the presence of the key matters; its value is never read.
            if (getArgs().containsKey("EXTRA_FIRST_CAREGIVER_FLOW")) {
                showFirstCaregiverDialog();
            }
        }
        // The save result is observed with the fragment as owner and the user details with the
        // view lifecycle.
        viewModel.getSaveResult().observe(this, this);
        viewModel.getUserDetails().observe(getViewLifecycleOwner(), result -> onDetailsLoaded(result));
    }

    @SuppressWarnings("ConstantConditions")
    private void prefillPhone(String phone) {
        try {
            Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil.getInstance().parse(phone, "US");
            // The national significant number keeps a leading zero that belongs to it (as in
            // Italy), so the code and the field join back to the same number.
            phoneField.setText(PhoneNumberUtil.getInstance().getNationalSignificantNumber(parsedNumber));
            String code = "+" + parsedNumber.getCountryCode();
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) countryCodeSpinner.getAdapter();
            int position = adapter.getPosition(code);
            countryCodeSpinner.setSelection(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //nothing to do here
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after an edit in either field and re-reads both, so the button state never depends
        // on which field changed.
        String name = caregiverNameField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        saveButton.setEnabled(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone));
    }

    @Override
    public void onChanged(Object o) {
        // Save-result values are cast to Result<Contact>; the cast is unchecked.
        onSaveResult((Result<Contact>) o);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saveBtn:
                // Disabled first so repeat taps cannot start a second save; only a later text edit
                // enables it again.
                saveButton.setEnabled(false);
                String phoneNumber = getFullPhoneNumber();
                if (phoneNumber != null) {
                    // With no contact in the view model, the user first chooses whether an SMS is
                    // sent. Otherwise the caregiver is saved at once without an SMS.
                    if (viewModel.getContact() == null) {
                        showSmsDialog(caregiverNameField.getText().toString(), phoneNumber);
                    } else {
                        saveCaregiver(phoneNumber, false);
                    }
                } else {
                    showInvalidPhoneError();
                }
                break;
        }
    }

    private void showFirstCaregiverDialog() {
        // Not cancelable, so the user must press a button. "Use mine" reloads the user's own
        // details; the other button only closes the dialog.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View root = inflater.inflate(R.layout.dialog_first_caregiver, null);
        root.findViewById(R.id.useMine).setOnClickListener(v -> useMyNumber(dialog, v));
        root.findViewById(R.id.newNumber).setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.show();
        pendingDialog = dialog;
    }

    // Loads the user's own details so they prefill the form
    private void useMyNumber(Dialog dialog, View v) {
        dialog.dismiss();
        // The progress dialog has no message and stays up until onDetailsLoaded receives an error
        // or a value carrying details.
        showProgress(null);
        reloadUserDetails();
    }

    /**
     * Error and value are checked separately. A result with both shows the error and still
     * prefills the form. A result with neither leaves the progress dialog open.
     */
    private void onDetailsLoaded(Result<CareGiverInfo> result) {
        if (result != null && result.getError() != null) {
            dismissProgress();
            showError(getResources().getString(R.string.error_getting_details));
        }
        if (result != null && result.getValue() != null && result.getValue().getDetails() != null) {
            UserProfile details = result.getValue().getDetails();
            caregiverNameField.setText(details.getName());
            prefillPhone(details.getPhoneNumber());
            dismissProgress();
        }
    }

    private void showProgress(String message) {
        // Only one progress dialog exists at a time. While one is showing the call is ignored,
        // including its new message.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(null);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void showSmsDialog(String name, String phoneNumber) {
        // Kept in a field so the two button handlers can dismiss it and drop the reference before
        // saving.
        sendSmsDialog = new Dialog(getActivity());
        sendSmsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (sendSmsDialog.getWindow() != null) {
            sendSmsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_add_caregiver, null);
        ((TextView) root.findViewById(R.id.msg)).setText(getString(R.string.msg_add_caregiver, name));
        root.findViewById(R.id.btnSendSms).setOnClickListener(v -> sendSmsAndSave(phoneNumber, v));
        root.findViewById(R.id.btnDone).setOnClickListener(v -> saveWithoutSms(phoneNumber, v));
        sendSmsDialog.setContentView(root);
        sendSmsDialog.setCancelable(false);
        sendSmsDialog.show();
        pendingDialog = sendSmsDialog;
    }

    private void sendSmsAndSave(String phoneNumber, View v) {
        sendSmsDialog.dismiss();
        sendSmsDialog = null;
        saveCaregiver(phoneNumber, true);
    }

    private void saveWithoutSms(String phoneNumber, View v) {
        sendSmsDialog.dismiss();
        sendSmsDialog = null;
        saveCaregiver(phoneNumber, false);
    }

    /**
     * The name is sent untrimmed; the phone is the E.164 string. The outcome arrives later on the
     * save-result LiveData and reaches onSaveResult.
     */
    private void saveCaregiver(String phoneNumber, boolean sendSms) {
        showProgress(getString(R.string.details_saving));
        hideKeyboard();

        String name = caregiverNameField.getText().toString();
        viewModel.saveContact(name, phoneNumber, sendSms);
    }

    private Dialog sendSmsDialog;

    private void reloadUserDetails() {
        // Starts a reload whose result comes back through the user-details observer to
        // onDetailsLoaded.
        viewModel.refreshUser();
    }

    private void showError(String message) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setTitleText(getString(R.string.error));
        String error = getString(R.string.error_occurred);
        // A null message falls back to the generic error text.
        dialog.setMessageText(message == null ? error : message);
        dialog.show();
    }

    @SuppressWarnings("ConstantConditions")
    private String getFullPhoneNumber() {
        // Joins the selected code and the raw digits, so "+1" and "5551234567" give
        // "+15551234567", which formats back to the same E.164 string. Returns null when parsing
        // throws or when the number is not valid for its region; callers treat null as invalid
        // input.
        String phoneNumber = countryCodeSpinner.getSelectedItem().toString() + phoneField.getText().toString();
        try {
            Phonenumber.PhoneNumber parsedNumber = PhoneNumberUtil.getInstance().parse(phoneNumber, "US");
            return PhoneNumberUtil.getInstance().isValidNumber(parsedNumber)
                ? PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    private void showInvalidPhoneError() {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setTitleText(getString(R.string.phone_invalid_error_title));
        dialog.setMessageText(getString(R.string.phone_invalid_error_text));
        dialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showProgress always builds a
        // fresh one.
        progressDialog = null;
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (view != null && inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Pressing OK on the success dialog leaves this screen through the activity's back handling.
     */
    public void showCaregiverAdded() {
        EmailSentDialog dialog = new EmailSentDialog(getActivity());
        dialog.setTitleText(getString(R.string.title_caregiver_added_successfully));
        dialog.setOnOkClickListener(this::navigateBack);
        dialog.show();
    }

    /**
     * A null result counts as success; only a result carrying an error shows the save-error
     * dialog. The progress dialog is dismissed whether or not it is showing.
     */
    public void onSaveResult(Result<Contact> result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (result == null || result.getError() == null) {
            showCaregiverAdded();
        } else {
            showError(getString(R.string.error_saving_caregiver));
        }
    }

    @Override
    public void onDestroy() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
        super.onDestroy();
    }

}
