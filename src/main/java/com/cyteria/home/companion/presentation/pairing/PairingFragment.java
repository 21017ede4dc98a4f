/*
 * Drives the pincode pairing screen. Eight one-character EditTexts are typed, pasted or
 * auto-filled to form an 8-character pincode, which is submitted to PairingViewModel while a
 * progress dialog and looping dot animation run. The fragment observes the ViewModel's pairing
 * LiveData through onChanged and then posts one of two paths: the error path clears and re-enables
 * the boxes and reports a status code to the activity, and the success path shows a start button
 * that hands a Room for the new device to the activity. It also auto-pairs when the ViewModel's
 * requested id delivers an 8-character value, and it offers logout. Views are bound in
 * onCreateView, so listeners and the ViewModel are set up afterwards in onActivityCreated, and the
 * hosting activity must implement PresenterCallbacks.
 */
package com.cyteria.home.companion.presentation.pairing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.net.DeviceRef;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.PresenterCallbacks;

import java.util.Locale;

/**
 * The pincode boxes are eight separate fields, so binding, filling, clearing, enabling and reading
 * are each written out box by box and must all change together if the digit count changes.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class PairingFragment extends BaseFragment implements View.OnClickListener, Observer<Result<DeviceRef>> {

    /**
     * Null when no dialog is up; dismissProgress resets it so showPairingProgress can build a
     * fresh one.
     */
    private ProgressDialog progressDialog;
    private View pairDeviceButton;
    private View layoutPincode;
    private View successIconLayout;
    private ImageView pairingDots;
    private View startButton;

    private View logoutButton;

    private ScrollView scrollView;

    private PairingViewModel viewModel;
    private EditText pincodeDigit1;
    private EditText pincodeDigit2;
    private EditText pincodeDigit3;
    private EditText pincodeDigit5;
    private EditText pincodeDigit6;
    private EditText pincodeDigit7;
    private EditText pincodeDigit8;
    private EditText pincodeDigit4;
    /**
     * Shown while pairing runs and hidden once pairing succeeds, when successIconLayout and
     * startButton take its place.
     */
    private View pairingContainer;

    private void setupPincodeInput() {
        pincodeDigit1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the first box offers to paste the clipboard's first item as a
                // whole pincode.
                final ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null) {
                    ClipData clipData = manager.getPrimaryClip();
                   if (clipData != null && clipData.getItemCount() > 0) {
                        final CharSequence text = clipData.getItemAt(0).coerceToText(getContext());
                        final String pincode = text.toString();
                        // Only text of exactly 8 characters is offered. For example "ab12cd34"
                        // puts one character in each of boxes 1 to 8, while a 7- or 9-character
                        // clip shows no menu. Case is left alone here; readPincode lowercases
                        // later.
                        if (pincode.length() == 8) {
                            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_paste, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    fillPincodeDigits(pincode);
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    }
                }
                // Returning true consumes the long press, so the box does not start its own text
                // selection.
                return true;
            }
        });

        // onCreateActionMode returns false, which stops the selection action mode from starting,
        // so the system copy/paste toolbar does not appear on the first box.
        pincodeDigit1.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    private void setDotsAnimating(boolean animating) {
        if (animating) {
            Drawable drawable = pairingDots.getDrawable();
            // The end callback restarts the drawable through the view's message queue, rather than
            // calling start inside the callback, so the animation loops until the callbacks are
            // cleared.
            AnimatedVectorDrawableCompat.registerAnimationCallback(drawable, new Animatable2Compat.AnimationCallback() {

                private void startAnimation(Drawable drawable) {
                    ((Animatable) drawable).start();
                }

                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    pairingDots.post(() -> startAnimation(drawable));
                }
            });
            ((Animatable) drawable).start();
        } else {
            Drawable drawable = pairingDots.getDrawable();
            // Clearing the callback only stops the looping; a cycle that is already running plays
            // to its end.
            AnimatedVectorDrawableCompat.clearAnimationCallbacks(drawable);
        }
    }

    private void showPairingProgress() {
        pairingContainer.setVisibility(View.VISIBLE);
        setPincodeEnabled(false);
        successIconLayout.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        // A dialog that is still showing is reused. When autoPairPincode calls this and
        // startPairing then calls it again, only one dialog appears.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(null);
            progressDialog.setMessage(getString(R.string.pairing_in_progress));
            // Neither the back key nor an outside tap closes the dialog; only dismissProgress
            // does.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        setDotsAnimating(true);
    }

    private void showPairingError(Result result) {
        Throwable error = result.getError();
        setPincodeEnabled(true);
        clearPincodeDigits();
        // Stays 0 for any error that is not a NetworkException, including a result with neither
        // error nor value. The activity then receives this code together with the current user.
        int errorCode = 0;
        if (error instanceof CompanionApi.RequestFuture.NetworkException) {
            final CompanionApi.RequestFuture.NetworkException networkException = (CompanionApi.RequestFuture.NetworkException) error;
            errorCode = networkException.getError().getStatusCode();
        }
        ((PresenterCallbacks) getActivity()).onResult(errorCode, viewModel.getCurrentUser());
    }

    /**
     * Needs at least 8 characters; the caller checks for exactly 8. Each setText fires that box's
     * PincodeDigitWatcher, which moves focus along the boxes.
     */
    private void fillPincodeDigits(String pincode) {
        pincodeDigit1.setText(String.valueOf(pincode.charAt(0)));
        pincodeDigit2.setText(String.valueOf(pincode.charAt(1)));
        pincodeDigit3.setText(String.valueOf(pincode.charAt(2)));
        pincodeDigit4.setText(String.valueOf(pincode.charAt(3)));
        pincodeDigit5.setText(String.valueOf(pincode.charAt(4)));
        pincodeDigit6.setText(String.valueOf(pincode.charAt(5)));
        pincodeDigit7.setText(String.valueOf(pincode.charAt(6)));
        pincodeDigit8.setText(String.valueOf(pincode.charAt(7)));
    }

    private void setPincodeEnabled(boolean enabled) {
        pincodeDigit1.setEnabled(enabled);
        pincodeDigit2.setEnabled(enabled);
        pincodeDigit3.setEnabled(enabled);
        pincodeDigit4.setEnabled(enabled);
        pincodeDigit5.setEnabled(enabled);
        pincodeDigit6.setEnabled(enabled);
        pincodeDigit7.setEnabled(enabled);
        pincodeDigit8.setEnabled(enabled);
        // The pair button is enabled or disabled together with the boxes, so it stays disabled
        // while a pairing runs.
        pairDeviceButton.setEnabled(enabled);
    }

    private void hideKeyboard() {
        final Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    // HIDE_NOT_ALWAYS keeps a keyboard that was shown with SHOW_FORCED.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView runs before this method, so these button fields are already set.
        pairDeviceButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        CyteriaHomeCompanionApplication app = (CyteriaHomeCompanionApplication) getActivity().getApplication();
        PairingViewModelFactory factory = app.getPairingPresenter();
        viewModel = ViewModelProviders.of(this, factory).get(PairingViewModel.class);
        // Observed with the view lifecycle, so the observer goes away with the view. Values that
        // are null or not 8 characters long are ignored.
        viewModel.getRequestedId().observe(getViewLifecycleOwner(), pincode -> {
            if (pincode != null && pincode.length() == 8) {
                autoPairPincode(pincode);
            }
        });
        // A null exception means sign-out succeeded, and the activity is asked to refresh; a
        // failed sign-out gets no reaction here.
        viewModel.getLogoutError().observe(getViewLifecycleOwner(), e -> {
            if (e == null) {
               ((PresenterCallbacks) getActivity()).onRefresh();
            }
        });
        setupPincodeInput();

        // When the screen is opened with the "EXTRA_FROM_MAIN" argument, the logout button is
        // hidden.
        if (getArgs() != null && getArgs().containsKey("EXTRA_FROM_MAIN")) {
            logoutButton.setVisibility(View.GONE);
        }
    }

    private void handlePairingSuccess(Result<DeviceRef> result) {
        // Reached only for a result whose error is null and whose value is non-null; see
        // onPairingResult.
        showPairingSuccess(result.getValue().getDeviceId());
    }

    private void autoPairPincode(String pincode) {
        View rootView = getView();
        if (rootView != null) {
            // Fills the boxes the same way fillPincodeDigits does, then locks them.
            pincodeDigit1.setText(String.valueOf(pincode.charAt(0)));
            pincodeDigit2.setText(String.valueOf(pincode.charAt(1)));
            pincodeDigit3.setText(String.valueOf(pincode.charAt(2)));
            pincodeDigit4.setText(String.valueOf(pincode.charAt(3)));
            pincodeDigit5.setText(String.valueOf(pincode.charAt(4)));
            pincodeDigit6.setText(String.valueOf(pincode.charAt(5)));
            pincodeDigit7.setText(String.valueOf(pincode.charAt(6)));
            pincodeDigit8.setText(String.valueOf(pincode.charAt(7)));
            setPincodeEnabled(false);
            // Moves focus off the boxes, which the watchers walked forward while the text was
            // being set.
            scrollView.requestFocus();
            // Two delays stage the flow. The progress dialog appears 800 ms after filling, and the
            // request starts 1000 ms after that, so submission comes about 1.8 s after the value
            // arrives. Without a view the delays are skipped and pairing starts at once.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPairingProgress();
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPairing(pincode);
                        }
                    }, 1000);
                }
            }, 800);
        } else {
            startPairing(pincode);
        }
    }

    private void clearPincodeDigits() {
        pincodeDigit1.setText("");
        pincodeDigit2.setText("");
        pincodeDigit3.setText("");
        pincodeDigit4.setText("");
        pincodeDigit5.setText("");
        pincodeDigit6.setText("");
        pincodeDigit7.setText("");
        pincodeDigit8.setText("");
    }

    @Override
    public void onChanged(@Nullable Result<DeviceRef> result) {
        // startPairing registers this fragment as the observer of the pairing LiveData, so every
        // emission arrives here.
        onPairingResult(result);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPairDevice:
                startPairing(readPincode());
                break;
            case R.id.logoutButton:
                viewModel.logout();
                break;
        }
    }

    private void startPairing(final String pincode) {
        hideKeyboard();
        // A shorter or longer pincode shows a toast instead and leaves the boxes editable.
        if (pincode.length() == 8) {
            showPairingProgress();
            // getPairingResult returns the same LiveData on every call, and the pincode is
            // submitted before this fragment starts observing. The fragment itself, not its view
            // lifecycle, is the owner, so results keep arriving until the fragment is destroyed.
            final LiveData<Result<DeviceRef>> pairingResult = viewModel.getPairingResult();
            viewModel.submitPincode(pincode);
            pairingResult.observe(PairingFragment.this, PairingFragment.this);
        } else {
            Toast.makeText(getActivity(), "Please enter the full pincode", Toast.LENGTH_LONG).show();
        }
    }

    private String readPincode() {
        String pincode = "";
        pincode += pincodeDigit1.getText().toString();
        pincode += pincodeDigit2.getText().toString();
        pincode += pincodeDigit3.getText().toString();
        pincode += pincodeDigit4.getText().toString();
        pincode += pincodeDigit5.getText().toString();
        pincode += pincodeDigit6.getText().toString();
        pincode += pincodeDigit7.getText().toString();
        pincode += pincodeDigit8.getText().toString();
        // Lowercased with Locale.ENGLISH so the result does not depend on device language rules.
        // For example, boxes "A","B","1","2","C","D","3","4" give "ab12cd34". An empty box
        // shortens the string, and startPairing then rejects it.
        return pincode.toLowerCase(Locale.ENGLISH);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Reset even if the dialog was already dismissed, so the next showPairingProgress creates
        // a new one.
        progressDialog = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_pairing, container, false);

        scrollView = rootView.findViewById(R.id.scrollView);
        pairDeviceButton = rootView.findViewById(R.id.btnPairDevice);
        layoutPincode = rootView.findViewById(R.id.layoutPincode);
        successIconLayout = rootView.findViewById(R.id.layoutSuccessfulIcon);
        pairingContainer = rootView.findViewById(R.id.pairingContainer);
        startButton = rootView.findViewById(R.id.btnStart);
        logoutButton = rootView.findViewById(R.id.logoutButton);
        pincodeDigit1 = rootView.findViewById(R.id.etPincodeDigit1);
        pincodeDigit2 = rootView.findViewById(R.id.etPincodeDigit2);
        pincodeDigit3 = rootView.findViewById(R.id.etPincodeDigit3);
        pincodeDigit4 = rootView.findViewById(R.id.etPincodeDigit4);
        pincodeDigit5 = rootView.findViewById(R.id.etPincodeDigit5);
        pincodeDigit6 = rootView.findViewById(R.id.etPincodeDigit6);
        pincodeDigit7 = rootView.findViewById(R.id.etPincodeDigit7);
        pincodeDigit8 = rootView.findViewById(R.id.etPincodeDigit8);
        // Each box gets its own watcher bound to the root view, which the watcher uses to find the
        // next and previous boxes by their focus ids.
        pincodeDigit1.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit1));
        pincodeDigit2.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit2));
        pincodeDigit3.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit3));
        pincodeDigit4.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit4));
        pincodeDigit5.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit5));
        pincodeDigit6.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit6));
        pincodeDigit7.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit7));
        pincodeDigit8.addTextChangedListener(new PincodeDigitWatcher(rootView, pincodeDigit8));
        pairingDots = rootView.findViewById(R.id.pairingDots);
        View cyteriaHomeContainer = rootView.findViewById(R.id.cyteriaHomeContainer);
        LinearLayout connectionDotsContainer = rootView.findViewById(R.id.connectionDotsContainer);
        // Runs once, after the first layout pass, because it removes itself; it sets the dots'
        // bottom margin from the container's measured height.
        cyteriaHomeContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cyteriaHomeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The margin scales with the container. For example, a 718 px tall container gives
                // 718 × 0.050139274 ≈ 36.0, which the int cast truncates to 36 px.
                float margin = cyteriaHomeContainer.getHeight() * 0.050139274f;
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) connectionDotsContainer.getLayoutParams();
                params.bottomMargin = (int) margin;
                connectionDotsContainer.requestLayout();
            }
        });
        return rootView;
    }

    public void onPairingResult(@Nullable Result<DeviceRef> result) {
        // A null emission is ignored and leaves the dialog and animation running.
        if (result != null) {
            dismissProgress();
            setDotsAnimating(false);
            // A missing value counts as an error even when no Throwable is attached. Both paths
            // are posted to scrollView's queue, so they run after the current work.
            if (result.getError() != null || result.getValue() == null) {
                scrollView.post(() -> PairingFragment.this.showPairingError(result));
            } else {
                scrollView.post(() -> PairingFragment.this.handlePairingSuccess(result));
            }
        }
    }

    /**
     * The whole view swap is posted to scrollView, so it runs after this method returns.
     */
    public void showPairingSuccess(final String deviceId) {
        scrollView.post(new Runnable() {
            @Override
             public void run() {
                setDotsAnimating(false);
                pairingContainer.setVisibility(View.GONE);
                successIconLayout.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled on the first tap, so each success leads to a single onDevice
                        // call.
                        startButton.setEnabled(false);
                        // The Room carries only the device id; its first argument is null.
                        final Room room = new Room(null, deviceId);
                        ((PresenterCallbacks) getActivity()).onDevice(room, viewModel.getCurrentUser());
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive the fragment.
        dismissProgress();
        super.onDestroy();
    }
}
