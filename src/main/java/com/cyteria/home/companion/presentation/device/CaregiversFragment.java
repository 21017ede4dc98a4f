/*
 * Shows the user's caregivers from EmergencyContactsViewModel. The user can add caregivers, up to
 * four, or reorder them in an action-mode edit state; when the screen is opened from the intro
 * flow, a done button finishes IntroActivity. Loaded contacts arrive on getContacts and decide
 * whether the list, the error view and the add button are visible. A reordered list is saved
 * through updateContacts, and the outcome arrives on getContactsState, which the fragment observes
 * as a raw Observer. Adding or editing a caregiver is delegated to the host activity through
 * AddCaregiverCallback, and the intro paths also require the host to be an IntroActivity.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.presentation.AddCaregiverCallback;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.BehaviorProvider;
import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;
import com.cyteria.home.companion.cache.Contact;

public class CaregiversFragment extends BaseFragment implements View.OnClickListener, Observer, CaregiverListAdapter.CaregiverClickListener, BehaviorProvider {

    private boolean editMode;
    /**
     * Set only from the extra_user argument; while it is null, openCaregiverForm does nothing.
     */
    private UserSession user;
    /**
     * Non-null while the edit action mode is on screen; onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private TextView bottomText;
    private View errorView;
    private View progressBar;
    private View mainLayout;
    private View actionModeView;
    private View addCaregiverButton;
    private View doneButton, finishButton;
    private ActionMode.Callback actionModeCallback;
    private EmergencyContactsViewModel viewModel;
    private ItemTouchHelper itemTouchHelper;
    private RecyclerView caregiversList;
    private CaregiverListAdapter adapter;
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caregivers, container, false);
        caregiversList = view.findViewById(R.id.list);
        // Inflated without a parent so it can later become the action mode's custom view, which
        // carries the finish button.
        actionModeView = inflater.inflate(R.layout.caregivers_action_mode_layout, null);
        finishButton = actionModeView.findViewById(R.id.finish);
        doneButton = view.findViewById(R.id.doneBtn);
        progressBar = view.findViewById(R.id.progressBar);
        mainLayout = view.findViewById(R.id.mainLayout);
        errorView = view.findViewById(R.id.errorText);
        addCaregiverButton = view.findViewById(R.id.addCaregiver);
        bottomText = view.findViewById(R.id.bottomText);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addCaregiverButton.setOnClickListener(this);

        viewModel = ViewModelProviders
            .of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getEmergencyContactsViewModelFactory())
            .get(EmergencyContactsViewModel.class);
        // Editing is true only for the intro flow. It decides whether the done button appears and
        // whether a load failure shows a blocking dialog.
        viewModel.setEditing(getArgs() != null && getArgs().containsKey("EXTRA_FROM_INTRO"));
        if (getArgs() != null && getArgs().containsKey("extra_user")) {
            user = (UserSession) getArgs().getSerializable("extra_user");
            viewModel.setSession(user);
        }

        // The contact list is observed with the view lifecycle; save results on the contacts state
        // are observed with the fragment as owner.
        viewModel.getContacts().observe(getViewLifecycleOwner(), result -> onCaregiversLoaded(result));
        viewModel.getContactsState().observe(this, this);
        adapter = new CaregiverListAdapter(this);
        caregiversList.setAdapter(adapter);
        caregiversList.setLayoutManager(new LinearLayoutManager(getActivity()));

        finishButton.setOnClickListener(this);
        actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu was not changed; the mode shows only the custom
                // view.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Closing the mode by any route, including the bar's own close control, also
                // leaves edit mode.
                setEditMode(false);
                actionMode = null;
            }
        };
        // The touch helper is created here but attached to the list only in edit mode, so dragging
        // is possible only there.
        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        adapter.setItemTouchHelper(itemTouchHelper);
    }

    /**
     * For a new caregiver, callers pass the current list size, which is the next free index.
     */
    private void openCaregiverAt(int position) {
        openCaregiverForm(position, false);
    }

    private void openCaregiverForm(int position, boolean showSmsDialog) {
        if (user != null) {
            ((AddCaregiverCallback) getActivity()).showAddCaregiver(null, user, null, position, showSmsDialog);
        }
    }

    /**
     * The host must be an IntroActivity; the skip finishes the intro without a caregiver.
     */
    private void skipFirstCaregiver(Dialog dialog, View v) {
        dialog.dismiss();
        ((IntroActivity) getActivity()).finishWithResult();
    }

    private void onSkipStepClicked(View view) {
        ((IntroActivity) getActivity()).finishWithResult();
    }

    /**
     * Toggles adapter editing, the done button (intro flow only), the add button, the bottom text,
     * the action mode and drag support together.
     */
    private void setEditMode(boolean edit) {
        this.editMode = edit;
        adapter.setEditMode(edit);
        if (getArgs() != null && getArgs().containsKey("EXTRA_FROM_INTRO")) {
            doneButton.setVisibility(edit ? View.GONE : View.VISIBLE);
        }
        // listSize is -1 when contacts have not loaded, which still counts as fewer than four, so
        // the add button shows outside edit mode.
        int listSize = viewModel.getContacts().getValue() != null && viewModel.getContacts().getValue().getValue() != null
            ? viewModel.getContacts().getValue().getValue().size() : -1;
        // At most four caregivers can be added
        addCaregiverButton.setVisibility(!edit && listSize < 4 ? View.VISIBLE : View.GONE);
        bottomText.setVisibility(edit ? View.GONE : View.VISIBLE);
        if (edit) {
            if (actionMode == null) {
                // Started only once per edit session; the custom view supplies the finish button.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setCustomView(actionModeView);
            }
            itemTouchHelper.attachToRecyclerView(caregiversList);
        } else {
            // Detaching with null turns drag-to-reorder off.
            itemTouchHelper.attachToRecyclerView(null);
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Shown when done is pressed with an empty list. It is not cancelable: the user either adds a
     * caregiver at index 0 or skips and finishes the intro.
     */
    private void showDefaultCaregiverDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View root = inflater.inflate(R.layout.dialog_default_caregiver, null);
        ((TextView) root.findViewById(R.id.msg)).setText(getString(R.string.default_caregiver_dialog_msg));
        root.findViewById(R.id.addCaregiver).setOnClickListener(v -> onAddCaregiverClicked(dialog, v));
        root.findViewById(R.id.skip).setOnClickListener(v -> skipFirstCaregiver(dialog, v));
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onAddCaregiverClicked(Dialog dialog, View v) {
        dialog.dismiss();
        openCaregiverAt(adapter.getCaregivers().size());
    }

    private void onCaregiversLoaded(Result<ContactList> result) {
        // Every emission, success or failure, hides the spinner and enables done.
        progressBar.setVisibility(View.GONE);
        doneButton.setEnabled(true);
        if (result != null) {
            if (result.getValue() != null) {
                errorView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                if (viewModel.isEditing()) {
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setOnClickListener(this);
                }
                ContactList caregivers = result.getValue();

                // Opens the add form once, with the SMS dialog flag set. The key is removed so
                // later emissions do not reopen it, and this happens only for an empty list, so
                // the index passed is 0.
                if (getArgs() != null && getArgs().containsKey("EXTRA_OPEN_ADD_CAREGIVERS") && caregivers.isEmpty()) {
                    getArgs().remove("EXTRA_OPEN_ADD_CAREGIVERS");
                    openCaregiverForm(caregivers.size(), true);
                }

                adapter.setCaregivers(caregivers);
                adapter.notifyDataSetChanged();
                // Example: with three caregivers the add button stays visible; with four it is
                // hidden.
                addCaregiverButton.setVisibility(caregivers.size() < 4 ? View.VISIBLE : View.GONE);
                // The edit menu is offered only when there is at least one caregiver to reorder.
                setHasOptionsMenu(caregivers.size() > 0);
            } else {
                // In the intro flow a failure also shows a blocking dialog whose action skips the
                // step; the inline error view is shown either way.
                if (viewModel.isEditing()) {
                    showLoadError();
                }
                mainLayout.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showError(String message) {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setTitleText(getString(R.string.error));
        String error = getString(R.string.error_occurred);
        dialog.setMessageText(message == null ? error : message);
        dialog.show();
    }

    private void saveCaregivers() {
        showProgress(getString(R.string.updating_caregivers));
        // The list sent is the adapter's current, reindexed list. The result comes back through
        // getContactsState to onSaveResult.
        viewModel.updateContacts(adapter.getCaregivers());
    }

    private void showLoadError() {
        ErrorDialog dialog = new ErrorDialog(getActivity());
        dialog.setTitleText(getString(R.string.error));
        dialog.setMessageText(getString(R.string.caregives_failure_msg));
        dialog.setOkText(getString(R.string.skip_this_step));
        dialog.setOnOkClickListener(view -> onSkipStepClicked(view));
        dialog.setCancelable(false);
        dialog.show();
    }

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

    public void onSaveResult(Result<ContactList> result) {
        // Closes the progress dialog created by saveCaregivers; a tab rebuilt after the save (e.g.
        // turned) gets the kept result again and has none.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (result != null && result.getError() != null) {
            showError("Error saving the updated list. Please try again later");
        }
    }

    @Override
    public void onChanged(Object o) {
        onSaveResult((Result<ContactList>) o);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addCaregiver:
                openCaregiverAt(adapter.getCaregivers().size());
                break;
            // Reindexing runs before the save so updateContacts receives the reindexed list; edit
            // mode ends first so the UI returns to normal behind the progress dialog.
            case R.id.finish:
                adapter.reindexCaregivers();
                setEditMode(false);
                saveCaregivers();
                break;
            case R.id.doneBtn:
                // Finishing the intro with an empty list first asks whether to add a default
                // caregiver.
                if (adapter.getCaregivers().isEmpty()) {
                    showDefaultCaregiverDialog();
                } else {
                    ((IntroActivity) getActivity()).finishWithResult();
                }
                break;
        }
    }

    /**
     * Opens the existing caregiver at its position, with no SMS dialog.
     */
    @Override
    public void onCaregiverClick(Contact caregiver, int position) {
        ((AddCaregiverCallback) getActivity()).showAddCaregiver(null, user, caregiver, position, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_caregivers, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit mode is entered only after contacts have loaded successfully.
        if (item.getItemId() == R.id.action_edit &&
            viewModel.getContacts().getValue() != null && viewModel.getContacts().getValue().getValue() != null) {
            setEditMode(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The getView check skips calls made before the view exists. Becoming visible logs a screen
     * view and sets the action bar. Becoming hidden leaves edit mode so the action mode and
     * dragging do not linger on another page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            if (isVisibleToUser) {
                viewModel.getAnalytics().logScreen(getActivity(), CaregiversFragment.class.getSimpleName());
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.bottom_bar_caregivers);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(null);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                setEditMode(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the action bar setup when returning to a page that is already visible, where the
        // visibility hint does not change.
        if (getUserVisibleHint()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.bottom_bar_caregivers);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }
}
