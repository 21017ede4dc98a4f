/*
 * Drives the screen where a paired device is renamed, its room type is shown, its picture is
 * updated and it can be unpaired, all through DeviceViewModel. onActivityCreated copies the
 * fragment arguments into the view model, then observes four streams: device details fill the
 * form, the rename result answers a save, the unpair result answers an unpair, and combined
 * devices answer a picture update. Saving shows a blocking progress dialog, and onSaveResult
 * dismisses it when the rename result arrives. Unpairing goes from the menu to a confirmation, then to
 * its own progress dialog, which onUnpairComplete closes before reporting code 100 to the target
 * fragment. Request code 222 carries picture results back into the view model.
 */
package com.cyteria.home.companion.presentation.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseActivity;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.dialog.ErrorDialog;

public class DeviceNameFragment extends BaseFragment implements View.OnClickListener, Observer<Result<Room>> {

	/**
	 * Callbacks the hosting activity must provide; onActivityCreated casts the activity to this
	 * type, so a host that does not implement it fails there with a ClassCastException.
	 */
	public interface DeviceNameHost {
		void onUserAndDeviceReady(UserSession user, Room device);

		void onFinished();
	}

	private View saveButton;
	private EditText deviceNameInput;
	private TextView deviceNameCounter;
	private ProgressDialog progressDialog;
	private ProgressDialog unpairProgressDialog;

	private ImageView roomImage;
	private TextView roomName;
	private View imageLoader;

	private DeviceViewModel viewModel;
	private DeviceNameHost listener;

