package com.cyteria.home.companion.presentation.device;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsEvent;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.Contact;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.net.ContactList;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the emergency contacts once a session is set and sends edits back. The type 1 contact is
 * held aside and never shown in the list.
 */
public class EmergencyContactsViewModel extends ViewModel {
    private Contact primaryContact;
    private LiveData<Result<ContactList>> contactsState;
    private MutableLiveData<UserSession> sessionInput;
    private MutableLiveData<List<Contact>> contactsInput;
    private MediatorLiveData<Result<ContactList>> contactsResult;
    private final AnalyticsTracker analytics;
    private boolean editing;

    /**
     * Constructs a new ViewModel for the emergency contacts list.
     * 
     * <p>Configures the internal merge chains to automatically fetch and filter 
     * the list once a session is set.</p>
     * 
     * @param analytics      The analytics tracker for event logging.
     * @param deviceRepository The repository used for fetching contact data.
     */
    public EmergencyContactsViewModel(AnalyticsTracker analytics, DeviceRepository deviceRepository) {

        this.analytics = analytics;
        this.sessionInput = new MutableLiveData<>();
        this.contactsInput = new MutableLiveData<>();
        this.contactsResult = new MediatorLiveData<>();

        // React to session changes
        // 1. Fetch the list of all contacts associated with the account
        LiveData<Result<ContactList>> listLiveData = Transformations.switchMap(
                sessionInput,
                session -> loadContacts(deviceRepository, session)
        );

        // 2. Set aside the contact of type 1 and keep the rest
        LiveData<Result<ContactList>> filteredSource = Transformations.map(
                listLiveData,
                this::filterContacts
        );

        // 3. Feed filtered list into the merge pipeline
        contactsResult.addSource(filteredSource, this::postContactsState);

        // React to contact submission
        // 1. Send the updated list back to the server
        LiveData<Result<ContactList>> savedLiveData = Transformations.switchMap(
                contactsInput,
                contacts -> saveContacts(deviceRepository, contacts)
        );

        // 2. Re-run the filter and log the operation
        contactsState = Transformations.map(
                savedLiveData,
                this::logContactsUpdate
        );

        // 3. Feed refreshed data into the merge pipeline
        contactsResult.addSource(contactsState, this::postContactsResult);

    }

    public LiveData<Result<ContactList>> getContacts() {
        return contactsResult;
    }

    /**
     * Requires a non-null session, because its fields are read directly.
     */
    private static LiveData loadContacts(DeviceRepository deviceRepository, UserSession session) {
        return deviceRepository.requestContacts(
                session.getUid(),
                session.getToken());
    }

    private LiveData saveContacts(DeviceRepository deviceRepository, List contacts) {
        return deviceRepository.requestContactListUpdate(
                sessionInput.getValue().getUid(),
                sessionInput.getValue().getToken(),
                contacts);
    }

    private void postContactsState(Result<ContactList> result) {
        contactsResult.postValue(result);
    }

    public void setSession(UserSession session){
        sessionInput.postValue(session);
    }

    private Result<ContactList> filterContacts(Result<ContactList> input) {
        if (input.getError() != null) {
            return input;
        }

        ContactList filteredList = new ContactList();

        // Each list replaces the held contact, so one that has left the list is not sent back. If
        // several contacts have type 1, the last one is kept.
        primaryContact = null;
        for (Contact contact : input.getValue()) {

            if (contact.getType() == 1) {
                primaryContact = contact;

            } else {
                filteredList.add(contact);
            }
        }

        return new Result<>(filteredList);
    }

    private void postContactsResult(Result<ContactList> result) {
        contactsResult.postValue(result);
    }

    public void updateContacts(List<Contact> caregivers) {
        // Copies the list so the caller's list is left unchanged. The held type 1 contact is
        // appended so the server keeps it.
        final List<Contact> submittedContacts = new ArrayList<>(caregivers);

        if (primaryContact != null) {
            submittedContacts.add(primaryContact);
        }
        contactsInput.postValue(submittedContacts);
    }

    private Result<ContactList> logContactsUpdate(Result<ContactList> result) {
        // The server's reply is filtered again, which also refreshes primaryContact.
        Result<ContactList> filteredResult = filterContacts(result);
        AnalyticsEvent.EventBuilder builder = new AnalyticsEvent.EventBuilder();
        if (filteredResult.getValue() != null) {
            builder.setName("onEmergencyContactListUpdated");
            // The count excludes the type 1 contact.
            builder.putParam("extraEmergencyContactsCount", Integer.valueOf(filteredResult.getValue().size()));
        } else {
            builder.setName("onEmergencyContactListUpdateFailed");
        }
        analytics.logEvent(builder.build());
        return filteredResult;
    }

    /**
     * Sets the editing state for the user interface.
     * 
     * @param value True if the user is in 'edit' mode.
     */
    public void setEditing(boolean value) {

        this.editing = value;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * @return LiveData containing the state of the last contact update request.
     */
    public LiveData<Result<ContactList>> getContactsState() {
        return contactsState;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
