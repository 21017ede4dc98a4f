/*
 * Builds the authenticated REST calls of the companion backend and hands each one to
 * NetworkManager to be sent asynchronously. Every public method builds a RestRequest from the base
 * URL, a resource path and a bearer token header, plus a JSON body for writes. It then wraps the
 * request in a RequestFuture, together with a function that takes the parsed body out of the
 * RestResponse. Creating the RequestFuture registers it as the request's callback, adds an
 * Api-Version header and sends the request, so the call is already running when the method
 * returns. A 401 reply makes the future refresh the Firebase ID token once and resend the same
 * request; any other error fails the future.
 */
package com.cyteria.home.companion.net;

import androidx.annotation.NonNull;

import com.ai.t.network.NetworkCallback;
import com.ai.t.network.NetworkManager;
import com.ai.t.network.RestError;
import com.ai.t.network.RestRequest;
import com.ai.t.network.RestResponse;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.cyteria.home.companion.cache.Contact;
import com.cyteria.home.companion.cache.DeviceInfo;
import com.cyteria.home.companion.cache.DeviceStatus;
import com.cyteria.home.companion.feedback.FeedbackRequest;
import com.cyteria.home.companion.account.UserProfile;

import java.util.List;

/**
 * The only state is the base URL; each method call builds a new request and a new future.
 */
public class CompanionApi {


    /**
     * Passed to every builder through setBaseUrl; each method supplies only a relative resource
     * path.
     */
    private final String baseUrl;

    public CompanionApi(String baseUrl) {
        this.baseUrl = baseUrl;
        // This switches debug output off on the shared NetworkManager instance, so it affects
        // every request that manager sends, not only the ones built here.
        NetworkManager.getInstance().setEnableDebug(false);
    }
    //region static unwrap users
    private static String unwrapString(RestResponse<String> res) {
        // Each helper in this region just returns the parsed body; the lambdas below pass them to
        // RequestFuture as its unwrap step.
        return res.getResponseObj();
    }

    private static ContactList unwrapContacts(RestResponse<ContactList> res) {
        return res.getResponseObj();
    }

    private static Contact unwrapContact(RestResponse<Contact> res) {
        return res.getResponseObj();
    }

    private static Contact unwrapNewContact(RestResponse<Contact> res) {
        return res.getResponseObj();
    }

    private static ContactList unwrapContactList(RestResponse<ContactList> res) {
        return res.getResponseObj();
    }

    private static Room unwrapCareGiver(RestResponse<Room> res) {
        return res.getResponseObj();
    }

    private static FallsResponse unwrapHistory(RestResponse<FallsResponse> res) {
        return res.getResponseObj();
    }
    //endregion static unwrap users


