package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.ResultHolder;
import com.cyteria.home.companion.voip.CompanionPushHandler;

/**
 * Factory for creating {@link DeviceViewModel} instances.
 * 
 * <p>This factory handles the injection of dependencies required to initialize the 
 * {@code DeviceViewModel}.</p>
 */
public class DeviceViewModelFactory implements ViewModelProvider.Factory {

    private final PhotoProcessor photoProcessor;
    private final ResultHolder resultHolder;
    private DeviceRepository deviceRepository;
    private CompanionPushHandler voipController;
    private AnalyticsTracker analytics;

    /**
     * Constructs a new factory for the device management ViewModel.
     * 
     * @param analytics           The analytics tracker for event logging.
     * @param deviceRepository    Handles backend operations for the device.
     * @param photoProcessor      Utility for processing uris and intents.
     * @param resultHolder        Receives the results of the device requests.
     * @param voipController      Notified when a device is unpaired.
     */
    public DeviceViewModelFactory(AnalyticsTracker analytics,
                           DeviceRepository deviceRepository,
                           PhotoProcessor photoProcessor,
                           ResultHolder resultHolder,
                           CompanionPushHandler voipController) {

        this.analytics = analytics;
        this.deviceRepository = deviceRepository;
        this.photoProcessor = photoProcessor;
        this.resultHolder = resultHolder;
        this.voipController = voipController;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

        // isAssignableFrom also matches supertypes, so asking for ViewModel itself returns a
        // DeviceViewModel too.
        if (modelClass.isAssignableFrom(DeviceViewModel.class)) {
            //noinspection unchecked
            return (T) new DeviceViewModel(
                    analytics,
                    deviceRepository,
                    photoProcessor,
                    resultHolder,
                    voipController);
        }
        // Any other class is rejected rather than returning null.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
