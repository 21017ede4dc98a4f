package com.cyteria.home.companion.presentation.device;

import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.ResultHolder;
import com.cyteria.home.companion.net.CareGiverProfile;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.voip.CompanionPushHandler;

/**
 * Drives the device screen: the selected device's details, renaming, unpairing, deleting its
 * picture, and attaching an image taken from an incoming intent. Every chain is built with
 * switchMap or map, so a repository request starts only while its output LiveData has an active
 * observer.
 */
public class DeviceViewModel extends ViewModel {
    private ResultHolder resultHolder;
    private CompanionPushHandler voipController;
    private PhotoProcessor photoProcessor;
    private LiveData<Result<DeviceInfo>> deviceDetails;
    private LiveData<Result<Room>> renameResult;
    private MutableLiveData<Room> selectedDevice;
    private MutableLiveData<Intent> intentQueue;
    private LiveData<Result<Room>> combinedDevices;
    private final LiveData<Result<String>> unpairResult;
    private MutableLiveData<String> unpairRequests;
    private MutableLiveData<String> nameRequests;
    private UserSession session;
    private AnalyticsTracker analytics;
    private DeviceRepository deviceRepository;
    private boolean isDeviceOwner;
    private MutableLiveData<String> imageDeletionRequests;
    private boolean pairingMode;

    /**
     * The input LiveData are created before the chains that read them, because switchMap and map
     * need a non-null source when they are built.
     */
    public DeviceViewModel(
            AnalyticsTracker analytics,
            DeviceRepository deviceRepository,
            PhotoProcessor photoProcessor,
            ResultHolder resultHolder,
            CompanionPushHandler voipController) {

        this.analytics = analytics;
        this.deviceRepository = deviceRepository;
        this.photoProcessor = photoProcessor;
        this.resultHolder = resultHolder;
        this.voipController = voipController;

        // Mutable data holders act as event sources within the ViewModel
        this.unpairRequests = new MutableLiveData<>(); // Toggles device unpair operation
        this.selectedDevice = new MutableLiveData<>(); // Holds the currently selected device
        this.intentQueue = new MutableLiveData<>();    // Queues incoming intents
        this.nameRequests = new MutableLiveData<>();   // Stores renaming operations
        this.imageDeletionRequests = new MutableLiveData<>(); // Triggers deleting the picture

        // Listen for device selection to automatically fetch the remote details
        this.deviceDetails = Transformations.switchMap(
                this.selectedDevice,
                this::fetchDeviceDetails
        );

        // Sends each requested device name to the backend
        this.renameResult = Transformations.switchMap(
                getDeviceNameRequests(),
                this::renameDevice
        );

        // Merges picture deletion and intent results into one stream
        this.combinedDevices = Transformations.map(
                mergeDeviceSources(),
                result -> identityResult(result)
        );

        // Unpair the device whenever an unpair request is posted
        this.unpairResult = Transformations.switchMap(this.unpairRequests, this::requestUnpair);
    }

    /**
     * Passes the result through unchanged, so combinedDevices is a separate mapped LiveData over
     * the mediator.
     */
    private static Result identityResult(Result result) {
        return result;
    }

    /**
     * Sends the data behind the given uri for the current device.
     */
    private LiveData uploadImageFromUri(Uri uri) {

        // Each value emitted by encodeImage starts a new request, and switchMap drops the request
        // made for the previous value.
        return Transformations.switchMap(
                this.photoProcessor.encodeImage(uri),
                encodedImage -> this.uploadImage(uri, encodedImage)
        );
    }

    private LiveData<Result<Room>> uploadImage(Uri uri, String encodedImage) {

        // Needs a picture, a session and loaded device details with an id. Otherwise it emits a
        // Result holding an exception, so observers still get an answer.
        if ( encodedImage == null || session == null || deviceDetails.getValue() == null ||
                deviceDetails.getValue().getValue() == null ||
                deviceDetails.getValue().getValue().getDeviceId() == null) {
            MutableLiveData<Result<Room>> emptyLiveData = new MutableLiveData<>();
            emptyLiveData.postValue(new Result<>(new Exception("")));
            return emptyLiveData;
        }

        // The request result goes through applyUriResult, which attaches the uri string to the
        // returned Room.
        return Transformations.map(
                this.deviceRepository.requestImageUpload(
                        this.session.getUid(),
                        this.session.getToken(),
                        this.deviceDetails.getValue().getValue().getDeviceId(),
                        encodedImage),
                result -> applyUriResult(uri, result));
    }