    public RequestFuture<FallEvent, FallEvent> updateFallEvent(FallEvent fallEvent, String token) {
        // Both ids in the path come from the event itself: device "d1" and event "e7" give PUT
        // history/d1/e7. The whole event is serialized as the body, and the reply is parsed as a
        // FallEvent.
        RestRequest<FallEvent> request = RestRequest.createRequestBuilder(FallEvent.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("history/" + fallEvent.getDeviceId() + "/" + fallEvent.getEventId())
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(fallEvent)
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<FallEvent>, FallEvent>() {
            @Override
            public FallEvent invoke(RestResponse<FallEvent> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<RoomList, RoomList> listDevices(String idToken) {
        // A plain GET authorized only by the token; the reply is parsed as a RoomList.
        RestRequest<RoomList> request = RestRequest.createRequestBuilder(RoomList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("device/")
                .addHeader("Authorization", "Bearer " + idToken)
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<RoomList>, RoomList>() {
            @Override
            public RoomList invoke(RestResponse<RoomList> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<FallEvent, FallEvent> updateCallEvent(String eventId, com.cyteria.home.companion.net.DeviceInfo callEvent, String token) {
        // Unlike updateFallEvent, the event id comes from the argument and the device id from the
        // body. The body's type is this package's DeviceInfo, written fully qualified because the
        // cache DeviceInfo is imported. The query ?type=call is added to the same history path,
        // and the reply is parsed as a FallEvent.
        RestRequest<FallEvent> request = RestRequest.createRequestBuilder(FallEvent.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("history/" + callEvent.getDeviceId() + "/" + eventId + "?type=call")
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(callEvent)
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<FallEvent>, FallEvent>() {
            @Override
            public FallEvent invoke(RestResponse<FallEvent> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<String, String> generateVoipToken(String clientId, String userToken) {
        // The client id and type=auth are sent as query parameters, and the reply body is returned
        // as a plain String.
        RestRequest<String> request = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("voip/generateToken/")
                .addHeader("Authorization", "Bearer " + userToken)
                .addHeader("Content-Type", "application/json")
                .addParam("clientId", clientId)
                .addParam("type", "auth")
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<String>, String>() {
            @Override
            public String invoke(RestResponse<String> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<FallsResponse, FallsResponse> getHistory(String token, String deviceId,
                                                                  long start, long end, int limit) {
        // The builder is kept in a variable so that the query parameters below can be added only
        // when needed, before build is called.
        RestRequest.Builder historyRequestBuilder = RestRequest.createRequestBuilder(FallsResponse.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("history/" + deviceId)
                .addHeader("Authorization", "Bearer " + token);

        // Each filter is sent only when it is positive, so zero or a negative value means no
        // bound. For example, start=0, end=5000, limit=20 sends only endTimestamp=5000 and
        // limit=20. String concatenation turns each number into decimal text.
        if (start > 0) {
            historyRequestBuilder.addParam("startTimestamp", start + "");
        }
        if (end > 0) {
            historyRequestBuilder.addParam("endTimestamp", end + "");
        }
        if (limit > 0) {
            historyRequestBuilder.addParam("limit", limit + "");
        }

        RestRequest<FallsResponse> req = historyRequestBuilder.build();
        return new RequestFuture<>(req, response -> unwrapHistory(response));
    }

    public RequestFuture<String, String> sendFeedback(String uid, String token, FeedbackRequest data) {
        // The feedback object is posted as JSON under the uid's path, and the reply body is
        // returned as a String.
        RestRequest<String> request = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("POST")
                .setResUrl("support/tickets/" + uid + "/")
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(data)
                .build();

        return new RequestFuture<>(request, response -> unwrapString(response));
    }

    /**
     * The token argument is the bearer token; uid forms the path.
     */
    public RequestFuture<CareGiverInfo, CareGiverInfo> updateCareGiver(String uid, String token, UserProfile info) {
        // A UserProfile is sent as the body, but the reply is parsed as a whole CareGiverInfo,
        // including its list of paired devices.
        RestRequest<CareGiverInfo> req = RestRequest.createRequestBuilder(CareGiverInfo.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("careGiver/" + uid)
                .addHeader("Authorization", "Bearer " + token)
                .setJsonObjectBody(info)
                .addHeader("Content-Type", "application/json")
                .build();

        return new RequestFuture<>(req, new Function<RestResponse<CareGiverInfo>, CareGiverInfo>() {
            @Override
            public CareGiverInfo invoke(RestResponse<CareGiverInfo> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<LocationInfo, LocationInfo>  updateDeviceGroup(
            @NonNull String idToken, @NonNull String groupToUpdate, DeviceGroupUpdate updatedGroup) {
        // groupToUpdate forms the path and the DeviceGroupUpdate is the body; the reply is parsed
        // as a LocationInfo.
        RestRequest<LocationInfo> req = RestRequest.createRequestBuilder(LocationInfo.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("deviceGroups/" + groupToUpdate)
                .addHeader("Authorization", "Bearer " + idToken)
                .setJsonObjectBody(updatedGroup)
                .addHeader("Content-Type", "application/json")
                .build();

        return new RequestFuture<>(req, new Function<RestResponse<LocationInfo>, LocationInfo>() {
            @Override
            public LocationInfo invoke(RestResponse<LocationInfo> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<Room, Room> updateCareGiverProfile(String uid, String deviceId, CareGiverProfile profile, String token) {
        // The path joins the caregiver uid and one device id, with a trailing slash, and the reply
        // is parsed as a Room. A 60000 ms timeout is set only here and in uploadCareGiverImage,
        // the two calls whose bodies carry a Base64 image.
        RestRequest<Room> req = RestRequest.createRequestBuilder(Room.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("careGiver/" + uid + "/" + deviceId + "/")
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(profile)
                .setRequestTimeoutMilis(60000)
                .build();

        return new RequestFuture<>(req, res -> unwrapCareGiver(res));
    }

    /**
     * The device is addressed by its id in the path, so an id with path or query characters
     * changes the URL.
     */
    public RequestFuture<String, String> deleteCareGiver(String uid, String token, String deviceId) {
        // The reply body is read as a plain String.
        RestRequest<String> request = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("DELETE")
                .setResUrl("careGiver/" + uid + "/" + deviceId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<String>, String>() {
            @Override
            public String invoke(RestResponse<String> response) {
                return response.getResponseObj();
            }
        });
    }

    // UPDATE is implemented with PUT
    public RequestFuture<Contact, Contact> updateEmergencyContact(String uid, String token, String deviceId, Contact c) {
        // The contact's own uid ends the path, so c must already carry a uid. Device "d1" and uid
        // "c9" give PUT emergencyContacts/d1/c9.
        RestRequest<Contact> req = RestRequest.createRequestBuilder(Contact.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("emergencyContacts/" + deviceId + "/" + c.getUid())
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .setJsonObjectBody(c)
                .build();

        return new RequestFuture<>(req, response -> unwrapContact(response));
    }
    // CREATE is implemented as POST emergencyContact
    public RequestFuture<Contact, Contact> createEmergencyContact(String uid, String token, String deviceId, Contact c, boolean notify) {
        // The notify flag only adds a query string: device "d1" with notify true gives
        // emergencyContacts/d1?notify=true, and with false just emergencyContacts/d1.
        String url = "emergencyContacts/" + deviceId;
        if (notify) {
            url += "?notify=true";
        }
        RestRequest<Contact> req = RestRequest.createRequestBuilder(Contact.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("POST")
                .setResUrl(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .setJsonObjectBody(c)
                .build();

        return new RequestFuture<>(req, response -> unwrapNewContact(response));
    }

    public RequestFuture<Room, Room> uploadCareGiverImage(String uid, String deviceId, String token, ImageUpload img) {
        // Uses the same path as deleteCareGiverImage, but with POST. The Base64 image is wrapped
        // in an ImageUpload body, the 60 s timeout applies, and the reply is parsed as a Room.
        RestRequest<Room> req = RestRequest.createRequestBuilder(Room.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("POST")
                .setResUrl("careGiver/" + uid + "/" + deviceId + "/image/")
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .setJsonObjectBody(img)
                .setRequestTimeoutMilis(60000)
                .build();

        return new RequestFuture<>(req, new Function<RestResponse<Room>, Room>() {
            @Override
            public Room invoke(RestResponse<Room> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<ContactList, ContactList> updateEmergencyContacts(String uid, String authToken, List<Contact> emergencyContactList, String emergencyContactDeviceId) {
        // The list is serialized as a JSON array and sent with PUT to the path that
        // createEmergencyContact posts a single contact to; the reply is parsed as a ContactList.
        RestRequest<ContactList> req = RestRequest.createRequestBuilder(ContactList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("emergencyContacts/" + emergencyContactDeviceId)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + authToken)
                .setJsonObjectBody(emergencyContactList)
                .build();
        return new RequestFuture<>(req, response -> unwrapContacts(response));
    }

    public RequestFuture<LocationInfoList, LocationInfoList> listDeviceGroups(String idToken) {
        // Lists device groups with only the token in the request; the reply is parsed as a
        // LocationInfoList.
        RestRequest<LocationInfoList> request = RestRequest.createRequestBuilder(LocationInfoList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("deviceGroups/")
                .addHeader("Authorization", "Bearer " + idToken)
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<LocationInfoList>, LocationInfoList>() {
            @Override
            public LocationInfoList invoke(RestResponse<LocationInfoList> response) {
                return response.getResponseObj();
            }
        });
    }

    /**
     * Sends a PUT with no body; the pincode in the path alone selects the device to pair.
     */
    public RequestFuture<DeviceRef, DeviceRef> updatePairing(String idToken, String pincode) {
        RestRequest<DeviceRef> request = RestRequest.createRequestBuilder(DeviceRef.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("PUT")
                .setResUrl("pairing/" + pincode)
                .addHeader("Authorization", "Bearer " + idToken)
                .addHeader("Content-Type", "application/json")
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<DeviceRef>, DeviceRef>() {
            @Override
            public DeviceRef invoke(RestResponse<DeviceRef> response) {
                return response.getResponseObj();
            }
        });
    }

    /**
     * token is the bearer token; uid is not used.
     */
    public RequestFuture<ContactList, ContactList> getEmergencyContacts(String uid, String token, String deviceId) {
        RestRequest<ContactList> req = RestRequest.createRequestBuilder(ContactList.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("emergencyContacts/" + deviceId)
                .addHeader("Authorization", "Bearer " + token)
                .build();

        return new RequestFuture<>(req, response -> unwrapContactList(response));
    }

    public RequestFuture<CareGiverInfo, CareGiverInfo> getCareGiver(String uid, String token) {
        // Reads the record at the same careGiver/<uid> path that updateCareGiver writes with PUT.
        RestRequest<CareGiverInfo> request = RestRequest.createRequestBuilder(CareGiverInfo.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("careGiver/" + uid)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<CareGiverInfo>, CareGiverInfo>() {
            @Override
            public CareGiverInfo invoke(RestResponse<CareGiverInfo> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<Room, Room> deleteCareGiverImage(String uid, String deviceId, String token) {
        // Removes the image at the per-device path that uploadCareGiverImage posts to; the reply
        // is parsed as a Room.
        RestRequest<Room> req = RestRequest.createRequestBuilder(Room.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("DELETE")
                .setResUrl("careGiver/" + uid + "/" + deviceId + "/image/")
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .build();

        return new RequestFuture<>(req, new Function<RestResponse<Room>, Room>() {
            @Override
            public Room invoke(RestResponse<Room> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<DeviceInfo, DeviceInfo> getDevice(@NonNull String idToken, @NonNull String deviceId) {
        // The result type is the imported cache DeviceInfo, not the net DeviceInfo that
        // updateCallEvent sends.
        RestRequest<DeviceInfo> request = RestRequest.createRequestBuilder(DeviceInfo.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("device/" + deviceId)
                .addHeader("Authorization", "Bearer " + idToken)
                .build();

        return new RequestFuture<>(request, new Function<RestResponse<DeviceInfo>, DeviceInfo>() {
            @Override
            public DeviceInfo invoke(RestResponse<DeviceInfo> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<LocationInfo, LocationInfo> getDeviceGroup(@NonNull String idToken, @NonNull String groupId) {
        // Fetches one group by its id, using the same deviceGroups path that updateDeviceGroup
        // writes with PUT.
        RestRequest<LocationInfo> req = RestRequest.createRequestBuilder(LocationInfo.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("deviceGroups/" + groupId)
                .addHeader("Authorization", "Bearer " + idToken)
                .build();

        return new RequestFuture<>(req, new Function<RestResponse<LocationInfo>, LocationInfo>() {
            @Override
            public LocationInfo invoke(RestResponse<LocationInfo> response) {
                return response.getResponseObj();
            }
        });
    }

    public RequestFuture<DeviceStatus, DeviceStatus> getDeviceState(String authToken, String deviceId) {
        // Reads the state sub-resource device/<id>/state; the reply is parsed as a DeviceStatus.
        RestRequest<DeviceStatus> r = RestRequest.createRequestBuilder(DeviceStatus.class)
                .setBaseUrl(baseUrl)
                .setHttpMethod("GET")
                .setResUrl("device/" + deviceId + "/state")
                .addHeader("Authorization", "Bearer " + authToken)
                .build();

        return new RequestFuture<>(r, new Function<RestResponse<DeviceStatus>, DeviceStatus>() {
            @Override
            public DeviceStatus invoke(RestResponse<DeviceStatus> response) {
                return response.getResponseObj();
            }
        });
    }

    /**
     * T is the type the response body is parsed into and E is the type the unwrap function
     * produces. Every method in this file uses the same type for both, with an unwrap step that
     * returns the body unchanged.
     */
    public static class RequestFuture<T, E> extends ResultFuture<RestResponse<T>, E> implements NetworkCallback<T> {

        /**
         * Set on the first 401 and never cleared, so each future refreshes its token at most once.
         */
        private boolean tokenRefreshed;

        /**
         * The request is sent inside the constructor, so a future always has its request sent. The
         * callback and the Api-Version header are attached first, so both are part of the request
         * before NetworkManager receives it.
         */
        RequestFuture(RestRequest<T> restRequest, Function<RestResponse<T>, E> unwrap) {
            super(unwrap);
            restRequest.addCallback(this);
            restRequest.addHeader("Api-Version", "2");
            NetworkManager.getInstance().sendRequestAsync(restRequest);
        }

        /**
         * On a first 401 the current user's ID token is force-refreshed and the same request is
         * resent once with the new bearer token; any other status, a 401 to the resent request or
         * a 401 with no signed-in user fails the future with a NetworkException wrapping the
         * RestError.
         */
        @Override
        public boolean onNetError(final RestError error) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (error.getStatusCode() == 401 && user != null && !tokenRefreshed) {
                // The flag is set before the asynchronous refresh starts, so a 401 on the resent
                // request goes to the else branch instead of refreshing again.
                tokenRefreshed = true;
                // we update the token and set it instead
                user.getIdToken(true).continueWith(NetworkManager.getInstance().getExecutor(), new Continuation<GetTokenResult, Object>() {
                    @Override
                    public Object then(@NonNull Task<GetTokenResult> task) {
                        // This continuation runs on NetworkManager's executor, so the synchronous
                        // resend below blocks that executor thread and not the original caller.
                        if (task.isSuccessful()) {
                            // The same RestRequest object is reused, so this future is added as
                            // its callback again before the request is resent.
                            error.getReq().addCallback(RequestFuture.this);

                            String replacement = task.getResult().getToken();
                            // The header map is changed in place: only the old bearer token is
                            // replaced, and the other headers, Api-Version included, stay as they
                            // are.
                            error.getReq().getHeaders().put("Authorization", "Bearer " + replacement);
                            NetworkManager.getInstance().sendRequestSync(error.getReq());
                        } else {
                            // A failed refresh passes the task's own exception to the future, not
                            // a NetworkException.
                            onError(task.getException());
                        }
                        return null;
                    }
                });
            } else {
                onError(new NetworkException(error));
            }

            // Returns false on every path, including when a retry has just started.
            return false;
        }

        @Override
        public boolean onNetFinished(RestResponse<T> response) {
            // A successful reply hands the raw RestResponse to onComplete; like onNetError, this
            // returns false.
            onComplete(response);
            return false;
        }

        /**
         * Wraps the library's RestError so callers can read the status code and the failed request
         * from the failure.
         */
        public static class NetworkException extends Exception {

            private final RestError error;

            public NetworkException(RestError error) {
                this.error = error;
            }

            public RestError getError() {
                return error;
            }
        }
    }
}
