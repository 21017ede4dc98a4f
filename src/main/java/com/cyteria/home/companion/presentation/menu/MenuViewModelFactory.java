/*
 * Builds a MenuViewModel carrying the given AnalyticsTracker for ViewModelProviders. A requested
 * class that is neither MenuViewModel nor one of its supertypes gets an IllegalArgumentException
 * instead.
 */
package com.cyteria.home.companion.presentation.menu;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;

public class MenuViewModelFactory implements ViewModelProvider.Factory {

    private AnalyticsTracker tracker;

    public MenuViewModelFactory(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(MenuViewModel.class)) {
            return (T) new MenuViewModel(tracker);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
