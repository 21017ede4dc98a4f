/*
 * Creates LegalViewModel around the CompanionSettings passed in; modelClass is ignored and the
 * result cast unchecked, so it fits only requests for LegalViewModel, as EulaFragment makes.
 */
package com.cyteria.home.companion.presentation.legal;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.settings.CompanionSettings;

public class LegalViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private CompanionSettings repository;

    public LegalViewModelFactory(CompanionSettings repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new LegalViewModel(repository);
    }
}
