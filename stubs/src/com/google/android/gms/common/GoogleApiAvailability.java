// Stand-in for Play services' GoogleApiAvailability: reports Google Play services as present (the real class needs the Play services program on the phone).
package com.google.android.gms.common;

import android.content.Context;

/** The rest (isUserResolvableError, getErrorResolutionPendingIntent) is the real GoogleApiAvailabilityLight's. */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
