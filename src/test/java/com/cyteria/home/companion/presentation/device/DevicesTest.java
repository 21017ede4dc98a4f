/*
 * Robolectric tests that run MainActivity against a local test backend, then check both the
 * screens and what the backend stores for device names, pairings, device pictures and the home.
 * Each test calls start to sign up a user, pair devices by pincode and reach MainFragment. From
 * there, openFromMenu taps a row of the more tab, and myDevices and openDevice wait for their
 * screens to be resumed and loaded before they hand back views. Dialogs are read through
 * ShadowDialog's latest dialog, and storedImage fetches a device picture straight from backend
 * storage over HTTP. setUp and start set the fields, so start must run before any other helper.
 */
package com.cyteria.home.companion.presentation.device;

import static com.cyteria.home.companion.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.house.MyHomeFragment;
import com.cyteria.home.companion.presentation.main.MainFragment;
import com.cyteria.home.companion.presentation.subscription.SubscriptionExpiryFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private BackendServer backend;
    private FirebaseUser user;
    /**
     * Reassigned after controller.recreate, so helpers that read main see the rebuilt activity
     * rather than the old one.
     */
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test; the handle is kept to inspect stored state or to stop it.
        backend = TestBackend.start();
        // Granted before any activity is built, so MainActivity starts with the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
    }

    /** A signed-in user with these devices starts the app on the main tabs. */
    private void start(String... pincodes) throws Exception {
        // Kept for its uid, which aFailedSaveOffersTryAgain puts into a request path and a bearer
        // token.
        user = TestBackend.signUp("Ida");
        for (String pincode : pincodes) {
            // Each pincode pairs one device to the signed-in user. The tests rely on AB12CD34
            // showing as Living room (ch-0001) and NP34QR56 as Bathroom (ch-0004).
            TestBackend.pair(pincode);
        }
        // setup drives the activity through create, start and resume before the test touches its
        // views.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitForTop(MainFragment.class);
    }

    private <T> T waitForTop(Class<T> type) {
        // Both checks are needed: a fragment of the right type that is still being added is not
        // yet resumed, and its views may not be ready.
        waitFor(() -> type.isInstance(main.fetchTopFragment()) && main.fetchTopFragment().isResumed());
        return type.cast(main.fetchTopFragment());
    }

    /** Taps a row of the main screen's more tab. */
    private void openFromMenu(int rowId) {
        ((BottomNavigationView) main.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bottom_bar_more);
        // Polled until the row exists and is shown, so the click lands on a visible row rather
        // than on a page that is still appearing.
        waitFor(() -> main.findViewById(rowId) != null && main.findViewById(rowId).isShown());
        main.findViewById(rowId).performClick();
    }

    /**
     * Opens my devices and waits until the list holds exactly rows children; the tests pass 2 when
     * two devices are paired and 1 for one.
     */
    private ListView myDevices(int rows) {
        openFromMenu(R.id.layoutMyDevices);
        waitForTop(MyDevicesFragment.class);
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /** Taps the row of my devices that shows the name, and waits for the device's details. */
    private TextView openDevice(ListView list, String name) {
        // Clicks every row whose name matches, without stopping. If none matches, nothing is
        // clicked and the wait below does not reach a device screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        waitForTop(DeviceNameFragment.class);
        TextView input = main.findViewById(R.id.deviceName);
        // Waiting for the field to be enabled and the image loader to be hidden keeps callers from
        // reading or editing the name before the details arrive.
        waitFor(() -> input.isEnabled() && !main.findViewById(R.id.imageLoader).isShown());
        return input;
    }

    /**
     * Returns the view from the latest dialog, or null when there is no dialog or it is no longer
     * showing, so waits can poll for a dialog by one of its views.
     */
    private static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    /**
     * Reads the device picture from <api_base_url>/storage/<bucket>/devices/<id>.jpg and returns
     * the HTTP status. decoded is a one-slot holder because the return value is already taken by
     * the code.
     */
    private int storedImage(String deviceId, Bitmap[] decoded) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(main.getString(R.string.api_base_url)
                + "/storage/" + BackendServer.IMAGE_BUCKET + "/devices/" + deviceId + ".jpg").openConnection();
        int code = conn.getResponseCode();
        // Only a 200 reply has a body to decode; on any other code decoded[0] keeps its previous
        // value.
        if (code == 200) {
            decoded[0] = BitmapFactory.decodeStream(conn.getInputStream());
        }
        conn.disconnect();
        return code;
    }

    @Test
    public void myDevicesListsTheDevicesAndARowRenamesOne() throws Exception {
        start("AB12CD34", "NP34QR56");
        ListView list = myDevices(2);
        View row = list.getChildAt(0);
        // The list's order is not fixed, so the first row's name picks what to expect. Living room
        // means ch-0001 with the living room icon; otherwise it is ch-0004 with the bathroom icon.
        boolean first = ((TextView) row.findViewById(R.id.name)).getText().toString().equals("Living room");
        String id = first ? "ch-0001" : "ch-0004";
        int icon = first ? R.drawable.room_icon_living_room : R.drawable.room_icon_bathroom;
        assertEquals("Device ID: " + id, ((TextView) row.findViewById(R.id.id)).getText().toString());
        // getCreatedFromResId proves the drawable was loaded from that room icon resource.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());

        TextView name = openDevice(list, "Bathroom");
        assertEquals("Bathroom", name.getText().toString());
        // The details screen repeats the device name in its room name label.
        assertEquals("Bathroom", ((TextView) main.findViewById(R.id.room_name)).getText().toString());
        name.setText("Kitchen");
        // Saving returns to my devices, and after that the backend holds the new name.
        main.findViewById(R.id.saveBtn).performClick();
        waitForTop(MyDevicesFragment.class);
        assertEquals("Kitchen", backend.deviceName("ch-0004"));
    }

    @Test
    public void unpairingFromTheMenuConfirmsThenLeavesMyDevices() throws Exception {
        start("AB12CD34", "NP34QR56");
        openDevice(myDevices(2), "Living room");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_unpair, 0);
        // The unpair menu action asks first, and the confirmation's message names the device.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unpair Living room? It will stop sending you alerts.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The result dialog is recognised by its close button, and its title names the unpaired
        // device.
        waitFor(() -> dialogView(R.id.btnClose) != null);
        assertEquals("Living room was unpaired.", ((TextView) dialogView(R.id.title)).getText().toString());
        // A null owner shows the backend dropped the pairing.
        assertNull(backend.ownerOf("ch-0001"));
        // The app goes back to my devices, whose list reloads to the one remaining device.
        waitForTop(MyDevicesFragment.class);
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Bathroom", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void unpairingTheLastDeviceEmptiesMyDevices() throws Exception {
        start("AB12CD34");
        openDevice(myDevices(1), "Living room");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_unpair, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unpairing the only device leaves my devices on top with an empty list.
        waitFor(() -> dialogView(R.id.btnClose) != null);
        waitForTop(MyDevicesFragment.class);
        waitFor(() -> ((ListView) main.findViewById(R.id.list)).getChildCount() == 0);
    }

    @Test
    public void aFailedSaveOffersTryAgain() throws Exception {
        start("AB12CD34");
        TextView name = openDevice(myDevices(1), "Living room");
        // The device is unpaired behind the app's back, so the save is refused.
        HttpURLConnection conn = (HttpURLConnection) new URL(main.getString(R.string.api_base_url)
                + "/careGiver/" + user.getUid() + "/ch-0001").openConnection();
        // A DELETE on /careGiver/<uid>/<deviceId> removes the pairing on the backend. The 200
        // check makes sure it happened before the save is tried.
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("Authorization", "Bearer " + user.getUid() + ":0");
        assertEquals(200, conn.getResponseCode());
        name.setText("Hall");
        main.findViewById(R.id.saveBtn).performClick();
        // A refused save shows a dialog with a try-again button.
        waitFor(() -> dialogView(R.id.tryAgain) != null);
        // Turning the screen rebuilds it, and the kept failure shows its dialog again.
        controller.recreate();
        // recreate builds a new activity, so main must be read again before any view lookup.
        main = controller.get();
        waitFor(() -> dialogView(R.id.tryAgain) != null);

        // Pairing the device again lets the retry succeed. Tapping try again sends the kept name
        // Hall and returns to my devices.
        TestBackend.pair("AB12CD34");
        dialogView(R.id.tryAgain).performClick();
        waitForTop(MyDevicesFragment.class);
        assertEquals("Hall", backend.deviceName("ch-0001"));
    }

    @Test
    public void aPickedPictureIsUploadedAndDeletionRemovesIt() throws Exception {
        start("AB12CD34");
        openDevice(myDevices(1), "Living room");
        main.findViewById(R.id.room_image).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A pick that brings back no picture, or one that cannot be opened, ends in an error.
        File gone = new File(main.getCacheDir(), "gone.jpg");
        // First comes a result with no data intent, then one pointing at gone.jpg, which was never
        // written.
        for (Intent picked : new Intent[]{null, new Intent().setData(Uri.fromFile(gone))}) {
            shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
            waitFor(() -> dialogView(R.id.okBtn) != null);
            assertEquals(main.getString(R.string.connection_error), ((TextView) dialogView(R.id.msg)).getText().toString());
            // After the error is dismissed, the picture is tapped again so the next result answers
            // a fresh chooser.
            dialogView(R.id.okBtn).performClick();
            main.findViewById(R.id.room_image).performClick();
            chooser = shadowOf(main).getNextStartedActivityForResult();
        }

        // A landscape picture taken with the camera turned: EXIF asks for a 90 degree rotation.
        File picture = new File(main.getCacheDir(), "picked.jpg");
        // A 64 by 48 landscape bitmap, written as a JPEG to the cache dir.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Bitmap[] stored = new Bitmap[1];
        // Polls storage until the upload is there; an IO failure ends the test as an assertion
        // error.
        waitFor(() -> {
            try {
                return storedImage("ch-0001", stored) == 200;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Width 48 and height 64 are the source's 64 by 48 swapped, which shows the EXIF rotation
        // was applied before the upload.
        assertEquals(48, stored[0].getWidth());
        assertEquals(64, stored[0].getHeight());
        // Waits until no dialog is showing, so the next tap does not land behind one.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // The chooser also offers deleting the picture, which answers 111.
        waitFor(() -> main.findViewById(R.id.deviceName).isEnabled());
        main.findViewById(R.id.room_image).performClick();
        chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser's first initial intent starts ProfilePictureDeletionActivity. It is built
        // here only to check that it answers with result code 111.
        Parcelable[] extra = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Activity deletion = Robolectric.buildActivity(ProfilePictureDeletionActivity.class, (Intent) extra[0]).setup().get();
        assertEquals(111, shadowOf(deletion).getResultCode());
        // Handing 111 back to main as the chooser's result makes the app delete the picture, after
        // which storage answers 404.
        shadowOf(main).receiveResult(chooser.intent, 111, null);
        waitFor(() -> {
            try {
                return storedImage("ch-0001", stored) == 404;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void myHomeSuggestsAddressesAndSaves() throws Exception {
        start("AB12CD34");
        openFromMenu(R.id.layoutMyHome);
        waitForTop(MyHomeFragment.class);
        TextView name = main.findViewById(R.id.homeName);
        // The loaded home's name is Home, and with it the name counter reads 26.
        waitFor(() -> name.getText().toString().equals("Home"));
        assertEquals("26", ((TextView) main.findViewById(R.id.homeCounter)).getText().toString());
        name.setText("Grandma's flat");
        TextView note = main.findViewById(R.id.note);
        note.setText("Key under the mat");
        // Once the 17-character note is typed, the note counter reads 183.
        assertEquals("183", ((TextView) main.findViewById(R.id.noteCounter)).getText().toString());

        TextView address = main.findViewById(R.id.homeAddress);
        // The address field gets focus before the text is set, as it would when a user types.
        address.requestFocus();
        address.setText("oak spring");
        ListView[] suggestions = new ListView[1];
        waitFor(() -> {
            // Suggestions show in a window of their own, so every window's root view is searched
            // for a suggestion list that has at least one entry.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                ListView list = root.findViewById(R.id.list_address_suggestion);
                if (list != null && list.getAdapter().getCount() > 0) {
                    suggestions[0] = list;
                }
            }
            return suggestions[0] != null;
        });
        // Exactly one suggestion matches oak spring, and tapping it fills the field with the full
        // address.
        assertEquals(1, suggestions[0].getAdapter().getCount());
        suggestions[0].performItemClick(null, 0, 0);
        assertEquals("12 Oak Street, Springfield, IL 62701, USA", address.getText().toString());

        // Saving returns to MainFragment, and the backend keeps the note as the home's comments.
        main.findViewById(R.id.saveBtn).performClick();
        waitForTop(MainFragment.class);
        BackendServer.Home home = backend.homeOf(user.getUid());
        assertEquals("Grandma's flat", home.name);
        assertEquals("12 Oak Street, Springfield, IL 62701, USA", home.address);
        assertEquals("Key under the mat", home.comments);
    }

    /** Opens my home with the backend gone, and waits for the load error. */
    private void openMyHomeThatFailsToLoad() throws Exception {
        start("AB12CD34");
        // The backend goes away once the main screen has loaded the home list and the caregivers
        // page, whose reply would otherwise be cut off.
        waitFor(() -> main.fetchTopFragment().getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CaregiversFragment
                && f.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE));
        backend.stop();
        openFromMenu(R.id.layoutMyHome);
        // With the backend gone, opening my home ends in the connection error dialog.
        waitFor(() -> dialogView(R.id.okBtn) != null);
        assertEquals(main.getString(R.string.connection_error), ((TextView) dialogView(R.id.msg)).getText().toString());
    }

    @Test
    public void myHomeThatFailsToLoadShowsItsDialogAndGoesBack() throws Exception {
        openMyHomeThatFailsToLoad();
        // OK on the load error leaves my home and goes back to MainFragment.
        dialogView(R.id.okBtn).performClick();
        waitForTop(MainFragment.class);
    }

    @Test
    public void myHomeSavedAfterItsLoadFailedShowsTheSaveError() throws Exception {
        openMyHomeThatFailsToLoad();
        // Back closes the load error and leaves the empty form.
        ShadowDialog.getLatestDialog().cancel();
        ((TextView) main.findViewById(R.id.homeName)).setText("Grandma's flat");
        ((TextView) main.findViewById(R.id.homeAddress)).setText("12 Oak Street");
        // The save also fails while the backend is down, and a dialog titled with the error string
        // appears.
        main.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> dialogView(R.id.title) != null
                && main.getString(R.string.error).equals(((TextView) dialogView(R.id.title)).getText().toString()));
    }

    @Test
    public void theExpiryListShowsTheUsersDevices() throws Exception {
        start("AB12CD34", "NP34QR56");
        Bundle args = new Bundle();
        // The expiry screen gets the same extra_user argument MainFragment was given, so it lists
        // that user's devices.
        args.putSerializable("extra_user", ((MainFragment) main.fetchTopFragment()).getArgs().getSerializable("extra_user"));
        SubscriptionExpiryFragment expiry = main.addFragmentContent(SubscriptionExpiryFragment.class, true, args);
        waitFor(() -> main.findViewById(R.id.devicesList) != null
                && ((RecyclerView) main.findViewById(R.id.devicesList)).getChildCount() == 2);
        RecyclerView list = main.findViewById(R.id.devicesList);
        String names = ((TextView) list.getChildAt(0).findViewById(R.id.deviceName)).getText() + "/"
                + ((TextView) list.getChildAt(1).findViewById(R.id.deviceName)).getText();
        // Row order is not fixed, so both orders pass; the failure message shows what was found.
        assertTrue(names, names.equals("Living room/Bathroom") || names.equals("Bathroom/Living room"));

        // A device that has not reported yet is a null placeholder in the status map.
        Map<String, DeviceWithStatus> withPlaceholder = new HashMap<>();
        withPlaceholder.put("ch-0003", null);
        withPlaceholder.put("ch-0001", null);
        // updateDevices with two null entries must leave the list at two rows.
        expiry.updateDevices(withPlaceholder);
        waitFor(() -> list.getChildCount() == 2);
    }
}