	/**
	 * Only caches the child views; nothing is wired until onActivityCreated, which needs the
	 * activity and the arguments.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_device_name, container, false);
		saveButton = view.findViewById(R.id.saveBtn);
		deviceNameInput = view.findViewById(R.id.deviceName);
		deviceNameCounter = view.findViewById(R.id.deviceNameCounter);
		roomImage = view.findViewById(R.id.room_image);
		roomName = view.findViewById(R.id.room_name);
		imageLoader = view.findViewById(R.id.imageLoader);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_unpair, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save stays disabled while the confirmation is open, and onUnpairDismissed or
		// onUnpairComplete turns it back on; the serial is null when no device has been selected
		// yet.
		if (item.getItemId() == R.id.action_unpair) {
			saveButton.setEnabled(false);
			String serial = viewModel.getSelectedDevice().getValue() != null ? viewModel.getSelectedDevice().getValue().getId() : null;
			showUnpairConfirmation(serial);
		}
		// Every item counts as handled, including ones this menu did not inflate.
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listener = (DeviceNameHost) getActivity();

		// The view model is scoped to this fragment and built by the application's factory, so it
		// survives configuration changes for as long as the fragment does.
		viewModel = ViewModelProviders.of(this, ((CyteriaHomeCompanionApplication) getActivity().getApplication()).getDevicePresenter()).get(DeviceViewModel.class);

		if (getArgs() != null) {
			if (getArgs().containsKey("extra_device")) {
				Room device = (Room) getArgs().getSerializable("extra_device");
				viewModel.setSelectedDevice(device);
				if (device != null)
					((BaseActivity) getActivity()).getSupportActionBar().setTitle(device.getName());
			}

			// The unpair menu is hidden while pairing and shown otherwise; when there are no
			// arguments at all, setHasOptionsMenu is never called and no menu appears.
			if (getArgs().containsKey("EXTRA_FROM_PAIRING")) {
				Boolean fromPairing = getArgs().getBoolean("EXTRA_FROM_PAIRING");
				viewModel.setPairingMode(fromPairing);
				setHasOptionsMenu(!fromPairing);
			} else {
				setHasOptionsMenu(true);
			}

			if (getArgs().containsKey("EXTRA_FROM_INTRO")) {
				viewModel.setDeviceOwner(getArgs().getBoolean("EXTRA_FROM_INTRO"));
			}

			if (getArgs().containsKey("extra_user")) {
				UserSession user = (UserSession) getArgs().getSerializable("extra_user");
				viewModel.setSession(user);
			}
		}

		// Unpair outcomes arrive on the unpair result stream, bound to the view lifecycle so
		// the callback never touches views that are gone.
		viewModel.getUnpairResult().observe(getViewLifecycleOwner(), this::onUnpairComplete);

		// Inputs stay locked and the loader shows until the first details result arrives and the
		// observer below unlocks them.
		setInputsEnabled(false);
		postLoaderVisibility(View.VISIBLE);

		viewModel.getDeviceDetails().observe(getViewLifecycleOwner(), (Result<DeviceInfo> result) -> {
			postLoaderVisibility(View.GONE);
			if (result == null || result.getValue() == null) {
				showConnectionError();
			} else {
				setInputsEnabled(true);
				final DeviceInfo deviceDetails = result.getValue();
				// The loaded name is filled in only while the field is empty, so a later emission
				// never overwrites what the user typed.
				if (deviceNameInput.getText().toString().isEmpty()) {
					deviceNameInput.setText(deviceDetails.getDisplayName());
				}
				final int typeIndex = deviceDetails.getRoomType();
				// The room type is used as an index into DeviceType.values(), so it must be a
				// valid index; for example 2 selects the third constant, and a value outside the
				// range throws.
				DeviceType type = DeviceType.values()[typeIndex];
				roomImage.setImageResource(type.getImageResId());
				roomName.setText(type.getLabel());
			}

		});

		// Save results are observed against the fragment itself, and onChanged forwards each one
		// to onSaveResult.
		viewModel.getRenameResult().observe(this, this);

		saveButton.setOnClickListener(this);
		roomImage.setOnClickListener(this);
		deviceNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String deviceName = deviceNameInput.getText().toString();
				// Save is enabled only when the name has a non-whitespace character, so "   "
				// keeps it off.
				saveButton.setEnabled(!deviceName.trim().isEmpty());
				// Shows the characters still allowed: with a limit of 20 and "Kitchen" typed (7
				// chars) the counter reads 13.
				deviceNameCounter.setText("" + (getResources().getInteger(R.integer.device_name_chars_limit) - s.length()));
			}
		});

		// Answers the picture update started in onActivityResult: the progress dialog is cleared
		// either way, and on success the form is locked again with the loader shown until the
		// details observer next emits.
		viewModel.getCombinedDevices().observe(this, new Observer<Result<Room>>() {
			@Override
			public void onChanged(Result<Room> result) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog = null;
				if (result.getError() != null) {
					final ErrorDialog dialog = new ErrorDialog(getActivity());
					dialog.setTitleText(getString(R.string.error_occurred));
					dialog.setMessageText(getString(R.string.connection_error));
					dialog.show();
				} else {
					setInputsEnabled(false);
					postLoaderVisibility(View.VISIBLE);
					viewModel.setSelectedDevice(result.getValue());
				}
			}
		});
	}

	/**
	 * Posting to the loader's queue runs the change on the UI thread after the current pass,
	 * whichever thread the caller is on.
	 */
	private void postLoaderVisibility(final int visibility) {
		imageLoader.post(() -> setLoaderVisibility(visibility));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.saveBtn:
				saveDevice();
				break;
			case R.id.room_image:
				pickPicture();
				break;
		}
	}

	/**
	 * Offers a picked picture or, through ProfilePictureDeletionActivity, deleting the current one;
	 * both answer with request code 222.
	 */
	private void pickPicture() {
		final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		final Intent chooser = Intent.createChooser(pick, getString(R.string.device_picture));
		final Intent delete = new Intent(getActivity(), ProfilePictureDeletionActivity.class).setAction("companion.intent.DELETE_PROFILE_PICTURE");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{delete});
		startActivityForResult(chooser, 222);
	}

	/**
	 * The progress dialog is shown before the request is pushed, so it is in place when
	 * onSaveResult dismisses it.
	 */
	private void saveDevice() {
		showProgress(getString(R.string.details_saving));
		hideKeyboard();
		final String deviceName = deviceNameInput.getText().toString();
		viewModel.pushDeviceName(deviceName);
	}

	/**
	 * The retry button does not retry anything; it closes the dialog and leaves the screen through
	 * navigateBack.
	 */
	private void showConnectionError() {
		final ErrorDialog dialog = new ErrorDialog(getActivity());
		dialog.setTitleText(getString(R.string.error_occurred));
		dialog.setMessageText(getString(R.string.connection_error));
		dialog.setOnOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				DeviceNameFragment.this.navigateBack();
			}
		});
		dialog.show();
	}

	/**
	 * Handles the unpair result: it restores the save button, clears the unpair progress dialog,
	 * and on success sends code 100 with RESULT_OK and the current name to the target fragment,
	 * then backs out. A target fragment must have been set by whoever opened this screen.
	 */
	private void onUnpairComplete(Result result) {

		saveButton.setEnabled(true);
		if (unpairProgressDialog != null) {
			unpairProgressDialog.dismiss();
			unpairProgressDialog = null;
		}

		if (result.getError() != null) {
			final ErrorDialog dialog = new ErrorDialog(getActivity());
			dialog.setTitleText(getString(R.string.unpair_error));
			dialog.setMessageText(getString(R.string.connection_error));
			dialog.show();
		} else if (getActivity() != null) {
			Intent i = new Intent();
			i.putExtra("extra_device_name", deviceNameInput.getText().toString());
			getTargetFragment().onActivityResult(100, Activity.RESULT_OK, i);
			// The activity is checked again because the target fragment's handler runs
			// synchronously before this line and may change the fragment's state.
			if (getActivity() != null)
				getActivity().onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 222 returns from picture editing: an OK result pushes the returned intent, and any
		// other result resets the photo processor.
		if (requestCode == 222) {
			if (resultCode == Activity.RESULT_OK) {
				showProgress(getString(R.string.details_updating_image));
				viewModel.pushIntent(data);
			} else {
				viewModel.getPhotoProcessor().reset();
				// 111 is returned by ProfilePictureDeletionActivity
				if (resultCode == 111) {
					showProgress(getString(R.string.details_updating_image));
					viewModel.deleteImage();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onChanged(Result<Room> result) {
		// Null emissions are dropped; the rest are posted to the input view so the dialog and
		// navigation work runs on the UI thread after the current frame.
		if (result != null) {
			deviceNameInput.post(() -> onSaveResult(result));
		}
	}

	/**
	 * Finishes a save: it closes the progressDialog that saveDevice opened, which a screen rebuilt
	 * after the save (e.g. turned) does not have. On success the device owner is handed to the host
	 * with the pairing session and the selected device, and anyone else leaves through
	 * navigateBack; on failure a retry/skip dialog is shown.
	 */
	private void onSaveResult(Result<Room> result) {

		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		if (result.getError() == null) {
			if (viewModel.isDeviceOwner()) {
				listener.onUserAndDeviceReady(viewModel.getSession(), viewModel.getSelectedDevice().getValue());
			} else {
				navigateBack();
			}
		} else {
			showUpdateErrorDialog(result.getError().getMessage());
		}
	}

	private void setLoaderVisibility(int visibility) {
		imageLoader.setVisibility(visibility);
	}

	private void setInputsEnabled(boolean enabled) {
		deviceNameInput.setEnabled(enabled);
		saveButton.setEnabled(enabled);
	}

	/**
	 * The keyboard is hidden through the focused view's window token, so nothing happens when no
	 * view has focus.
	 */
	private void hideKeyboard() {
		final Activity activity = getActivity();
		if (activity != null) {
			final View view = activity.getCurrentFocus();
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (view != null && imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	/**
	 * The dialog cannot be cancelled, so the user must choose try again, which saves again, or
	 * skip, which leaves the screen.
	 */
	private void showUpdateErrorDialog(String cause) {
		final Dialog dialog = new Dialog(getActivity());

		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_details_update_error, null);

		view.findViewById(R.id.tryAgain).setOnClickListener((v) -> retryUpdate(dialog, v));
		view.findViewById(R.id.skip).setOnClickListener((v) -> skipUpdateError(dialog, v));

		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
	}

	private void retryUpdate(final Dialog dialog, final View view) {
		dialog.dismiss();
		// Resends whatever text the field holds now, not the text of the failed attempt.
		saveDevice();
	}

	private void skipUpdateError(final Dialog dialog, final View view) {
		dialog.dismiss();
		navigateBack();
	}


	/**
	 * In pairing mode the host's onFinished replaces the back press, so the pairing flow decides
	 * what comes next; without a host it falls through to a normal back press.
	 */
	private void navigateBack() {

		if (viewModel.isPairingMode()) {
			if (listener != null) {
				listener.onFinished();
				return;
			}
		}

		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * A dialog that is already showing is kept as it is, so a second call while it is open does
	 * not change its message.
	 */
	private void showProgress(final String hint) {
		if (this.progressDialog == null || !this.progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setTitle(null);
			progressDialog.setMessage(hint);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	/**
	 * The message shows the name currently in the text field; the dismiss listener fires after
	 * cancel, after unpair and after a tap outside, and each time re-enables save.
	 */
	private void showUnpairConfirmation(final String serial) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogRed);
		builder.setTitle(null);
		builder.setMessage(getString(R.string.unpair_confirmation, deviceNameInput.getText().toString()));
		builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
		builder.setPositiveButton(R.string.unpair, (dialog, which) -> unpairDevice(serial, dialog, which));
		builder.setOnDismissListener(dialog -> onUnpairDismissed(dialog));
		builder.show();
	}

	/**
	 * The request is started before the confirmation closes; closing it fires onUnpairDismissed,
	 * and the blocking progress shown next stays until onUnpairComplete dismisses it.
	 */
	private void unpairDevice(final String serial, final DialogInterface dialog, int which) {
		viewModel.unpairDevice(serial);
		dialog.dismiss();

		unpairProgressDialog = new ProgressDialog(getActivity());
		unpairProgressDialog.setTitle(null);
		unpairProgressDialog.setMessage(getString(R.string.unpairing_in_progress));
		unpairProgressDialog.setCancelable(false);
		unpairProgressDialog.setCanceledOnTouchOutside(false);
		unpairProgressDialog.show();
	}

	private void onUnpairDismissed(final DialogInterface dialog) {
		saveButton.setEnabled(true);
	}

	private static void dismissDialog(final DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
