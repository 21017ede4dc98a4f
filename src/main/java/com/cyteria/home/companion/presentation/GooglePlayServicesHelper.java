/*
 * Checks whether Google Play services is available and walks the user through fixing it with alert
 * dialogs. checkPlayServices must run first: it stores the status code and, on failure, a
 * resolution PendingIntent. resolveError then reads both fields. If the error is user-resolvable,
 * an update alert launches that intent when dismissed. Otherwise, or if the launch throws, an
 * error alert is shown, and the optional action runs when it is dismissed.
 */
package com.cyteria.home.companion.presentation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyteria.home.companion.R;

public class GooglePlayServicesHelper {

    /**
     * The last status returned by isGooglePlayServicesAvailable, set only in checkPlayServices.
     */
    private int errorCode;
    private PendingIntent resolutionIntent;

    public interface OnDismissAction {
        void run();
    }

    /**
     * The caller's action runs when the dialog is dismissed, and a null action is allowed.
     */
    private void showErrorWithCallback(Activity activity, int title, int message, OnDismissAction action) {
        showAlert(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (action != null) {
                    action.run();
                }
            }
        }, R.string.ok, title, message);
    }

    /**
     * The dialog cannot be cancelled, so back presses and outside taps do not close it. The
     * positive button is the way out, and its dismiss triggers the supplied dismiss listener.
     */
    private void showAlert(Activity activity, DialogInterface.OnDismissListener listener, int buttonText,
                           int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(title));
        builder.setMessage(activity.getString(message));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(buttonText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(listener);
        builder.show();
    }

    public void resolveError(Activity activity, int title, int updateMessage,
                             int errorMessage, OnDismissAction action) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // A resolvable code leads to an update alert. When it is dismissed, the resolution intent
        // is started with request code 9000, the same code used to build it, so the activity
        // receives the outcome as that request. Any exception while starting it falls back to the
        // error alert and the action.
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
                    showAlert(activity, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                activity.startIntentSenderForResult(resolutionIntent.getIntentSender(), 9000, null, 0, 0, 0);
                            } catch (Exception e) {
                                showErrorWithCallback(activity, title, errorMessage, action);
                            }
                        }
                    }, R.string.update, title, updateMessage);
        } else {
            showErrorWithCallback(activity, title, errorMessage, action);
        }
    }

    public boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        errorCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        boolean valid = errorCode == ConnectionResult.SUCCESS;
        if (!valid) {
            // The resolution intent is fetched only on failure. After a successful check,
            // resolutionIntent keeps whatever an earlier failed check left.
            resolutionIntent = googleApiAvailability.getErrorResolutionPendingIntent(context, errorCode, 9000);
        }
        return valid;
    }
}
