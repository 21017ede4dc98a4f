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
import com.cyteria.home.companion.net.DeviceEntryList;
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

/**
 * Wraps CompanionApi calls in LiveData of Result. Read requests are memoized per key in the
 * injected caches, and mutations drop the cache entries they make stale, so the next read fetches
 * again.
 */
public class DeviceRepository {
    private final CompanionApi api;
    private final ItemCache itemCache;
    private final DeviceCache deviceCache;
    private final HistoryCache historyCache;
    private final ResponseCache responseCache;
    private final LiveDataCache liveDataCache;
    private final ResultCache resultCache;
    private final AnalyticsTracker analytics;

    public void shutdown() {
    }

    /**
     * Each post* helper returns null so it can serve as the body of a then or exceptionally
     * callback that needs a return value.
     */
    private static Object postContactUpdateError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Removes the cached device list for this key and clears every cached single device before
     * posting, so later reads refetch.
     */
    private Object clearAndPostDeviceUpdate(String groupId, MutableLiveData result, Room room) {
        itemCache.remove(groupId);
        deviceCache.clear();
        result.postValue(new Result(room));
        return null;
    }

    private static Object postDeviceUpdateError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Posting an event clears all cached history, because any filter's result may now be out of
     * date.
     */
    private Object postUserProfileUpdate(MutableLiveData result, FallEvent profile) {
        historyCache.clear();
        result.postValue(new Result(profile));
        return null;
    }

    private static Object postContactUpdate(MutableLiveData result, Contact contact) {
        result.postValue(new Result(contact));
        return null;
    }

    private Object clearAndPostDeviceSync(String groupId, MutableLiveData result, Room room) {
        itemCache.remove(groupId);
        deviceCache.clear();
        result.postValue(new Result(room));
        return null;
    }

    private static Object postDeviceRequestError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private Object clearAndPostStatus(String groupId, MutableLiveData result, DeviceRef response) {
        itemCache.remove(groupId);
        deviceCache.clear();
        result.postValue(new Result(response));
        return null;
    }

    private static Object postStatusError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private Object clearAndPostDevice(String groupId, MutableLiveData result, Room room) {
        itemCache.remove(groupId);
        deviceCache.clear();
        result.postValue(new Result(room));
        return null;
    }

    private static Object postDeviceNameError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postContactError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * A null response posts a Result holding a null list. The LiveData is cached only after a
     * success, so failed history requests are retried on the next call.
     */
    private Object postHistory(MutableLiveData result, String groupId, HistoryFilter filter, FallsResponse list) {
        List falls = null;
        if (list != null) {
            falls = list.getFalls();
        }
        result.postValue(new Result<>(falls));
        historyCache.putEntry(groupId, filter, result);
        return null;
    }

    private static Object postContact(MutableLiveData result, Contact contact) {
        result.postValue(new Result<>(contact));
        return null;
    }

    private static Object postCommandResult(MutableLiveData result, DeviceEntryList list) {
        result.postValue(new Result(list));
        return null;
    }

    private static Object postListError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Posts the id first, then clears the device list, single device and command caches for this
     * key.
     */
    private Object postAndClear(MutableLiveData result, String groupId, String id) {
        result.postValue(new Result(id));
        itemCache.remove(groupId);
        deviceCache.clear();
        responseCache.remove(groupId);
        return null;
    }

    private static Object postContactCreateError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * The LiveData is cached before posting, so a caller arriving in between receives this same
     * instance.
     */
    private Object postCommandAndCache(String groupId, MutableLiveData result, DeviceEntryList response) {
        responseCache.put(groupId, result);
        result.postValue(new Result(response));
        return null;
    }

