/*
 * Runs the app's data services against a newly started local backend. Each test signs up a user
 * through Firebase Auth and waits for the Application's auth repository to publish a session with
 * a token. It then drives a repository or the REST client and checks both the returned LiveData
 * result and the state the server recorded. Services are read from the Application's private
 * fields by reflection, so the tests use the same instances the app wired together. Results are
 * awaited by running the main looper while network calls finish on real threads.
 */
package com.cyteria.home.companion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.CyteriaHomeCompanionApplication;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.TestBackend;
import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverProfile;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.net.DeviceRef;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.net.LocationInfo;
import com.cyteria.home.companion.net.ResultFuture;
import com.cyteria.home.companion.net.RoomList;
import com.cyteria.home.companion.presentation.CompanionViewModel;
import com.cyteria.home.companion.presentation.history.HistoryFilter;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import backend.BackendServer;

/** The data jobs through the repositories and the REST client as the Application joins them. */
@RunWith(RobolectricTestRunner.class)
public class BackendDataTest {
    /**
     * Replaced by a newly started server before each test.
     */
    private BackendServer backend;
    private CyteriaHomeCompanionApplication app;
    private DeviceRepository repo;

    /**
     * TestBackend.start stops any running server before starting one on the port of the app's base
     * URL.
     */
    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = (CyteriaHomeCompanionApplication) RuntimeEnvironment.getApplication();
        repo = app.getDeviceRepository();
    }

    @Test
    public void pairsByPincodeThenListsTheDeviceCalibrating() throws Exception {
        UserSession s = signIn("Pat");
        // Pairing goes through the same throttled requester instance the Application holds.
        ThrottledRequester pairing = joined("throttledRequester");

        // An unknown pincode must fail with a NetworkException that carries status 404; any other
        // error type fails the cast.
        Throwable wrong = TestBackend.await(pairing.pairDevice("ZZ00ZZ00")).getError();
        assertEquals(404, ((CompanionApi.RequestFuture.NetworkException) wrong).getError().getStatusCode());
        DeviceRef paired = ok(pairing.pairDevice("EF56GH78"));
        assertEquals("ch-0002", paired.getDeviceId());
        // Checks the owner the server recorded, not just the reply.
        assertEquals(s.getUid(), backend.ownerOf("ch-0002"));

        RoomList rooms = ok(repo.requestDeviceList(s.getUid(), s.getToken()));
        assertEquals(Arrays.asList("ch-0002"), rooms.stream().map(r -> r.getId()).collect(Collectors.toList()));
        // Right after pairing, a device that reports "connected" is shown calibrating.
        CompanionViewModel model = app.getDashboardPresenter().create(CompanionViewModel.class);
        // The second argument true is the in-front case, unlike the background hand-over in
        // DeviceStatusTest.
        model.submitResult(new Result<>(rooms), true);
        // Statuses arrive after the list, so the wait runs until the device has an entry.
        Map<String, DeviceWithStatus> shown = TestBackend.await(model.getStatusesLive(), m -> m.get("ch-0002") != null);
        assertEquals("calibrating", shown.get("ch-0002").getStatus().getStatus());
    }

    @Test
    public void renamesAndUnpairsADevice() throws Exception {
        UserSession s = signIn("Robin");
        // Pairs through the backend's own HTTP call, so only the list, rename and unpair steps go
        // through the repository.
        TestBackend.pair("AB12CD34");
        assertEquals(1, ok(repo.requestDeviceList(s.getUid(), s.getToken())).size());

        // The rename body holds the new name and the device id, with null as the third value.
        CareGiverProfile name = new CareGiverProfile("Kitchen", "ch-0001", null);
        assertEquals("Kitchen", ok(repo.requestDeviceUpdate(s.getUid(), s.getToken(), name)).getName());
        assertEquals("Kitchen", backend.deviceName("ch-0001"));
        assertEquals("Kitchen", ok(repo.requestDeviceList(s.getUid(), s.getToken())).get(0).getName());

        // After unpairing, the server holds no owner for the device and the list comes back empty.
        ok(repo.requestUnpair(s.getUid(), s.getToken(), "ch-0001"));
        assertNull(backend.ownerOf("ch-0001"));
        assertTrue(ok(repo.requestDeviceList(s.getUid(), s.getToken())).isEmpty());
    }

    @Test
    public void keepsEmergencyContactsAndTheHome() throws Exception {
        UserSession s = signIn("Lee");
        // Ann is added with true and Bob with false; the server is expected to record a
        // notification for Ann.
        Contact ann = ok(repo.requestContactAdd(s.getUid(), s.getToken(), new Contact("Ann", "+15550101", 0), true));
        assertTrue(backend.wasNotified(ann.getUid()));
        Contact bob = ok(repo.requestContactAdd(s.getUid(), s.getToken(), new Contact("Bob", "+15550102", 1), false));
        ann.setName("Ann Lee");
        assertEquals("Ann Lee", ok(repo.requestContactEdit(s.getUid(), s.getToken(), ann)).getName());
        // Swapping the priorities and sending the list as Bob then Ann must make the server store
        // and return that order.
        ann.setPriority(1);
        bob.setPriority(0);
        ok(repo.requestContactListUpdate(s.getUid(), s.getToken(), Arrays.asList(bob, ann)));
        List<Contact> contacts = ok(repo.requestContacts(s.getUid(), s.getToken()));
        assertEquals(Arrays.asList("Bob", "Ann Lee"), contacts.stream().map(Contact::getName).collect(Collectors.toList()));
        // Compared by uid, so the stored second entry is the same contact and not a new one with
        // the same name.
        assertEquals(ann.getUid(), backend.contactsOf(s.getUid()).get(1).uid);

        // The first device group is edited as the home, and its address is then checked on the
        // server.
        LocationInfo home = ok(repo.requestDeviceGroups(s.getUid(), s.getToken())).get(0);
        home.setName("Cottage");
        home.setAddress("1 Mill Lane");
        assertEquals("Cottage", ok(repo.requestDeviceGroupUpdate(s.getUid(), s.getToken(), home)).getName());
        assertEquals("1 Mill Lane", backend.homeOf(s.getUid()).address);
        assertEquals("Cottage", ok(repo.requestDeviceGroups(s.getUid(), s.getToken())).get(0).getName());
    }

    @Test
    public void readsHistoryWithinBoundsAndSavesFeedback() throws Exception {
        UserSession s = signIn("Sam");
        TestBackend.pair("AB12CD34");
        long now = System.currentTimeMillis();
        // Spans 26 hours back from now, 26 × 3,600,000 = 93,600,000 ms; the test expects two
        // seeded events inside it.
        HistoryFilter lastDay = new HistoryFilter(now - 26 * 3600000L, now, 0);
        LiveData<Result<List<FallEvent>>> first = repo.requestHistory("ch-0001", lastDay, s);
        List<FallEvent> falls = ok(first);
        assertEquals(Arrays.asList("ev-0001-1", "ev-0001-2"),
                falls.stream().map(FallEvent::getEventId).collect(Collectors.toList()));
        // Another filter returns a single event.
        assertEquals(1, ok(repo.requestHistory("ch-0001", new HistoryFilter(0, 0, 1), s)).size());
        // An equal filter is answered from the cache.
        TestBackend.waitFor(() -> repo.requestHistory("ch-0001", new HistoryFilter(now - 26 * 3600000L, now, 0), s) == first);

        // The resolution is set on a copy of the second event before it is submitted.
        FallEvent report = falls.get(1).copy();
        report.setResolution("Pet");
        ok(repo.submitEvent("ch-0001", report, s));
        assertEquals("Pet", backend.feedbackOf("ch-0001", "ev-0001-2"));
        // After feedback, the same filter yields a new LiveData, so the cached entry was not
        // reused, and the new reply carries the resolution.
        LiveData<Result<List<FallEvent>>> again = repo.requestHistory("ch-0001", lastDay, s);
        assertNotSame(first, again);
        assertEquals("Pet", ok(again).get(1).getResolution());
    }

    @Test
    public void updatesTheProfileAndResendsARefusedRequestWithANewToken() throws Exception {
        UserSession s = signIn("Dana");
        AuthRepository account = joined("accountRepository");
        assertEquals(s.getUid(), ok(account.loadUser(s)).getDetails().uid);
        assertNotNull(ok(account.updateProfile(s, new UserProfile(null, "Dana Fox", "+15550100", null))));
        assertEquals("Dana Fox", backend.profileOf(s.getUid()).get("name").getAsString());

        String token = s.getToken();
        // Tokens look like uid:n. Revoking up to n, for example 0 for "uid:0", gets the current
        // token refused, so loadUser succeeds only if the repository fetches a new token and
        // resends.
        backend.revokeTokensUpTo(s.getUid(), Integer.parseInt(token.split(":")[1]));
        assertEquals("Dana Fox", ok(account.loadUser(s)).getDetails().getName());
    }

    @Test
    public void failsARequestRefusedAgainWithANewTokenOrAfterSignOut() throws Exception {
        UserSession s = signIn("Ash");
        // Revoking up to Integer.MAX_VALUE covers every token number, so the resend with a new
        // token is refused too and 401 reaches the caller.
        backend.revokeTokensUpTo(s.getUid(), Integer.MAX_VALUE);
        Throwable refused = TestBackend.await(repo.requestDeviceList(s.getUid(), s.getToken())).getError();
        assertEquals(401, ((CompanionApi.RequestFuture.NetworkException) refused).getError().getStatusCode());

        // With no signed-in user, the test expects the refusal to be reported as 401 again.
        FirebaseAuth.getInstance().signOut();
        refused = TestBackend.await(repo.requestContacts(s.getUid(), s.getToken())).getError();
        assertEquals(401, ((CompanionApi.RequestFuture.NetworkException) refused).getError().getStatusCode());
    }

    @Test
    public void aStepThatThrowsOrIsAddedAfterAFailureReachesTheErrorCallback() throws Exception {
        UserSession s = signIn("Kai");
        CompanionApi api = joined("apiClient");
        IllegalStateException bad = new IllegalStateException();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The error callback must receive the very instance thrown inside the then step.
        api.getCareGiver(s.getUid(), s.getToken()).then(info -> { throw bad; })
                .exceptionally(e -> thrown.getAndSet(e));
        TestBackend.waitFor(() -> thrown.get() != null);
        assertSame(bad, thrown.get());

        AtomicReference<Throwable> failed = new AtomicReference<>();
        AtomicReference<Throwable> later = new AtomicReference<>();
        ResultFuture<?, DeviceStatus> missing = api.getDeviceState(s.getToken(), "ch-none");
        missing.exceptionally(e -> failed.getAndSet(e));
        TestBackend.waitFor(() -> failed.get() != null);
        // The step is attached after the failure and checked with no wait, so the late step must
        // pass the stored error to its callback during the call itself.
        missing.then(status -> status).exceptionally(e -> later.getAndSet(e));
        assertSame(failed.get(), later.get());
    }

    @Test
    public void reloadsTheUserBeforeTheFirstSessionAndIgnoresLateSessionsOnceDisposed() {
        String uid = TestBackend.signUp("Ira").getUid();
        // Fully qualified because auth.AuthRepository is a different class from the account
        // repository imported above; the reload must yield the just-signed-up uid.
        Task<UserSession> reload = new com.cyteria.home.companion.auth.AuthRepository(app).reloadUser();
        TestBackend.waitFor(reload::isComplete);
        assertEquals(uid, reload.getResult().getUid());

        // Disposed while the sign-in reload and token fetch are still pending.
        new com.cyteria.home.companion.auth.AuthRepository(app).dispose();
        // Idling runs the callbacks that were pending at dispose; the test passes if none of them
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseAuth.getInstance().signOut();
        // Disposed again, this time with no signed-in user.
        new com.cyteria.home.companion.auth.AuthRepository(app).dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a session with this user's uid and a token, skipping earlier values such as a
     * previous user's session or one still without a token.
     */
    private UserSession signIn(String name) throws Exception {
        String uid = TestBackend.signUp(name).getUid();
        com.cyteria.home.companion.auth.AuthRepository auth = joined("authRepository");
        return TestBackend.await(auth.getUserLiveData(), s -> uid.equals(s.getUid()) && s.getToken() != null);
    }

    /** A service as the Application built it. */
    @SuppressWarnings("unchecked")
    private <T> T joined(String field) throws Exception {
        // The name must match a field declared on the Application, or getDeclaredField throws
        // NoSuchFieldException.
        Field f = CyteriaHomeCompanionApplication.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(app);
    }

    /**
     * Fails with the error's text as the message, so the assertion shows why a call failed.
     */
    private static <T> T ok(LiveData<Result<T>> live) {
        Result<T> result = TestBackend.await(live);
        assertNull(String.valueOf(result.getError()), result.getError());
        return result.getValue();
    }
}
