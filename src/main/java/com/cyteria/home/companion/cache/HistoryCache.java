package com.cyteria.home.companion.cache;

import androidx.lifecycle.LiveData;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.FallEvent;
import com.cyteria.home.companion.presentation.history.HistoryFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A two-level cache: base URL, then filter, maps to the fall events. Each filter under a URL has
 * its own LiveData.
 */
public class HistoryCache {

    private Map<String,
            Map<HistoryFilter, LiveData<Result<List<FallEvent>>>>> entries = new HashMap<>();

    public LiveData<Result<List<FallEvent>>> getEntry(String baseUrl, HistoryFilter filter) {
        // Returns null when either the URL or the filter is missing.
        return entries.get(baseUrl) != null ? entries.get(baseUrl).get(filter) : null;
    }

    public void clear() {
        entries.clear();
    }

    public void putEntry(String baseUrl,
                         HistoryFilter filter, LiveData<Result<List<FallEvent>>> response) {
        // The inner map is created lazily on the first put for a URL.
        if (entries.get(baseUrl) == null) {
            entries.put(baseUrl, new HashMap<>());
        }
        entries.get(baseUrl).put(filter, response);

    }
}
