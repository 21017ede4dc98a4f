// Stand-in for Google Places' TypeFilter: the kind of places asked for.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
