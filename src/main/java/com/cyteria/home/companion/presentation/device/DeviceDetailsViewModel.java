/*
 * Saves and updates caregiver contact details and loads the caregiver list for a user, turning
 * each request into LiveData pipelines. A save without a selected contact flows from saveRequest
 * through createRoom, then fetchRooms, which reloads the contacts and logs their count but passes
 * on the save's own result. Editing a selected contact flows from deviceRequest through
 * updateRoom. Both outcomes merge into one stream read through getDeviceState. setUser must come
 * before any save or refresh, because every request reads the selected user's uid and token. The
 * switchMap stages run only while their result streams are observed.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.account.AuthRepository;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.NewContact;
import com.cyteria.home.companion.cache.Contact;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.ResponseCache;
import com.cyteria.home.companion.net.CareGiverInfo;
import com.cyteria.home.companion.net.ContactList;

public class DeviceDetailsViewModel extends ViewModel {
	private final AnalyticsTracker api;
	private MutableLiveData<UserSession> userRequest;
	private LiveData<Result<CareGiverInfo>> deviceListState;
	private final LiveData<Result<Contact>> deviceState;
	private final MutableLiveData<NewContact> saveRequest;
	private final MutableLiveData<Contact> deviceRequest;
	private UserSession selectedUser;
	private int deviceType;
	private Contact device;
	private AuthRepository deviceSettings;
	private ResponseCache settings;

	/**
	 * The lambdas below use the DeviceRepository parameter, while the field named deviceSettings
	 * holds the AuthRepository and only serves loadRoomsFor.
	 */
	public DeviceDetailsViewModel(final AnalyticsTracker api, final DeviceRepository deviceSettings, final ResponseCache settings, AuthRepository authRepository) {
		this.api = api;
		this.settings = settings;
		this.deviceSettings = authRepository;
		saveRequest = new MutableLiveData<>();
		deviceRequest = new MutableLiveData<>();
		LiveData<Result> saveDetails = Transformations.switchMap(saveRequest, o -> createRoom(deviceSettings, o));
		LiveData<Result<Contact>> deviceList = Transformations.switchMap(saveDetails, o -> fetchRooms(deviceSettings, o));
		LiveData<Result<Contact>> updateDetails = Transformations.switchMap(deviceRequest, o -> updateRoom(deviceSettings, o));
		// Saves and edits post into one mediator, so one observer sees the outcome of either path.
		MediatorLiveData<Result<Contact>> combined = new MediatorLiveData<>();
		combined.addSource(deviceList, new Observer<Result<Contact>>() {
			@Override
			public void onChanged(Result<Contact> settingsResult) {
				postSaveResult(combined, settingsResult);
			}
		});
		combined.addSource(updateDetails, new Observer<Result<Contact>>() {
			@Override
			public void onChanged(Result<Contact> settingsResult) {
				postUpdateResult(combined, settingsResult);
			}
		});
		this.deviceState = Transformations.map(combined, o -> passResult(o));

		userRequest = new MutableLiveData<>();
		deviceListState = Transformations.switchMap(userRequest, o -> loadRoomsFor(o));
	}

	public LiveData<Result<CareGiverInfo>> getDeviceList() {
		return deviceListState;
	}

	public void setDeviceType(int value) {
		deviceType = value;
	}

	public void setUser(UserSession user) {
		this.selectedUser = user;
	}

	public void setSelectedRoom(Contact device) {
		this.device = device;
	}

	/**
	 * Without a selected user nothing is sent. The user's cached response is dropped before the
	 * request so later reads refetch it. An existing contact is changed in place and sent as an
	 * update; otherwise a new contact of the current deviceType is created, with forceUpdate
	 * stored in the NewContact.
	 */
	public void saveDeviceDetails(final String username, final String phone, boolean forceUpdate) {
		if (selectedUser == null) {
			return;
		}
		settings.remove(selectedUser.getUid());
		if (device != null) {
			device.setName(username);
			device.setPhoneNumber(phone);
			// postValue may be called from any thread, and the value reaches the pipeline later on
			// the main thread.
			deviceRequest.postValue(device);
		} else {
			Contact contact = new Contact(username, phone, deviceType);
			saveRequest.postValue(new NewContact(contact, forceUpdate));
		}
	}

	public void refreshUser() {
		if (selectedUser != null) {
			// setValue delivers at once, so this method must run on the main thread.
			userRequest.setValue(selectedUser);
		}
	}

	public LiveData<Result<Contact>> getDeviceState() {
		return deviceState;
	}

	public Contact getDevice() {
		return device;
	}


	private LiveData createRoom(DeviceRepository deviceSettings, NewContact o) {
		return deviceSettings.requestContactAdd(selectedUser.getUid(), selectedUser.getToken(), o.getContact(), o.shouldNotify());
	}

	/**
	 * The reload result is only used for analytics; the mapping returns the original save event so
	 * observers get the save outcome.
	 */
	private LiveData fetchRooms(DeviceRepository deviceSettings, Result o) {
		return Transformations.map(deviceSettings.requestContacts(selectedUser.getUid(), selectedUser.getToken()), b -> trackContactListUpdate(o, b));
	}

	private LiveData updateRoom(final DeviceRepository deviceSettings, final Contact contact) {
		return deviceSettings.requestContactEdit(selectedUser.getUid(), selectedUser.getToken(), contact);
	}

	/**
	 * Errors pass through unchanged; otherwise contacts of type 1 are dropped, so a list of three
	 * with one of type 1 becomes two.
	 */
	private Result<ContactList> filterRooms(Result<ContactList> settings) {
		if (settings.getError() != null) {
			return settings;
		}
		ContactList filtered = new ContactList();
		for (Contact contact : settings.getValue()) {
			if (contact.getType() != 1)
				filtered.add(contact);
		}
		return new Result<>(filtered);
	}

	private Result trackContactListUpdate(Result event, Result settings) {
		Result<ContactList> filtered = filterRooms(settings);
		if (filtered.getValue() != null) {
			AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
			builder.setName("onEmergencyContactListUpdated");
			// The count comes after filtering, so with the example above the event records 2.
			builder.putParam("extraEmergencyContactsCount", Integer.valueOf(filtered.getValue().size()));
			api.logEvent(builder.build());
		}
		return event;
	}

	private static void postUpdateResult(MediatorLiveData<Result<Contact>> combined, Result<Contact> contactResult) {
		combined.postValue(contactResult);
	}

	private LiveData<Result<CareGiverInfo>> loadRoomsFor(UserSession user) {
		return this.deviceSettings.loadUser(user);
	}

	private static Result<Contact> passResult(Result<Contact> o) {
		return o;
	}

	private static void postSaveResult(MediatorLiveData<Result<Contact>> combined, Result<Contact> deviceState) {
		combined.postValue(deviceState);
	}
}
