/*
 * Backs the home-details screen with three input-driven chains. Posting a user loads that user's
 * device groups, then fetches the details of the first group to form the home result. Posting an
 * updated LocationInfo sends it through the repository and exposes the outcome as the save result.
 * Posting an address query asks the Places client for address-only autocomplete predictions. One
 * autocomplete session token is created per view model and shared by every query. Both the fetch
 * and the save read credentials from the current userInput value, so setUser must have been
 * delivered first.
 */
package com.cyteria.home.companion.presentation.house;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.UserSession;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.LiveDataCache;
import com.cyteria.home.companion.net.LocationInfo;
import com.cyteria.home.companion.net.LocationInfoList;

public class HouseViewModel extends AndroidViewModel {

    private final AnalyticsTracker analytics;
    private final DeviceRepository houseRepository;
    private LiveDataCache homeRepository;
    private MutableLiveData<UserSession> userInput;
    private MutableLiveData<LocationInfo> homeInput;
    private MutableLiveData<String> addressQuery;
    /**
     * Fed by a nested switchMap: user to group list, then group list to first group's details; a
     * new user replaces both inner sources.
     */
    private LiveData<Result<LocationInfo>> homeDetails;
    private final MutableLiveData<LocationInfo> homeUpdate;
    private final LiveData<Result<LocationInfo>> saveResult;
    private AutocompleteSessionToken sessionToken;
    private PlacesClient placesClient;
    private LiveData<FindAutocompletePredictionsResponse> predictions;


    public HouseViewModel(Application application, AnalyticsTracker tracker, DeviceRepository houseRepository, LiveDataCache homeRepository) {
        super(application);
        analytics = tracker;
        this.houseRepository = houseRepository;
        this.homeRepository = homeRepository;

        userInput = new MutableLiveData<>();
        homeInput = new MutableLiveData<>();
        homeUpdate = new MutableLiveData<>();

        homeDetails = Transformations.switchMap(
                Transformations.switchMap(userInput, (UserSession user) -> loadHomeForUser(user)),
                (Result<LocationInfoList> locations) -> fetchHome(locations));
        saveResult = Transformations.switchMap(homeUpdate, (LocationInfo info) -> saveHome(info));

        // Created once, so every autocomplete request from this view model belongs to the same
        // Places session.
        sessionToken =
                AutocompleteSessionToken.newInstance();
        // Places.createClient requires the Places SDK to be initialized for the application
        // beforehand.
        placesClient = Places.createClient(getApplication());

        addressQuery = new MutableLiveData<>();
        predictions = new MutableLiveData<>();

        predictions = Transformations.switchMap(addressQuery, (String address) -> fetchAddressSuggestions(address));
    }

    /**
     * Only the first group in the list is loaded. An error result, a missing list or an empty list
     * yields a LiveData already holding a failed Result, so observers get a failure at once
     * instead of waiting.
     */
    private LiveData fetchHome(Result<LocationInfoList> locations) {
        if (locations != null && locations.getValue() != null) {
            LocationInfoList homes = locations.getValue();
            if (homes.size() > 0) {
                LocationInfo firstHome = homes.get(0);

                // Credentials come from userInput's current value, which holds the user that
                // triggered this chain.
                return houseRepository.requestDeviceGroup(userInput.getValue().getUid(), userInput.getValue().getToken(), firstHome.getGroupId());
            }
        }
        MutableLiveData<Result<LocationInfo>> result = new MutableLiveData<>();
        result.setValue(new Result<>(new Exception("")));
        return result;
    }

    /**
     * Sends the given LocationInfo as an update using the current user's uid and token.
     */
    private LiveData saveHome(LocationInfo locationInfo) {

        return houseRepository.requestDeviceGroupUpdate(userInput.getValue().getUid(), userInput.getValue().getToken(), locationInfo);
    }

    /**
     * postValue hands the response to the main thread for the predictions observers.
     */
    private static void postResponse(MutableLiveData data, FindAutocompletePredictionsResponse response) {
        data.postValue(response);
    }

    /**
     * Requests every device group of the user; fetchHome then narrows the result to one.
     */
    private LiveData loadHomeForUser(UserSession userSession) {

        return houseRepository.requestDeviceGroups(userSession.getUid(), userSession.getToken());
    }

    /**
     * Builds an address-filtered request in the shared session. Only success is handled, so a
     * failed lookup posts nothing and the previous predictions stay shown.
     */
    private LiveData fetchAddressSuggestions(String query) {

        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(sessionToken)
                .setQuery(query)
                .build();

        MutableLiveData data = new MutableLiveData();

        placesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
            postResponse(data, response);
        });

        return data;
    }

    public LiveData<Result<LocationInfo>> getSaveResult() {
        return saveResult;
    }

    public void setUser(UserSession user) {
        userInput.postValue(user);
    }

    public void setAddressQuery(String address) {
        addressQuery.postValue(address);
    }

    /**
     * Reads the latest home result, so it expects loading to have delivered one. A loaded home is
     * edited in place and reposted; without one a new LocationInfo is built from the three fields.
     * Either path triggers saveHome through homeUpdate.
     */
    public void saveDetails(String name, String address, String comments) {

        LocationInfo locationInfo = null;
        Result<LocationInfo> current = homeDetails.getValue();
        locationInfo = current.getValue();
        if (locationInfo != null) {
            locationInfo.setName(name);
            locationInfo.setAddress(address);
            locationInfo.setComments(comments);
            homeUpdate.postValue(locationInfo);
        } else {  // create new
            locationInfo = new LocationInfo(name, address, comments);
            homeUpdate.postValue(locationInfo);
        }
    }

    public LiveData<Result<LocationInfo>> getHome() {
        return homeDetails;
    }

    public LiveData<FindAutocompletePredictionsResponse> getPredictions() {
        return predictions;
    }
}
