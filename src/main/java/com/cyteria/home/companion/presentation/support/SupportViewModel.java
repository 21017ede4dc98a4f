/*
 * Backs the support screen with three LiveData streams set up in the constructor. Support state
 * switches on the user session: it follows device statuses from the merger, reloads the account
 * profile on each change, and posts a SupportData holding either an error or the devices plus
 * profile. Diagnostic data switches on the spinner selection: it fetches the chosen device,
 * reloads the profile, writes or removes Device ID in the shared DiagnosticInfo map, and caches
 * name, email and uid along the way. sendTicket reads those cached fields, so the diagnostic
 * stream must emit before a send, and it reports progress through sendResult.
 */
package com.cyteria.home.companion.presentation.support;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.UserProfile;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.DeviceWithStatus;
import com.cyteria.home.companion.feedback.DiagnosticInfo;
import com.cyteria.home.companion.feedback.FeedbackRequest;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.net.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SupportViewModel extends ViewModel {

    /**
     * A single DiagnosticInfo whose map is changed on each device selection and read again when a
     * ticket body is built.
     */
    private final DiagnosticInfo supportData;
    private final DeviceRepository deviceRepository;
    private final com.cyteria.home.companion.account.AuthRepository accountRepository;
    private final DeviceStatusMerger statusMerger;
    private final LiveData<SupportData> supportState;
    private CompanionApi ticketService;
    private AuthRepository userRepository;

    /**
     * One LiveData reused across sends, so observers see the code of the latest send.
     */
    private MutableLiveData<TicketResult> sendResult;

    /**
     * Set by mergeDeviceData and null until the diagnostic stream first emits with profile
     * details.
     */
    private String userName;
    private String userEmail;
    private String userId;
    private Room selectedDevice;

    private AnalyticsTracker analytics;


    private MutableLiveData<Room> deviceSelection;
    private MutableLiveData<UserSession> userLiveData;
    private LiveData<DiagnosticInfo> supportDataLiveData;


    public SupportViewModel(DiagnosticInfo supportData,
                            CompanionApi ticketService,
                            AuthRepository userRepository,
                            DeviceRepository deviceRepository,
                            com.cyteria.home.companion.account.AuthRepository accountRepository,
                            AnalyticsTracker analytics,
                            DeviceStatusMerger statusMerger) {
        this.supportData = supportData;
        this.analytics = analytics;
        this.ticketService = ticketService;
        this.userRepository = userRepository;
        this.deviceRepository = deviceRepository;
        this.accountRepository = accountRepository;
        this.statusMerger = statusMerger;
        this.sendResult = new MutableLiveData<>();
        this.deviceSelection = new MutableLiveData<>();
        this.userLiveData = new MutableLiveData<>();
        // Both chains are lazy: switchMap runs its function only while observed and after its
        // source has a value, so nothing loads until setUser or setDeviceSelection posts.
        this.supportState = createSupportState();
        this.supportDataLiveData = Transformations.switchMap(deviceSelection, this::loadForDevice);
    }

    public LiveData<SupportData> getSupportState() {
        return supportState;
    }

    /**
     * Posts code 0 first, then starts the asynchronous send, whose handlers post 1 or 2 to the
     * same LiveData; postValue delivers on the main thread and keeps only the latest of rapid
     * posts.
     */
    public MutableLiveData<TicketResult> sendTicket(String ticketText) {
        sendResult.postValue(new TicketResult(0));

        FeedbackRequest data = new FeedbackRequest(userEmail, userName, "CyteriaHome Companion", buildDescription(ticketText));

        // uid and token come from the auth repository's current session, not from userLiveData.
        ticketService.sendFeedback(userRepository.getUserLiveData().getValue().getUid(), userRepository.getUserLiveData().getValue().getToken(), data).then(this::onSendSucceeded).exceptionally(this::onSendFailed);


        return sendResult;
    }

    public void setUser(UserSession user) {
        this.userLiveData.postValue(user);
    }

    public void setDeviceSelection(Room data) {
        this.deviceSelection.postValue(data);
    }

    public LiveData<DiagnosticInfo> getSupportData() {
        return supportDataLiveData;
    }

    /**
     * A plain field, not LiveData: the fragment reads it back when state arrives to restore the
     * spinner.
     */
    public void setSelectedDevice(Room selectedDevice) {
        this.selectedDevice = selectedDevice;
    }


    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    public Room getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Produces a description line, name, email and uid lines, a blank line, then each diagnostic
     * entry as key : value; for example, the text hi gives a body that starts with description:
     * hi.
     */
    private String buildDescription(String ticketText) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("description: ").append(ticketText).append("\n");

        stringBuilder.append("name: ").append(userName).append("\n");
        stringBuilder.append("email: ").append(userEmail).append("\n");
        stringBuilder.append("uid: ").append(userId).append("\n");
        stringBuilder.append("\n");

        for (Map.Entry<String, String> item : supportData.getInfo().entrySet()) {
             stringBuilder.append(item.getKey()).append(" : ").append(item.getValue()).append("\n");
        }

        return stringBuilder.toString();
    }


    /**
     * A null device skips the device fetch and builds diagnostics without a Device ID.
     */
    private LiveData loadForDevice(Room device) {

        if (device != null) {
           LiveData<Result<DeviceInfo>> group = deviceRepository.requestDevice(userLiveData.getValue().getUid(), userLiveData.getValue().getToken(), device.getId());
           return Transformations.switchMap(group, SupportViewModel.this::supportDataFor);
        } else {
            return supportDataFrom(null);
        }
    }

    private LiveData supportDataFor(Result result) {

        // A missing result or value counts as no device, so Device ID is removed, not left over
        // from an earlier selection.
        DeviceInfo deviceInfo = result != null && result.getValue() != null ? (DeviceInfo) result.getValue() : null;
        return supportDataFrom(deviceInfo);
    }

    private LiveData<DiagnosticInfo> supportDataFrom(DeviceInfo deviceInfo) {

        // Reloads the profile on each call; the map step both updates the cached user fields and
        // returns the diagnostics.
        LiveData<Result<CareGiverInfo>> details = accountRepository.loadUser(userLiveData.getValue());
        return Transformations.map(details, userResult -> mergeDeviceData(deviceInfo, userResult));

    }

    /**
     * Returns null when no profile details came back, which the fragment shows as a collection
     * error; otherwise it returns the same shared DiagnosticInfo each time, with Device ID written
     * for a device and removed without one.
     */
    private DiagnosticInfo mergeDeviceData(DeviceInfo deviceInfo, Result<CareGiverInfo> details) {

        DiagnosticInfo supportData = null;

        if (details != null && details.getValue() != null) {

            UserProfile user = details.getValue().getDetails();
            userName = user.getName();
            userEmail = user.getEmail();
            userId = user.uid;

            if (deviceInfo != null) {
                 supportData = this.supportData;
                 supportData.getInfo().put("Device ID", deviceInfo.getDeviceId());
            } else {
                supportData = this.supportData;
                supportData.getInfo().remove("Device ID");
            }


        }

        return supportData;
    }



    private LiveData createSupportState() {
        return Transformations.switchMap(userLiveData, this::loadSupportData);
    }

    private LiveData loadSupportData(final UserSession user) {

        // One result LiveData per user, returned for every status change so the fragment keeps
        // observing a single stream.
        MutableLiveData<SupportData> result = new MutableLiveData<>();
        // A user with no device gets no statuses, so the profile is loaded without devices until
        // some arrive.
        MediatorLiveData<Map<String, DeviceWithStatus>> statuses = new MediatorLiveData<>();
        // The explicit null value gives the mediator a value, so the switchMap below can run with
        // an empty device list.
        if (statusMerger.getStatuses().getValue() == null) {
            statuses.setValue(null);
        }
        statuses.addSource(statusMerger.getStatuses(), statuses::setValue);
        return Transformations.switchMap(statuses, map -> switchUserData(user, result, map));
    }

    private LiveData switchUserData(final UserSession user, MutableLiveData<SupportData> result, Map<String, DeviceWithStatus> map) {

        // Copies the map values, so later changes to the map do not alter the list given to
        // SupportData.
        List<DeviceWithStatus> items = map != null ? new ArrayList<>(map.values()) : new ArrayList<>();

        return Transformations.switchMap(accountRepository.loadUser(user),
                userResult -> postSupportResult(result, items, userResult));

    }


    /**
     * Builds SupportData from the error, from the profile details, or from a generic exception
     * when the result carries neither, so each emission holds either items plus profile or an
     * error.
     */
    private static LiveData postSupportResult(MutableLiveData<SupportData> result, List<DeviceWithStatus> items, Result<CareGiverInfo> resultData) {

        SupportData supportData = null;
        Throwable error = resultData.getError();

        if (error != null) {
            supportData = new SupportData(error);
        } else if (resultData.getValue() !=  null) {
            supportData = new SupportData(items, resultData.getValue().getDetails());
        } else {
            supportData = new SupportData(new Exception(""));
        }

        result.postValue(supportData);
        return result;

    }


    /**
     * Tags the event with the cached email and uid, which stay null if diagnostics never emitted
     * before the send.
     */
    private void logTicketEvent(String eventName) {
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName(eventName);
        builder.putParam("extraUserEmail", userEmail);
        builder.putParam("extraUserId", userId);
        analytics.logEvent(builder.build());
    }

    /**
     * Posts code 2; returning null completes the exceptionally stage.
     */
    private Object onSendFailed(Throwable throwable) {

        Log.i(SupportFragment.class.getSimpleName(), "failed");
        logTicketEvent("onOpenSupportTicketFailed");
        sendResult.postValue(new TicketResult(2));

        return null;
    }

    /**
     * Posts code 1 and does not read the response body.
     */
    private Void onSendSucceeded(String response) {
         Log.i(SupportFragment.class.getSimpleName(), "success");
         logTicketEvent("onOpenSupportTicketSuccess");
         sendResult.postValue(new TicketResult(1));
         return null;
    }



}
