/*
 * Wraps each CompanionApi request in a LiveData of Result, and posts either the response or the
 * throwable from the request's then or exceptionally callback through small private helpers. Reads
 * of the device list, single devices, history, contacts, device groups and single groups first
 * look up a LiveData in their cache and share it when found. Otherwise a new one is made and
 * stored: at once for the device list, and only when the response arrives for the others. Writes
 * always return a new LiveData, and many of them drop, on success, the cache entries the change
 * makes stale. Storage image references on rooms and devices are swapped for download URLs before
 * posting.
 */
package com.cyteria.home.companion.cache;

import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.ai.t.network.NetworkManager;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.net.CareGiverProfile;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.net.ContactList;
import com.cyteria.home.companion.net.DeviceRef;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.net.FallsResponse;
import com.cyteria.home.companion.net.ImageUpload;
import com.cyteria.home.companion.net.LocationInfo;
import com.cyteria.home.companion.net.LocationInfoList;
import com.cyteria.home.companion.net.Room;
import com.cyteria.home.companion.net.RoomList;
import com.cyteria.home.companion.presentation.history.HistoryFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DeviceRepository {
    private final CompanionApi api;
    /**
     * Device list LiveData per user id, stored as soon as requestDeviceList starts a fetch and
     * removed by writes that change that user's devices.
     */
    private final ItemCache itemCache;
    /**
     * Single device LiveData per device id, stored after a successful lookup; writes clear all of
     * it rather than one entry.
     */
    private final DeviceCache deviceCache;
    /**
     * Fall history LiveData per device id and filter; event updates and call resolutions clear all
     * of it.
     */
    private final HistoryCache historyCache;
    /**
     * Contact list LiveData per user id, read and written by requestContacts and dropped by
     * unpairing and contact list updates.
     */
    private final ResponseCache responseCache;
    /**
     * Device group list LiveData per user id.
     */
    private final LiveDataCache liveDataCache;
    /**
     * Single device group LiveData per group id, cleared whole after any group update.
     */
    private final ResultCache resultCache;
    private final AnalyticsTracker analytics;

    public void shutdown() {
    }

    /**
     * Each post helper writes into the caller's LiveData and returns null, so it can serve as the
     * body of a then or exceptionally callback; postValue lets it run on any thread.
     */
    private static Object postContactAddError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Clears the user's cached device list and every cached single device before posting, so an
     * observer that re-requests on the new Result starts a fresh fetch.
     */
    private Object clearAndPostImageUpload(String uid, MutableLiveData result, Room room) {
        itemCache.remove(uid);
        deviceCache.clear();
        result.postValue(new Result(room));
        return null;
    }

    private static Object postEventError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * The event is not matched to a history key, so every cached history is dropped before the
     * updated event is posted.
     */
    private Object postEventUpdate(MutableLiveData result, FallEvent event) {
        historyCache.clear();
        result.postValue(new Result(event));
        return null;
    }

    private static Object postNewContact(MutableLiveData result, Contact contact) {
        result.postValue(new Result(contact));
        return null;
    }

    /**
     * Same clearing as after an image upload: the user's device list and every cached single
     * device.
     */
    private Object clearAndPostDeviceUpdate(String uid, MutableLiveData result, Room room) {
        itemCache.remove(uid);
        deviceCache.clear();
        result.postValue(new Result(room));
        return null;
    }

    private static Object postDeviceRequestError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * A successful pairing drops the user's cached device list and all cached single devices
     * before the returned reference is posted, so the next read refetches.
     */
    private Object clearAndPostPairedDevice(String uid, MutableLiveData result, DeviceRef response) {
        itemCache.remove(uid);
        deviceCache.clear();
        result.postValue(new Result(response));
        return null;
    }

    private static Object postDevicePairingError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * A deleted image clears the same entries as an upload, keyed by uid.
     */
    private Object clearAndPostImageDelete(String uid, MutableLiveData result, Room room) {
        itemCache.remove(uid);
        deviceCache.clear();
        result.postValue(new Result(room));
        return null;
    }

    private static Object postImageUploadError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postHistoryError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * A null response posts a Result holding a null list rather than an error. The LiveData is
     * cached under device id and filter only here, after success, so calls made while the first
     * fetch runs each start their own request.
     */
    private Object postHistory(MutableLiveData result, String deviceId, HistoryFilter filter, FallsResponse list) {
        List falls = null;
        if (list != null) {
            falls = list.getFalls();
        }
        result.postValue(new Result<>(falls));
        historyCache.putEntry(deviceId, filter, result);
        return null;
    }

    private static Object postContact(MutableLiveData result, Contact contact) {
        result.postValue(new Result<>(contact));
        return null;
    }

    private static Object postContactList(MutableLiveData result, ContactList list) {
        result.postValue(new Result(list));
        return null;
    }

    private static Object postListError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Posts the id first, then clears the device list, single device and contact caches for this
     * key.
     */
    private Object postAndClear(MutableLiveData result, String uid, String id) {
        result.postValue(new Result(id));
        itemCache.remove(uid);
        deviceCache.clear();
        responseCache.remove(uid);
        return null;
    }

    private static Object postContactEditError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * The LiveData is stored only when the response arrives, so calls made while the fetch runs
     * each start a request, and later calls share this one.
     */
    private Object postContactsAndCache(String uid, MutableLiveData result, ContactList response) {
        responseCache.put(uid, result);
        result.postValue(new Result(response));
        return null;
    }

    private static Object postDeviceError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postDeviceGroupUpdateError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postImageDeleteError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postUnpairError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Storing null under the key removes the cached LiveData in effect, so the next
     * requestContacts call fetches again.
     */
    private Object postErrorAndCache(String uid, MutableLiveData result, Throwable throwable) {
        responseCache.put(uid, null);
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Caches the device group only after a success, so a failed fetch is retried later.
     */
    private Object postDeviceGroup(MutableLiveData result, String groupId, LocationInfo response) {
        result.postValue(new Result(response));
        resultCache.putResult(groupId, result);
        return null;
    }

    private static Object postDeviceGroupError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Clears the device group list for this key and all cached single device groups, because an
     * updated group invalidates both.
     */
    private Object clearAndPostDeviceGroup(String uid, MutableLiveData result, LocationInfo response) {
        liveDataCache.removeLiveData(uid);
        resultCache.clear();
        result.postValue(new Result(response));
        return null;
    }

    private Object postDeviceList(MutableLiveData result, RoomList list) {
        // resolveAllUrls blocks in Tasks.await, which the Play services task API does not allow on
        // the main thread, so on that thread the same call is handed to the network executor and
        // this invocation returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // A request that finishes before then() is attached runs this on the caller's thread.
            NetworkManager.getInstance().getExecutor().execute(() -> postDeviceList(result, list));
            return null;
        }
        // Resolution happens in place: resolveAllUrls returns the same list object after rewriting
        // the image reference of each room.
        RoomList devices = resolveAllUrls(list);
        result.postValue(new Result(devices));
        return null;
    }

    // Replaces each room's storage image reference with its download URL, blocking until all are resolved.
    private RoomList resolveAllUrls(RoomList list) {
        List<Task<Uri>> tasks = new ArrayList<>();
        // Rooms without an image reference are left as they are and add no task to wait for.
        for (Room room : list) {
            if (room.getImageUri() != null) {
                Task<Uri> task = getDownloadUri(room.getImageUri());
                Task<Uri> finalTask = task;
                tasks.add(task.addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        // A failed lookup sets the reference to null, so the room then holds null
                        // rather than the storage reference.
                        if (finalTask.isSuccessful()) {
                            room.setImageUri(finalTask.getResult().toString());
                        } else {
                            room.setImageUri(null);
                        }
                    }
                }));
            }
        }
        try {
            // whenAllComplete finishes once every task has finished, failed ones included, so one
            // failed lookup does not fail the rest; an error or interrupt while waiting is only
            // printed and the list is returned as it stands.
            Tasks.await(Tasks.whenAllComplete(tasks));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A resolved call event drops every cached history before posting, as an event update does.
     */
    private Object postResolvedEvent(MutableLiveData result, FallEvent event) {
        historyCache.clear();
        result.postValue(new Result(event));
        return null;
    }

    private static Object postDeviceListError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Caches the LiveData only on success, so a failed lookup is retried on the next requestDevice
     * call.
     */
    private void onTaskComplete(MutableLiveData result, String deviceId, Task<DeviceInfo> task) {
        if (task.isSuccessful()) {
            result.postValue(new Result<>(task.getResult()));
            deviceCache.putEntry(deviceId, result);
        } else {
            result.postValue(new Result<>(task.getException()));
        }
    }

    /**
     * Caching only after success leaves a failed group list uncached, so the next
     * requestDeviceGroups call fetches again.
     */
    private Object postLocationInfoList(MutableLiveData result, String uid, LocationInfoList response) {
        result.postValue(new Result(response));
        liveDataCache.putLiveData(uid, result);
        return null;
    }

    /**
     * Used by continueWith to turn the URL task into one whose result is the device itself; only
     * the listener in resolveUrl reads the URL outcome.
     */
    private static DeviceInfo withResult(DeviceInfo deviceInfo, Task task) {
        return deviceInfo;
    }

    private static Object postDeviceGroupsError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private CompanionApi.RequestFuture<RoomList, RoomList> fetchDevices(String token) {
        return api.listDevices(token);
    }

    private CompanionApi.RequestFuture<LocationInfoList, LocationInfoList> fetchDeviceGroups(String token) {
        return api.listDeviceGroups(token);
    }

    /**
     * The storage instance is chosen from the reference's scheme and host only; the full reference
     * then selects the file whose download URL the returned task yields.
     */
    private Task<Uri> getDownloadUri(String url) {
        Uri uri = Uri.parse(url);
        FirebaseStorage storage = FirebaseStorage.getInstance(uri.getScheme() + "://" + uri.getHost());
        return storage.getReferenceFromUrl(url).getDownloadUrl();
    }

    /**
     * continueWith runs whether the URL task succeeded or failed, and withResult ignores it, so
     * the returned task succeeds with the device even when the image lookup fails, its image then
     * being null. A null device, or one without an image, gives an already completed task holding
     * that value unchanged.
     */
    private Task<DeviceInfo> resolveUrl(DeviceInfo deviceInfo) {
        if (deviceInfo != null && deviceInfo.getImageUri() != null) {
            return getDownloadUri(deviceInfo.getImageUri())
                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                deviceInfo.setImageUri(task.getResult().toString());
                            } else {
                                deviceInfo.setImageUri(null);
                            }
                        }
                    }).continueWith(task -> withResult(deviceInfo, task));
        } else {
            return Tasks.forResult(deviceInfo);
        }
    }

    /**
     * Posting happens in onTaskComplete once the image URL is settled, not straight from the API
     * callback.
     */
    private Object postAfterResolve(MutableLiveData result, String deviceId, DeviceInfo deviceInfo) {
        resolveUrl(deviceInfo)
                .addOnCompleteListener(task -> onTaskComplete(result, deviceId, task));
        return null;
    }

    /**
     * The new LiveData is cached before the fetch starts, so concurrent callers for the same user
     * share one request. A failed fetch leaves the error in the cached LiveData until a write
     * removes the user's key.
     */
    public LiveData<Result<RoomList>> requestDeviceList(@NonNull String userId, @NonNull String token) {
        LiveData deviceList = itemCache.get(userId);
        if (deviceList == null) {
            deviceList = new MutableLiveData<>();
            MutableLiveData mutableDeviceList = (MutableLiveData) deviceList;
            itemCache.put(userId, mutableDeviceList);
            fetchDevices(token)
                    .then(response -> postDeviceList(mutableDeviceList, response))
                    .exceptionally(throwable -> postDeviceListError(mutableDeviceList, throwable));
        }
        return deviceList;
    }

    /**
     * Unlike the device list, a device is cached only after its lookup completes, so calls made
     * while one runs each start a request. userId takes no part in the key or the request.
     */
    public LiveData<Result<DeviceInfo>> requestDevice(@NonNull String userId, @NonNull String token, @NonNull String deviceId) {
        LiveData device = deviceCache.getEntry(deviceId);
        if (device == null) {
            device = new MutableLiveData<>();
            MutableLiveData mutableDevice = (MutableLiveData) device;
            api.getDevice(token, deviceId)
                    .then(result -> postAfterResolve(mutableDevice, deviceId, result))
                    .exceptionally(throwable -> postDeviceError(mutableDevice, throwable));
        }
        return device;
    }

    /**
     * The returned LiveData is never cached; each call sends its own update, and success clears
     * every cached history.
     */
    public LiveData<Result<FallEvent>> submitEvent(String deviceId, FallEvent fallEvent, UserSession session) {
        MutableLiveData<Result<FallEvent>> update = new MutableLiveData<>();
        // Missing device, session or user posts a generic error without calling the API.
        if (deviceId == null || session == null || !session.hasUser()) {
            update.postValue(new Result<>(new Exception()));
            return update;
        }
        api.updateFallEvent(fallEvent, session.getToken())
                .then(response -> postEventUpdate(update, response))
                .exceptionally(throwable -> postEventError(update, throwable));
        return update;
    }

    /**
     * The cache is checked before the session, so a cached history is returned even without a
     * signed-in user. Once the checks pass, filter must be non-null, because its startTime,
     * endTime and limit are read.
     */
    public LiveData<Result<List<FallEvent>>> requestHistory(String deviceId, HistoryFilter filter, UserSession session) {
        LiveData history = historyCache.getEntry(deviceId, filter);
        if (history == null) {
            history = new MutableLiveData<>();
            // This error LiveData is not cached, so a later call with a valid session fetches
            // normally.
            if (deviceId == null || session == null || !session.hasUser()) {
                ((MutableLiveData<Result<List<FallEvent>>>) history).postValue(new Result<>(new Exception()));
                return history;
            }
            MutableLiveData<Result<List<FallEvent>>> mutableHistory = (MutableLiveData<Result<List<FallEvent>>>) history;
            api.getHistory(session.getToken(), deviceId, filter.startTime, filter.endTime, filter.limit)
                    .then(response -> postHistory(mutableHistory, deviceId, filter, response))
                    .exceptionally(throwable -> postHistoryError(mutableHistory, throwable));
        }
        return history;
    }

    /**
     * Nothing is cleared after an add, so a contact list already held in responseCache is returned
     * unchanged by requestContacts.
     */
    public LiveData<Result<Contact>> requestContactAdd(@NonNull String uid, @NonNull String token, Contact contact, boolean notify) {
        MutableLiveData<Result<Contact>> result = new MutableLiveData<>();
        api.createEmergencyContact(uid, token, "home", contact, notify)
                .then(response -> postNewContact(result, response))
                .exceptionally(throwable -> postContactAddError(result, throwable));
        return result;
    }

    /**
     * Same guard as submitEvent; the request is addressed by callSid, and deviceId is only checked
     * for null.
     */
    public LiveData<Result<FallEvent>> requestCallResolution(String deviceId, String callSid, com.cyteria.home.companion.net.DeviceInfo update, UserSession session) {
        MutableLiveData<Result<FallEvent>> result = new MutableLiveData<>();
        if (deviceId == null || session == null || !session.hasUser()) {
            result.postValue(new Result<>(new Exception()));
            return result;
        }
        api.updateCallEvent(callSid, update, session.getToken())
                .then(response -> postResolvedEvent(result, response))
                .exceptionally(throwable -> postError(result, throwable));
        return result;
    }

    /**
     * uid is used only to choose which cached device list to drop after a successful pairing.
     */
    public LiveData<Result<DeviceRef>> requestDevicePairing(@NonNull String uid, @NonNull String token, @NonNull String pincode) {
        MutableLiveData result = new MutableLiveData();
        api.updatePairing(token, pincode)
                .then(response -> clearAndPostPairedDevice(uid, result, response))
                .exceptionally(throwable -> postDevicePairingError(result, throwable));
        return result;
    }

    /**
     * As with an add, an edit leaves cached contact lists in place.
     */
    public LiveData<Result<Contact>> requestContactEdit(@NonNull String uid, @NonNull String token, Contact contact) {
        MutableLiveData<Result<Contact>> result = new MutableLiveData<>();
        api.updateEmergencyContact(uid, token, "home", contact)
                .then(response -> postContact(result, response))
                .exceptionally(throwable -> postContactEditError(result, throwable));
        return result;
    }

    public LiveData<Result<Room>> requestImageUpload(@NonNull String uid, @NonNull String token,
                                                     @NonNull String deviceId, @NonNull String imageBase64) {
        MutableLiveData<Result<Room>> result = new MutableLiveData<>();
        // The cache key cleared on success is uid, not deviceId.
        api.uploadCareGiverImage(uid, deviceId, token, new ImageUpload(imageBase64))
                .then(response -> clearAndPostImageUpload(uid, result, response))
                .exceptionally(throwable -> postImageUploadError(result, throwable));
        return result;
    }

    public LiveData<Result<Room>> requestImageDelete(@NonNull String uid, @NonNull String token, @NonNull String deviceId) {
        MutableLiveData<Result<Room>> result = new MutableLiveData<>();
        api.deleteCareGiverImage(uid, deviceId, token)
                .then(response -> clearAndPostImageDelete(uid, result, response))
                .exceptionally(throwable -> postImageDeleteError(result, throwable));
        return result;
    }

    /**
     * Keyed by groupId alone; uid plays no part in the lookup or the request.
     */
    public LiveData<Result<LocationInfo>> requestDeviceGroup(@NonNull String uid, @NonNull String token,
                                                             @NonNull String groupId) {
        LiveData deviceGroup = resultCache.getResult(groupId);
        if (deviceGroup == null) {
            deviceGroup = new MutableLiveData();
            MutableLiveData result = (MutableLiveData) deviceGroup;
            api.getDeviceGroup(token, groupId)
                    .then(response -> postDeviceGroup(result, groupId, response))
                    .exceptionally(throwable -> postDeviceGroupError(result, throwable));
        }
        return deviceGroup;
    }

    /**
     * Calls made before the first response each start a request, since the LiveData is stored only
     * when the request ends.
     */
    public LiveData<Result<ContactList>> requestContacts(String uid, String token) {
        LiveData contacts = responseCache.get(uid);
        if (contacts == null) {
            contacts = new MutableLiveData<>();
            MutableLiveData mutable = (MutableLiveData) contacts;
            api.getEmergencyContacts(uid, token, "home")
                    .then(response -> postContactsAndCache(uid, mutable, response))
                    .exceptionally(throwable -> postErrorAndCache(uid, mutable, throwable));
        }
        return contacts;
    }

    /**
     * The profile's own id addresses the request, so careGiverProfile must carry one; success
     * drops the user's device list and all cached single devices.
     */
    public LiveData<Result<Room>> requestDeviceUpdate(@NonNull String uid, @NonNull String token,
                                                      @NonNull CareGiverProfile careGiverProfile) {
        MutableLiveData result = new MutableLiveData();
        api.updateCareGiverProfile(uid, careGiverProfile.getId(), careGiverProfile, token)
                .then(response -> clearAndPostDeviceUpdate(uid, result, response))
                .exceptionally(throwable -> postDeviceRequestError(result, throwable));
        return result;
    }

    /**
     * Only name, address and comments are sent, under the group id taken from locationInfo, so
     * locationInfo must be non-null.
     */
    public LiveData<Result<LocationInfo>> requestDeviceGroupUpdate(@NonNull String uid, @NonNull String token,
                                                                   LocationInfo locationInfo) {
        MutableLiveData<Result<LocationInfo>> result = new MutableLiveData<>();
        com.cyteria.home.companion.net.DeviceGroupUpdate update =
                new com.cyteria.home.companion.net.DeviceGroupUpdate(locationInfo.getName(),
                        locationInfo.getAddress(), locationInfo.getComments());
        api.updateDeviceGroup(token, locationInfo.getGroupId(), update)
                .then(response -> clearAndPostDeviceGroup(uid, result, response))
                .exceptionally(throwable -> postDeviceGroupUpdateError(result, throwable));
        return result;
    }

    public LiveData<Result<ContactList>> requestContactListUpdate(String uid, String token, List<Contact> contacts) {
        // The cached contact list is dropped before the update starts, so the next read refetches
        // even if this update fails.
        responseCache.remove(uid);
        // The returned LiveData is not cached; the next requestContacts call fetches the updated
        // list.
        MutableLiveData<Result<ContactList>> entries = new MutableLiveData<>();
        api.updateEmergencyContacts(uid, token, contacts, "home")
                .then(response -> postContactList(entries, response))
                .exceptionally(throwable -> postListError(entries, throwable));
        return entries;
    }

    /**
     * deviceId selects what is removed, while uid is the key whose device list and contacts are
     * cleared afterwards.
     */
    public LiveData<Result<String>> requestUnpair(@NonNull String uid, @NonNull String token,
                                                  @NonNull String deviceId) {
        MutableLiveData<Result<String>> result = new MutableLiveData<>();
        api.deleteCareGiver(uid, token, deviceId)
                .then(response -> postAndClear(result, uid, response))
                .exceptionally(throwable -> postUnpairError(result, throwable));
        return result;
    }

    /**
     * Cached per uid only after success; clearAndPostDeviceGroup removes the entry after any group
     * update.
     */
    public LiveData<Result<LocationInfoList>> requestDeviceGroups(@NonNull String uid, @NonNull String token) {
        LiveData cached = liveDataCache.getLiveData(uid);
        if (cached == null) {
            cached = new MutableLiveData();
            MutableLiveData live = (MutableLiveData) cached;
            fetchDeviceGroups(token)
                    .then(result -> postLocationInfoList(live, uid, result))
                    .exceptionally(throwable -> postDeviceGroupsError(live, throwable));
        }
        return cached;
    }

    /**
     * Every cache is supplied by the caller, so repositories built with the same cache instances
     * share cached LiveData.
     */
    public DeviceRepository(CompanionApi api, AnalyticsTracker analytics, ItemCache itemCache,
                            DeviceCache deviceCache, HistoryCache historyCache, ResponseCache responseCache,
                            LiveDataCache liveDataCache, ResultCache resultCache) {
        this.api = api;
        this.analytics = analytics;
        this.itemCache = itemCache;
        this.deviceCache = deviceCache;
        this.historyCache = historyCache;
        this.responseCache = responseCache;
        this.liveDataCache = liveDataCache;
        this.resultCache = resultCache;
    }
}
