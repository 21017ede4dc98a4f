// Stand-in for Google Places' PlacesClient: address autocomplete answered from the short address list below.
package com.google.android.libraries.places.api.net;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** An address matches when it holds every word of the typed text (case ignored); at most 5 come back. */
public class PlacesClient {
    private static final int MAX_PREDICTIONS = 5;
    private static final String[] ADDRESSES = {
            "12 Oak Street, Springfield, IL 62701, USA",
            "48 Maple Avenue, Springfield, IL 62704, USA",
            "301 Pine Road, Portland, OR 97205, USA",
            "7 Elm Court, Austin, TX 78701, USA",
            "220 Cedar Lane, Denver, CO 80203, USA",
            "15 Birch Way, Madison, WI 53703, USA",
            "9 Harbour Road, Brighton BN1 2AB, UK",
            "64 Queen Street, Edinburgh EH2 1JX, UK",
            "3 Rue des Lilas, 75019 Paris, France",
            "27 Lindenstrasse, 10969 Berlin, Germany",
            "18 Herzl Street, Tel Aviv, Israel",
            "5 Willow Crescent, Toronto, ON M4B 1B3, Canada",
    };

    public PlacesClient() {
    }

    /**
     * Unlike Places, which sends the query to Google's servers, this matches it against the fixed
     * list in memory. The response still comes back through a task, which is set later on the main
     * thread.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String query = request.query == null ? "" : request.query.trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            String[] words = query.split("[\\s,]+");
            for (String address : ADDRESSES) {
                if (predictions.size() < MAX_PREDICTIONS && containsAll(address.toLowerCase(Locale.ROOT), words)) {
                    predictions.add(new AutocompletePrediction(address));
                }
            }
        }
        TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        FindAutocompletePredictionsResponse response = new FindAutocompletePredictionsResponse(predictions);
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(response));
        return source.getTask();
    }

    private static boolean containsAll(String address, String[] words) {
        for (String word : words) {
            if (!address.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
