/*
 * Supplies WelcomeViewModel instances to a ViewModelProvider and passes each one the
 * CompanionSettings given to this factory.
 */
package com.cyteria.home.companion.presentation.welcome;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.settings.CompanionSettings;

public class WelcomeViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private CompanionSettings repository;

    public WelcomeViewModelFactory(CompanionSettings repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is ignored, so because of the unchecked cast, asking for any other ViewModel
        // type fails with ClassCastException at the caller.
        return (T) new WelcomeViewModel(this.repository);
    }
}
