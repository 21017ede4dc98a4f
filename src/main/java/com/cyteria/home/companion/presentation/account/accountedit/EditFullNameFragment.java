/*
 * Screen for editing the account's full name. The view model loads the user, and the loaded name
 * fills the field, with save enabled only on success. Save trims the name, shows progress, hides
 * the keyboard and calls updateName. The update observer then shows a success dialog whose OK goes
 * back, or an error dialog.
 */
package com.cyteria.home.companion.presentation.account.accountedit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.EmailSentDialog;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class EditFullNameFragment extends BaseFragment
        implements TextWatcher, View.OnClickListener {

    private View progressBar;
    private View saveButton;
    private EditText nameField;
    private NameEditViewModel viewModel;

    private Observer<Result<CareGiverInfo>> userObserver;
    private Observer<Result<CareGiverInfo>> updateObserver;

    private void showSuccessDialog() {
        EmailSentDialog successDialog = new EmailSentDialog(getActivity());
        successDialog.setTitleText(getString(R.string.updated_successfully));
        successDialog.setMessageText(getString(R.string.name_updated_successfully));
        successDialog.setOnOkClickListener(view -> goBack(view));
        successDialog.show();
    }

    /**
     * Assumes the fragment is still attached, since getActivity() is used without a check.
     */
    private void goBack(View view) {
        getActivity().onBackPressed();
    }

    /**
     * A null message, such as an error without one, falls back to the generic error text.
     */
    private void showError(String message) {
        ErrorDialog errorDialog = new ErrorDialog(getActivity());
        errorDialog.setTitleText(getString(R.string.error));
        final String defaultMessage = getString(R.string.error_occurred);
        final String messageToShow = message == null ? defaultMessage : message;
        errorDialog.setMessageText(messageToShow);
        errorDialog.show();
    }

    private boolean isSuccess(Result<CareGiverInfo> result) {
        return result != null && result.getValue() != null && result.getValue().getDetails() != null;
    }

    /**
     * The keyboard is closed through the focused view's window token; nothing happens when no view
     * has focus.
     */
    private void hideKeyboard() {
        final Activity activity = getActivity();
        if (activity != null) {
            View focusedView = activity.getCurrentFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (focusedView != null && inputManager != null) {
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        saveButton.setEnabled(true);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String name = nameField.getText().toString().trim();
        saveButton.setEnabled(!TextUtils.isEmpty(name));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CyteriaHomeCompanionApplication app =
                ((CyteriaHomeCompanionApplication) getActivity().getApplication());
        // This screen's view model comes from the application's getAccountEditSettings factory.
        viewModel = ViewModelProviders.of(this, app.getAccountEditSettings()).get(NameEditViewModel.class);
        final UserSession user;
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = (UserSession) getArgs().getSerializable("extra_user");
        } else {
            user = null;
        }
        if (user != null) {
            viewModel.setUser(user);
        }
        saveButton.setEnabled(false);
        // setText triggers afterTextChanged, which would enable save for any non-empty name, so
        // the setEnabled that follows must stay after it to have the final say. On failure the
        // field is cleared and save stays disabled.
        userObserver = new Observer<Result<CareGiverInfo>>() {
            @Override
            public void onChanged(Result<CareGiverInfo> result) {
                boolean isSuccess = isSuccess(result);
                String name = isSuccess ? result.getValue().getDetails().getName() : null;
                nameField.setText(name);
                saveButton.setEnabled(isSuccess);
            }
        };
        viewModel.getUserLoadResult().observe(getViewLifecycleOwner(), userObserver);
        // Null results are ignored; loading hides in both branches before a dialog opens.
        updateObserver = new Observer<Result<CareGiverInfo>>() {
            @Override
            public void onChanged(Result<CareGiverInfo> result) {
                if (result != null) {
                    if (result.getValue() != null) {
                        hideLoading();
                        showSuccessDialog();
                    } else {
                        hideLoading();
                        showError(result.getError().getMessage());
                    }
                }
            }
        };
        // Bound to the view, so a recreated view's observer replaces this one instead of being
        // added beside it; the new one gets the last result.
        viewModel.getUpdateResult().observe(getViewLifecycleOwner(), updateObserver);
    }

    @Override
    public void onClick(View view) {
        // Save's click listener is attached in onCreateView, and the trimmed name is what gets
        // sent.
        if (view.getId() == R.id.btnSave) {
            showLoading();
            hideKeyboard();
            viewModel.updateName(nameField.getText().toString().trim());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Binds the views and attaches both listeners; the view model and observers are set up in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_edit_full_name, container, false);
        nameField = (EditText) view.findViewById(R.id.etFullName);
        nameField.addTextChangedListener(this);
        saveButton = view.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }
}