    private static Object postGroupError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postPairingRequestError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postDeviceSyncError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private static Object postStringError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Storing null under the key removes the cached LiveData in effect, so the next
     * requestCommands call fetches again.
     */
    private Object postErrorAndCache(String groupId, MutableLiveData result, Throwable throwable) {
        responseCache.put(groupId, null);
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Caches the pairing result only after a success, so a failed fetch is retried later.
     */
    private Object postPairing(MutableLiveData result, String groupId, LocationInfo response) {
        result.postValue(new Result(response));
        resultCache.putResult(groupId, result);
        return null;
    }

    private static Object postPairingError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Clears the details entry for this key and all cached pairing results, because an updated
     * group invalidates both.
     */
    private Object clearAndPostPairing(String groupId, MutableLiveData result, LocationInfo response) {
        liveDataCache.removeLiveData(groupId);
        resultCache.clear();
        result.postValue(new Result(response));
        return null;
    }

    /**
     * Runs on the callback thread and blocks there until every image URL is resolved. It must not
     * be called on the main thread.
     */
    private Object postDeviceList(MutableLiveData result, RoomList list) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The reply came before then() was attached, so then() runs this on the caller's
            // (main) thread; the blocking wait moves to the network pool.
            NetworkManager.getInstance().getExecutor().execute(() -> postDeviceList(result, list));
            return null;
        }
        RoomList devices = resolveAllUrls(list);
        result.postValue(new Result(devices));
        return null;
    }

    // Replaces each room's storage image reference with its download URL, blocking until all are resolved.
    private RoomList resolveAllUrls(RoomList list) {
        // Rooms without an image reference are skipped. If a lookup fails, that room's image is
        // set to null instead of keeping the storage reference.
        List<Task<Uri>> tasks = new ArrayList<>();
        for (Room room : list) {
            if (room.getImageUri() != null) {
                Task<Uri> task = getDownloadUri(room.getImageUri());
                Task<Uri> finalTask = task;
                tasks.add(task.addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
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
            // Waiting is best-effort. On interruption or failure the list is returned with
            // whatever URLs were resolved by then.
            Tasks.await(Tasks.whenAllComplete(tasks));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return list;
    }

    private Object postUserProfile(MutableLiveData result, FallEvent profile) {
        historyCache.clear();
        result.postValue(new Result(profile));
        return null;
    }

    private static Object postDeviceListError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    /**
     * Caches the LiveData only on success, so a failed lookup is retried on the next requestGroup
     * call.
     */
    private void onTaskComplete(MutableLiveData result, String groupId, Task<DeviceInfo> task) {
        if (task.isSuccessful()) {
            result.postValue(new Result<>(task.getResult()));
            deviceCache.putEntry(groupId, result);
        } else {
            result.postValue(new Result<>(task.getException()));
        }
    }

    private Object postLocationInfoList(MutableLiveData result, String groupId, LocationInfoList response) {
        result.postValue(new Result(response));
        liveDataCache.putLiveData(groupId, result);
        return null;
    }

    /**
     * Ignores the task and passes the device through; the listener above has already rewritten its
     * image URI.
     */
    private static DeviceInfo withResult(DeviceInfo groupInfo, Task task) {
        return groupInfo;
    }

    private static Object postDetailsError(MutableLiveData result, Throwable throwable) {
        result.postValue(new Result(throwable));
        return null;
    }

    private CompanionApi.RequestFuture<RoomList, RoomList> fetchDevices(String token) {
        return api.listDevices(token);
    }

    private CompanionApi.RequestFuture<LocationInfoList, LocationInfoList> fetchDetails(String token) {
        return api.listDeviceGroups(token);
    }

    private Task<Uri> getDownloadUri(String url) {
        Uri uri = Uri.parse(url);
        // The storage instance is picked by bucket, taken from the reference's scheme and host.
        FirebaseStorage storage = FirebaseStorage.getInstance(uri.getScheme() + "://" + uri.getHost());
        return storage.getReferenceFromUrl(url).getDownloadUrl();
    }

    /**
     * Resolves the image asynchronously without blocking. A null device or a device with no image
     * completes at once with the input unchanged.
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

    private Object postAfterResolve(MutableLiveData result, String groupId, DeviceInfo groupInfo) {
        resolveUrl(groupInfo)
                .addOnCompleteListener(task -> onTaskComplete(result, groupId, task));
        return null;
    }

    public LiveData<Result<RoomList>> requestDeviceList(@NonNull String userId, @NonNull String token) {
        // The LiveData is cached before the fetch starts, so concurrent callers share one request.
        // A failed fetch stays cached until something removes the entry.
        LiveData deviceList = itemCache.get(userId);
        if (deviceList == null) {
            deviceList = new MutableLiveData<>();
            MutableLiveData deviceList2 = (MutableLiveData) deviceList;
            itemCache.put(userId, deviceList2);
            fetchDevices(token)
                    .then(response -> postDeviceList(deviceList2, response))
                    .exceptionally(throwable -> postDeviceListError(deviceList2, throwable));
        }
        return deviceList;
    }

    public LiveData<Result<DeviceInfo>> requestGroup(@NonNull String userId, @NonNull String token, @NonNull String id) {
        LiveData group = deviceCache.getEntry(id);
        // Not cached here; onTaskComplete caches it only after the image is resolved, so
        // overlapping calls may each fetch.
        if (group == null) {
            group = new MutableLiveData<>();
            MutableLiveData group1 = (MutableLiveData) group;
            api.getDevice(token, id)
                    .then(result -> postAfterResolve(group1, id, result))
                    .exceptionally(throwable -> postGroupError(group1, throwable));
        }
        return group;
    }

    public LiveData<Result<FallEvent>> submitEvent(String groupId, FallEvent fallEvent, UserSession session) {
        MutableLiveData<Result<FallEvent>> update = new MutableLiveData<>();
        // Missing group, session or user posts a generic error without calling the API.
        if (groupId == null || session == null || !session.hasUser()) {
            update.postValue(new Result<>(new Exception()));
            return update;
        }
        api.updateFallEvent(fallEvent, session.getToken())
                .then(response -> postUserProfileUpdate(update, response))
                .exceptionally(throwable -> postDeviceUpdateError(update, throwable));
        return update;
    }

    public LiveData<Result<List<FallEvent>>> requestHistory(String groupId, HistoryFilter filter, UserSession session) {
        LiveData history = historyCache.getEntry(groupId, filter);
        if (history == null) {
            history = new MutableLiveData<>();
            // Invalid input gets an error LiveData that is not cached.
            if (groupId == null || session == null || !session.hasUser()) {
                ((MutableLiveData<Result<List<FallEvent>>>) history).postValue(new Result<>(new Exception()));
                return history;
            }
            MutableLiveData<Result<List<FallEvent>>> follows = (MutableLiveData<Result<List<FallEvent>>>) history;
            api.getHistory(session.getToken(), groupId, filter.startTime, filter.endTime, filter.limit)
                    .then(notifications -> postHistory(follows, groupId, filter, notifications))
                    .exceptionally(throwable -> postContactError(follows, throwable));
        }
        return history;
    }

    public LiveData<Result<Contact>> requestContactUpdate(@NonNull String uid, @NonNull String id, Contact contact, boolean highPriority) {
        LiveData liveData = new MutableLiveData<>();
        MutableLiveData update = (MutableLiveData) liveData;
        api.createEmergencyContact(uid, id, "home", contact, highPriority)
                .then(result -> postContactUpdate(update, result))
                .exceptionally(throwable -> postContactUpdateError(update, throwable));
        return liveData;
    }

    public LiveData<Result<FallEvent>> requestDeviceSettings(String groupId, String name, com.cyteria.home.companion.net.DeviceInfo update, UserSession session) {
        MutableLiveData<Result<FallEvent>> result = new MutableLiveData<>();
        if (groupId == null || session == null || !session.hasUser()) {
            result.postValue(new Result<>(new Exception()));
            return result;
        }
        api.updateCallEvent(name, update, session.getToken())
                .then(response -> postUserProfile(result, response))
                .exceptionally(throwable -> postError(result, throwable));
        return result;
    }

    public LiveData<Result<DeviceRef>> requestHeartbeat(@NonNull String groupId, @NonNull String token, @NonNull String uid) {
        MutableLiveData result = new MutableLiveData();
        api.updatePairing(token, uid)
                .then(response -> clearAndPostStatus(groupId, result, response))
                .exceptionally(throwable -> postStatusError(result, throwable));
        return result;
    }

    public LiveData<Result<Contact>> requestContactCreate(@NonNull String uid, @NonNull String id, Contact contact) {
        MutableLiveData<Result<Contact>> result = new MutableLiveData<>();
        api.updateEmergencyContact(uid, id, "home", contact)
                .then(response -> postContact(result, response))
                .exceptionally(throwable -> postContactCreateError(result, throwable));
        return result;
    }

    public LiveData<Result<Room>> requestDeviceRename(@NonNull String name, @NonNull String id,
                                                      @NonNull String groupId, @NonNull String deviceName) {
        MutableLiveData<Result<Room>> result = new MutableLiveData<>();
        // The cache key cleared on success is name, not groupId.
        api.uploadCareGiverImage(name, groupId, id, new ImageUpload(deviceName))
                .then(response -> clearAndPostDeviceUpdate(name, result, response))
                .exceptionally(throwable -> postDeviceNameError(result, throwable));
        return result;
    }

    public LiveData<Result<Room>> requestDeviceSync(@NonNull String name, @NonNull String id, @NonNull String uid) {
        MutableLiveData<Result<Room>> result = new MutableLiveData<>();
        api.deleteCareGiverImage(name, uid, id)
                .then(response -> clearAndPostDevice(name, result, response))
                .exceptionally(throwable -> postDeviceSyncError(result, throwable));
        return result;
    }

    public LiveData<Result<LocationInfo>> requestPairingInfo(@NonNull String name, @NonNull String id,
                                                             @NonNull String groupId) {
        LiveData pairingInfo = resultCache.getResult(groupId);
        if (pairingInfo == null) {
            pairingInfo = new MutableLiveData();
            MutableLiveData result = (MutableLiveData) pairingInfo;
            api.getDeviceGroup(id, groupId)
                    .then(response -> postPairing(result, groupId, response))
                    .exceptionally(throwable -> postPairingError(result, throwable));
        }
        return pairingInfo;
    }

    public LiveData<Result<DeviceEntryList>> requestCommands(String groupId, String id) {
        LiveData commands = responseCache.get(groupId);
        if (commands == null) {
            commands = new MutableLiveData<>();
            MutableLiveData mutable = (MutableLiveData) commands;
            api.getEmergencyContacts(groupId, id, "home")
                    .then(response -> postCommandAndCache(groupId, mutable, response))
                    .exceptionally(throwable -> postErrorAndCache(groupId, mutable, throwable));
        }
        return commands;
    }

    public LiveData<Result<Room>> requestDeviceUpdate(@NonNull String groupId, @NonNull String id,
                                                      @NonNull CareGiverProfile careGiverProfile) {
        MutableLiveData result = new MutableLiveData();
        api.updateCareGiverProfile(groupId, careGiverProfile.getId(), careGiverProfile, id)
                .then(response -> clearAndPostDeviceSync(groupId, result, response))
                .exceptionally(throwable -> postDeviceRequestError(result, throwable));
        return result;
    }

    public LiveData<Result<LocationInfo>> requestPairing(@NonNull String groupId, @NonNull String id,
                                                         LocationInfo locationInfo) {
        MutableLiveData<Result<LocationInfo>> result = new MutableLiveData<>();
        com.cyteria.home.companion.net.DeviceGroupUpdate update =
                new com.cyteria.home.companion.net.DeviceGroupUpdate(locationInfo.getName(),
                        locationInfo.getAddress(), locationInfo.getComments());
        api.updateDeviceGroup(id, locationInfo.getGroupId(), update)
                .then(response -> clearAndPostPairing(groupId, result, response))
                .exceptionally(throwable -> postPairingRequestError(result, throwable));
        return result;
    }

    public LiveData<Result<DeviceEntryList>> requestCommandList(String groupId, String id, List<Contact> contacts) {
        // The cached command list is dropped before the update starts, so the next read refetches
        // even if this update fails.
        responseCache.remove(groupId);
        MutableLiveData<Result<DeviceEntryList>> entries = new MutableLiveData<>();
        api.updateEmergencyContacts(groupId, id, contacts, "home")
                .then(response -> postCommandResult(entries, response))
                .exceptionally(throwable -> postListError(entries, throwable));
        return entries;
    }

    public LiveData<Result<String>> requestString(@NonNull String first, @NonNull String second,
                                                  @NonNull String third) {
        MutableLiveData<Result<String>> result = new MutableLiveData<>();
        api.deleteCareGiver(first, second, third)
                .then(response -> postAndClear(result, first, response))
                .exceptionally(throwable -> postStringError(result, throwable));
        return result;
    }

    public LiveData<Result<LocationInfoList>> requestDetails(@NonNull String groupId, @NonNull String id) {
        LiveData cached = liveDataCache.getLiveData(groupId);
        if (cached == null) {
            cached = new MutableLiveData();
            MutableLiveData live = (MutableLiveData) cached;
            fetchDetails(id)
                    .then(result -> postLocationInfoList(live, groupId, result))
                    .exceptionally(throwable -> postDetailsError(live, throwable));
        }
        return cached;
    }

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