    /**
     * The analytics event is logged before the request. The session is dereferenced without
     * a check, so setSession must run before any name is pushed.
     */
    private LiveData<Result<Room>> renameDevice(CareGiverProfile profile) {

        // Without loaded device details there is nothing to rename; as in uploadImage, a
        // Result holding an exception answers the observers.
        if (profile == null) {
            MutableLiveData<Result<Room>> emptyLiveData = new MutableLiveData<>();
            emptyLiveData.postValue(new Result<>(new Exception("")));
            return emptyLiveData;
        }

        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUserSetDeviceName");
        builder.putParam("extraDeviceName", profile.getName());
        analytics.logEvent(builder.build());

        // Send the new name and report the outcome
        return Transformations.map(
                this.deviceRepository.requestDeviceUpdate(
                        this.session.getUid(),
                        this.session.getToken(),
                        profile
                ),
                result -> reportAndReturn(result));
    }

    /**
     * Deletes the current device's picture and reports the result.
     */
    private LiveData<Result<Room>> deleteDeviceImage(String deviceId) {

        // The deviceId argument is not used. The id always comes from the loaded device details,
        // and the same guard as uploadImage applies.
        if ( session == null || deviceDetails.getValue() == null ||
                deviceDetails.getValue().getValue() == null ||
                deviceDetails.getValue().getValue().getDeviceId() == null) {
            MutableLiveData<Result<Room>> emptyLiveData = new MutableLiveData<>();
            emptyLiveData.postValue(new Result<>(new Exception("")));
            return emptyLiveData;
        }
        return Transformations.map(
                this.deviceRepository.requestImageDelete(
                        this.session.getUid(),
                        this.session.getToken(),
                        deviceDetails.getValue().getValue().getDeviceId()
                ),
                result -> reportResult(result));
    }

    /**
     * The session must be set before a device is selected, since it is dereferenced here without
     * a check.
     */
    private LiveData<Result<DeviceInfo>> fetchDeviceDetails(Room device) {
        // Request the full details of the selected device from the repository.
        return this.deviceRepository.requestDevice(
                this.session.getUid(),
                this.session.getToken(),
                device.getId()
        );
    }

    /**
     * Unpairs the given device.
     */
    private LiveData<Result<String>> requestUnpair(String deviceId) {

        // Without a session, the request is still sent, with a null uid and token.
        String token = null;
        String uid = null;
        if (this.session != null) {
            token = this.session.getToken();
            uid = this.session.getUid();
        }
        // handleUnpairResult notifies voipController only when the result has no error.
        return Transformations.map(
                this.deviceRepository.requestUnpair(uid, token, deviceId),
                result -> handleUnpairResult(deviceId, result));
    }

    /**
     * Builds the chain that deletes the device's picture on each request.
     */
    private LiveData<Result<Room>> buildImageDeletionStream() {

        // imageDeletionRequests only ever holds null, but each post still fires switchMap
        // because LiveData dispatches every set value.
        return Transformations.switchMap(imageDeletionRequests, this::deleteDeviceImage);
    }

    /**
     * Builds the chain that handles posted intents.
     */
    private LiveData<Result<Room>> buildIntentStream() {

        // 1. Decode the incoming intent into a Uri
        LiveData<Uri> processedUris = Transformations.switchMap(
                this.intentQueue,
                this::uriFromIntent
        );

        // 2. Send the uri's data for the current device and attach the uri to the result
        return Transformations.switchMap(processedUris, this::uploadImageFromUri);
    }

    /**
     * Merges multiple discrete LiveData streams into one unified consumer.
     */
    private LiveData<Result<Room>> mergeDeviceSources() {

        LiveData<Result<Room>> deletionStream = this.buildImageDeletionStream();
        LiveData<Result<Room>> deviceStream = this.buildIntentStream();

        // Deletion results and intent results share one output. Both are forwarded with postValue,
        // so if two arrive before the main thread runs, only the last one is delivered.
        MediatorLiveData<Result<Room>> mediator = new MediatorLiveData<>();
        mediator.addSource(deletionStream, result -> postValueTo(mediator, result));
        mediator.addSource(deviceStream, result -> postResult(mediator, result));

        return mediator;
    }

