package com.cyteria.home.companion.presentation.history;

import android.text.format.DateUtils;

/**
 * Tells when an event happened relative to now, e.g. "5 minutes ago" or "Yesterday".
 */
public class EventTimeFormatter {

    public String format(long epochMillis) {
        return DateUtils.getRelativeTimeSpanString(epochMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
