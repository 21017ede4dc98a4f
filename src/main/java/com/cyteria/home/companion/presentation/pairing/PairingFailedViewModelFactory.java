/*
 * Creates PairingFailedViewModel with no arguments and ignores the requested class.
 */
package com.cyteria.home.companion.presentation.pairing;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class PairingFailedViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // A request for any other class still gets this instance through the unchecked cast, and
        // the caller then fails with a ClassCastException.
        return (T) new PairingFailedViewModel();
    }
}