    private static void postResult(MediatorLiveData data, Result result) {
        data.postValue(result);
    }

    private Result<Room> reportResult(Result<Room> result){
        this.resultHolder.postResult(result);
        return result;
    }

    private Result<Room> reportAndReturn(Result<Room> result) {
        this.resultHolder.postResult(result);
        return result;
    }

    private LiveData<Uri> uriFromIntent(Intent intent) {
        return Transformations.map(this.photoProcessor.processIntent(intent), v -> v);
    }

    private Result<String> handleUnpairResult(String deviceId, Result<String> result) {
        if (result.getError() == null) {
            this.voipController.manualUnpair(deviceId);
            // As after a rename, the device list is loaded again, now without the device.
            this.resultHolder.postResult(null);
        }
        return result;
    }

    /**
     * resultHolder receives the result before the uri is attached to it.
     */
    private Result<Room> applyUriResult(Uri uri, Result<Room> result){
        this.resultHolder.postResult(result);
        if (result != null && result.getValue() != null) {
            // Changes the Room inside the result in place, so anyone else holding that Room sees
            // the new image uri.
            result.getValue().setImageUri(uri.toString());
        }
        return result;
    }

    private static void postValueTo(MediatorLiveData data, Result result) {
        data.postValue(result);
    }

    private CareGiverProfile buildDeviceModel(String name) {
        // Null when a name is pushed before the details load or after they failed to load.
        if (this.deviceDetails.getValue() == null || this.deviceDetails.getValue().getValue() == null) {
            return null;
        }
        return new CareGiverProfile(name, this.deviceDetails.getValue().getValue().getDeviceId(), null);
    }

    /**
     * Posts the Intent to be handled by this ViewModel.
     */
    public void pushIntent(Intent intent) {

        // postValue can be called from any thread. Intents posted back to back before dispatch
        // collapse to the last one.
        this.intentQueue.postValue(intent);
    }

    public void setSession(UserSession session){
        this.session = session;
    }

    public void setSelectedDevice(Room device) {
        // Selecting a device triggers fetchDeviceDetails through the switchMap built in the
        // constructor.
        selectedDevice.postValue(device);
    }

    public LiveData<Result<Room>> getCombinedDevices() {
        return combinedDevices;
    }

    public LiveData<Result<DeviceInfo>> getDeviceDetails() {
        return deviceDetails;
    }

    /**
     * Saves a user-assigned device name to the backend.
     */
    public void pushDeviceName(String deviceName) {

        this.nameRequests.postValue(deviceName);
    }

    public void setPairingMode(boolean pairingMode) {

        this.pairingMode = pairingMode;
    }

    /**
     * Triggers a server request to unpair the provided device ID.
     */
    public void unpairDevice(String id) {

        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        builder.setName("onUserUnpairedDevice");
        builder.putParam("extraDeviceId", id);
        analytics.logEvent(builder.build());

        this.unpairRequests.postValue(id);
    }

    public void setDeviceOwner(boolean deviceOwner) {
        this.isDeviceOwner = deviceOwner;
    }

    public LiveData<Result<Room>> getRenameResult() {
        return renameResult;
    }

    public LiveData<Result<String>> getUnpairResult() {
        return unpairResult;
    }

    /**
     * Each call returns a new mapped LiveData. The rename chain subscribes to the one created in
     * the constructor.
     */
    public LiveData<CareGiverProfile> getDeviceNameRequests() {
        return Transformations.map(
                this.nameRequests,
                this::buildDeviceModel);
    }

    public PhotoProcessor getPhotoProcessor() {
        return photoProcessor;
    }

    public boolean isDeviceOwner() {
        return isDeviceOwner;
    }

    public MutableLiveData<Room> getSelectedDevice() {
        return selectedDevice;
    }

    public UserSession getSession() {
        return session;
    }

    /**
     * Posts a request to delete the current device's picture.
     */
    public void deleteImage() {
        // The null value itself is the trigger. deleteDeviceImage reads the device id from the
        // loaded details.
        imageDeletionRequests.postValue(null);
    }

    public boolean isPairingMode() {
        return pairingMode;
    }
}
