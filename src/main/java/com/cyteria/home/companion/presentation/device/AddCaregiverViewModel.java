/*
 * Saves and updates caregiver contact details and loads the user's own details, turning each
 * request into LiveData pipelines. A save without a selected contact flows from saveRequest
 * through createContact, then reloadContacts, which reloads the contacts and logs their count but
 * passes on the save's own result. Editing a selected contact flows from editRequest through
 * updateContact. Both outcomes merge into one stream read through getSaveResult. setUser must come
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

public class AddCaregiverViewModel extends ViewModel {
	private final AnalyticsTracker analytics;
	private MutableLiveData<UserSession> userRequest;
	private LiveData<Result<CareGiverInfo>> userDetails;
	private final LiveData<Result<Contact>> saveResult;
	private final MutableLiveData<NewContact> saveRequest;
	private final MutableLiveData<Contact> editRequest;
	private UserSession selectedUser;
	private int priority;
	private Contact contact;
	private AuthRepository authRepository;
	private ResponseCache responseCache;

	/**
	 * The lambdas below use the DeviceRepository parameter; the AuthRepository field only serves
	 * loadUserDetails.
	 */
	public AddCaregiverViewModel(final AnalyticsTracker analytics, final DeviceRepository deviceRepository, final ResponseCache responseCache, AuthRepository authRepository) {
		this.analytics = analytics;
		this.responseCache = responseCache;
		this.authRepository = authRepository;
		saveRequest = new MutableLiveData<>();
		editRequest = new MutableLiveData<>();
		LiveData<Result> saveDetails = Transformations.switchMap(saveRequest, o -> createContact(deviceRepository, o));
		LiveData<Result<Contact>> reloaded = Transformations.switchMap(saveDetails, o -> reloadContacts(deviceRepository, o));
		LiveData<Result<Contact>> updateDetails = Transformations.switchMap(editRequest, o -> updateContact(deviceRepository, o));
		// Saves and edits post into one mediator, so one observer sees the outcome of either path.
		MediatorLiveData<Result<Contact>> combined = new MediatorLiveData<>();
		combined.addSource(reloaded, new Observer<Result<Contact>>() {
			@Override
			public void onChanged(Result<Contact> contactResult) {
				postSaveResult(combined, contactResult);
			}
		});
		combined.addSource(updateDetails, new Observer<Result<Contact>>() {
			@Override
			public void onChanged(Result<Contact> contactResult) {
				postUpdateResult(combined, contactResult);
			}
		});
		this.saveResult = Transformations.map(combined, o -> passResult(o));

		userRequest = new MutableLiveData<>();
		userDetails = Transformations.switchMap(userRequest, o -> loadUserDetails(o));
	}

	public LiveData<Result<CareGiverInfo>> getUserDetails() {
		return userDetails;
	}

	public void setPriority(int value) {
		priority = value;
	}

	public void setUser(UserSession user) {
		this.selectedUser = user;
	}

	public void setSelectedContact(Contact contact) {
		this.contact = contact;
	}

	/**
	 * Without a selected user nothing is sent. The user's cached response is dropped before the
	 * request so later reads refetch it. An existing contact is changed in place and sent as an
	 * update; otherwise a new contact of the current priority is created, with forceUpdate
	 * stored in the NewContact.
	 */
	public void saveContact(final String username, final String phone, boolean forceUpdate) {
		if (selectedUser == null) {
			return;
		}
		responseCache.remove(selectedUser.getUid());
		if (contact != null) {
			contact.setName(username);
			contact.setPhoneNumber(phone);
			// postValue may be called from any thread, and the value reaches the pipeline later on
			// the main thread.
			editRequest.postValue(contact);
		} else {
			Contact newContact = new Contact(username, phone, priority);
			saveRequest.postValue(new NewContact(newContact, forceUpdate));
		}
	}

	public void refreshUser() {
		if (selectedUser != null) {
			// setValue delivers at once, so this method must run on the main thread.
			userRequest.setValue(selectedUser);
		}
	}

	public LiveData<Result<Contact>> getSaveResult() {
		return saveResult;
	}

	public Contact getContact() {
		return contact;
	}


	private LiveData createContact(DeviceRepository deviceRepository, NewContact o) {
		return deviceRepository.requestContactAdd(selectedUser.getUid(), selectedUser.getToken(), o.getContact(), o.shouldNotify());
	}

	/**
	 * The reload result is only used for analytics; the mapping returns the original save event so
	 * observers get the save outcome.
	 */
	private LiveData reloadContacts(DeviceRepository deviceRepository, Result o) {
		return Transformations.map(deviceRepository.requestContacts(selectedUser.getUid(), selectedUser.getToken()), b -> trackContactListUpdate(o, b));
	}

	private LiveData updateContact(final DeviceRepository deviceRepository, final Contact contact) {
		return deviceRepository.requestContactEdit(selectedUser.getUid(), selectedUser.getToken(), contact);
	}

	/**
	 * Errors pass through unchanged; otherwise contacts of type 1 are dropped, so a list of three
	 * with one of type 1 becomes two.
	 */
	private Result<ContactList> filterContacts(Result<ContactList> contacts) {
		if (contacts.getError() != null) {
			return contacts;
		}
		ContactList filtered = new ContactList();
		for (Contact contact : contacts.getValue()) {
			if (contact.getType() != 1)
				filtered.add(contact);
		}
		return new Result<>(filtered);
	}

	private Result trackContactListUpdate(Result event, Result contacts) {
		Result<ContactList> filtered = filterContacts(contacts);
		if (filtered.getValue() != null) {
			AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
			builder.setName("onEmergencyContactListUpdated");
			// The count comes after filtering, so with the example above the event records 2.
			builder.putParam("extraEmergencyContactsCount", Integer.valueOf(filtered.getValue().size()));
			analytics.logEvent(builder.build());
		}
		return event;
	}

	private static void postUpdateResult(MediatorLiveData<Result<Contact>> combined, Result<Contact> contactResult) {
		combined.postValue(contactResult);
	}

	private LiveData<Result<CareGiverInfo>> loadUserDetails(UserSession user) {
		return this.authRepository.loadUser(user);
	}

	private static Result<Contact> passResult(Result<Contact> o) {
		return o;
	}

	private static void postSaveResult(MediatorLiveData<Result<Contact>> combined, Result<Contact> saveResult) {
		combined.postValue(saveResult);
	}
}
