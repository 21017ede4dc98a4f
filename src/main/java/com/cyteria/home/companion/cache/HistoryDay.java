/*
 * Groups fall events under one day, taking its date and timestamp from the first event added.
 */
package com.cyteria.home.companion.cache;

import com.cyteria.home.companion.net.FallEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryDay {
    private final List<FallEvent> entries = new ArrayList<>();

    public String formatDate() {
        // Throws IndexOutOfBoundsException when no event has been added. The pattern gives the
        // full weekday name, then day, month and four-digit year, in the default locale.
        Date date = new Date(entries.get(0).getTimestamp());
        String dayFormat = "EEEE dd/MM/yyyy";
        SimpleDateFormat format = new SimpleDateFormat(dayFormat, Locale.getDefault());
        return format.format(date);
    }

    public void add(FallEvent historyEntry) {
        entries.add(historyEntry);
    }

    public long getTimestamp() {
        return entries.get(0).getTimestamp();
    }

    public List<FallEvent> getEntries() {
        return entries;
    }
}
